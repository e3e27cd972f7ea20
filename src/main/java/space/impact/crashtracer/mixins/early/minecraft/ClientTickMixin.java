/*
 * Wraps the client's per-tick method with begin and end heartbeat calls under the key client, and
 * lets the crash presenter show a fallback before the crash report screen is displayed.
 */
package space.impact.crashtracer.mixins.early.minecraft;

import net.minecraft.client.Minecraft;
import net.minecraft.crash.CrashReport;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import space.impact.crashtracer.bootstrap.Heartbeats;
import space.impact.crashtracer.client.ClientCrashPresenter;

@Mixin(Minecraft.class)
public abstract class ClientTickMixin {
    /**
     * require = 1 fails mixin application if displayCrashReport cannot be hooked; presenter
     * exceptions are swallowed so the normal display still runs.
     */
    @Inject(method = "displayCrashReport", at = @At("HEAD"), require = 1)
    private void crashtracer$fallback(CrashReport report, CallbackInfo ci) {
        try {
            ClientCrashPresenter.showFallback(report);
        } catch (Throwable ignored) {
        }
    }

    @Inject(method = "runTick", at = @At("HEAD"), require = 0)
    private void crashtracer$begin(CallbackInfo ci) {
        Heartbeats.begin("client");
    }

    @Inject(method = "runTick", at = @At("RETURN"), require = 0)
    private void crashtracer$end(CallbackInfo ci) {
        Heartbeats.end("client");
    }
}
