/*
 * Hooks a crash utility's outputReport. Each report it writes is recorded as an event and captured
 * before output, then linked to its file and sent for support afterwards.
 */
package space.impact.crashtracer.mixins.late.bettercrashes;

import net.minecraft.crash.CrashReport;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import space.impact.crashtracer.bootstrap.TracerBootstrap;
import space.impact.crashtracer.diagnostics.TracerRuntime;

/**
 * targets names the class as a string, and remap = false uses outputReport as written rather than
 * mapping it.
 */
@Mixin(targets = "vfyjxf.bettercrashes.utils.CrashUtils", remap = false)
public abstract class CrashUtilsMixin {
    @Inject(method = "outputReport", at = @At("RETURN"), require = 0)
    private static void crashtracer$archive(CrashReport report, CallbackInfo ci) {
        try {
            // Both calls share one try, so a failure while linking also skips the support request.
            TracerBootstrap.linkMinecraftReport(report.func_71505_b(), report.func_71497_f());
            TracerRuntime.requestSupport(report.func_71505_b());
        } catch (Throwable ignored) {
        }
    }

    @Inject(method = "outputReport", at = @At("HEAD"), require = 0)
    private static void crashtracer$output(CrashReport report, CallbackInfo ci) {
        try {
            TracerBootstrap.event("BETTER_CRASHES", "outputReport", report.func_71501_a(), "REPORT");
            TracerBootstrap.capture(report.func_71501_a(), report.func_71505_b(), "bettercrashes-output");
        } catch (Throwable ignored) {
        }
    }
}
