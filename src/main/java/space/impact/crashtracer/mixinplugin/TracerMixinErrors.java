/*
 * Receives Mixin prepare and apply failures and records each one through TracerBootstrap, both as
 * an event and as a captured throwable. It returns the ErrorAction it was given unchanged, so
 * Mixin's own choice of whether a failure is fatal stands.
 */
package space.impact.crashtracer.mixinplugin;

import org.spongepowered.asm.mixin.extensibility.IMixinConfig;
import org.spongepowered.asm.mixin.extensibility.IMixinErrorHandler;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;

import space.impact.crashtracer.bootstrap.TracerBootstrap;

public final class TracerMixinErrors implements IMixinErrorHandler {
    @Override
    public ErrorAction onPrepareError(IMixinConfig config, Throwable e, IMixinInfo info, ErrorAction action) {
        record("PREPARE", config == null ? "unknown" : config.getName(), e, info);
        return action;
    }

    @Override
    public ErrorAction onApplyError(String targetClassName, Throwable e, IMixinInfo info, ErrorAction action) {
        record("APPLY", targetClassName, e, info);
        return action;
    }

    /**
     * The phase becomes the event status, for example "APPLY" turns into "APPLY_FAILED", and a
     * null info is shown as "unknown". Every throwable is caught so the handler itself never
     * throws back into Mixin.
     */
    private void record(String phase, String target, Throwable e, IMixinInfo info) {
        try {
            String mixin = info == null ? "unknown"
                : info.getClassName() + " config=" + info.getConfig().getName();
            TracerBootstrap.event("MIXIN", target, mixin, phase + "_FAILED");
            TracerBootstrap.capture("Mixin " + phase + " failed: " + mixin + " target=" + target, e, "mixin-error");
        } catch (Throwable ignored) { }
    }
}
