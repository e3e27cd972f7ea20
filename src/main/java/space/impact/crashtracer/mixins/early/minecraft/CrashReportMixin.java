/*
 * Observes CrashReport at two points. After construction it passes the description and throwable
 * to the tracer, unless they match one of two known reports that are not real errors. After a
 * successful save it links the report to the written file and requests support.
 */
package space.impact.crashtracer.mixins.early.minecraft;

import java.io.File;

import net.minecraft.crash.CrashReport;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import space.impact.crashtracer.bootstrap.TracerBootstrap;
import space.impact.crashtracer.diagnostics.TracerRuntime;

@Mixin(CrashReport.class)
public abstract class CrashReportMixin {
    @Inject(method = "saveToFile", at = @At("RETURN"), require = 0)
    private void crashtracer$link(File file, CallbackInfoReturnable<Boolean> ci) {
        // Only a true return means the file was written; false or a null Boolean skips linking.
        if (Boolean.TRUE.equals(ci.getReturnValue())) {
            // The double cast lets the mixin class refer to the CrashReport instance it is applied
            // to.
            final CrashReport report = (CrashReport) (Object) this;
            TracerBootstrap.linkMinecraftReport(report.func_71505_b(), file);
            try {
                TracerRuntime.requestSupport(report.func_71505_b());
            } catch (Throwable ignored) {
            }
        }
    }

    @Inject(method = "<init>", at = @At("RETURN"))
    private void crashtracer$capture(String description, Throwable error, CallbackInfo ci) {
        // Skips the placeholder report only when description, exact class Exception and message
        // all match and the stack passes through MinecraftForge.initialize.
        if ("ThisIsFake".equals(description) && error != null && error.getClass() == Exception.class &&
                "Not real".equals(error.getMessage())) {
            for (final StackTraceElement frame : error.getStackTrace()) {
                if ("net.minecraftforge.common.MinecraftForge".equals(frame.getClassName()) &&
                        "initialize".equals(frame.getMethodName()))
                    return;
            }
        }
        // Skips the spec-printing report thrown by a nested SplashProgress class, recognised by
        // its message and a frame in SplashProgress.start.
        if ("Loading screen debug info".equals(description) && error != null &&
                error.getClass().getName().startsWith("cpw.mods.fml.client.SplashProgress$") &&
                "This is just a prompt for computer specs to be printed. THIS IS NOT A ERROR"
                        .equals(error.getMessage())) {
            for (final StackTraceElement frame : error.getStackTrace()) {
                if ("cpw.mods.fml.client.SplashProgress".equals(frame.getClassName()) &&
                        "start".equals(frame.getMethodName()))
                    return;
            }
        }
        try {
            TracerBootstrap.capture(description, error, "minecraft-crash-report");
        } catch (Throwable ignored) {
        }
    }
}
