/*
 * Hooks Forge's loader so the tracer learns about each lifecycle transition and each reported mod
 * error. The phase name is sent after a transition returns, and an error is logged as an event and
 * captured before errorOccurred runs.
 */
package space.impact.crashtracer.mixins.early.forge;

import cpw.mods.fml.common.LoadController;
import cpw.mods.fml.common.LoaderState;
import cpw.mods.fml.common.ModContainer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import space.impact.crashtracer.bootstrap.TracerBootstrap;

@Mixin(value = LoadController.class, remap = false)
public abstract class LoadControllerMixin {
    /**
     * require = 0 lets mixin application proceed when no injection point is found; the recorded
     * name is the enum constant of the requested state.
     */
    @Inject(method = "transition", at = @At("RETURN"), require = 0)
    private void crashtracer$phase(LoaderState desired, boolean force, CallbackInfo ci) {
        TracerBootstrap.phase(desired.name());
    }

    @Inject(method = "errorOccurred", at = @At("HEAD"), require = 0)
    private void crashtracer$error(ModContainer mod, Throwable error, CallbackInfo ci) {
        // Diagnostic mixins must never perturb Forge's lifecycle. Tracer may
        // shield its own error, but the host lifecycle still owns the error.
        try {
            // A null container is reported under the id unknown.
            final String id = mod == null ? "unknown" : mod.getModId();
            TracerBootstrap.event("FML_ERROR", id, error.getClass().getName(), "FAILED");
            TracerBootstrap.capture("FML mod error: " + id, error, "fml-lifecycle");
        } catch (Throwable ignored) {
        }
    }
}
