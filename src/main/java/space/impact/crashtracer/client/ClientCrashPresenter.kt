/*
 * Shows a fallback crash summary inside the game window when the BetterCrashes screen class is not
 * on the classpath. It first makes sure the report is saved to disk, links it to the tracer's
 * incident and ends the client heartbeat. Then it stops the integrated server, if one is running,
 * and releases the mouse. Because the normal game loop no longer runs, it drives GuiCrashSummary
 * itself: it resizes, updates, renders into the framebuffer and flips the display until the screen
 * is closed or the window is asked to close. Any throwable is recorded as a GUI event instead of
 * being rethrown.
 */
package space.impact.crashtracer.client

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.ScaledResolution
import net.minecraft.crash.CrashReport
import net.minecraft.launchwrapper.Launch
import org.lwjgl.input.Mouse
import org.lwjgl.opengl.Display
import org.lwjgl.opengl.GL11
import space.impact.crashtracer.bootstrap.Heartbeats
import space.impact.crashtracer.bootstrap.TracerBootstrap

object ClientCrashPresenter {

    @JvmStatic
    fun showFallback(report: CrashReport) {
        // BetterCrashes shows its own crash screen
        if (Launch.classLoader.getResource("vfyjxf/bettercrashes/utils/GuiProblemScreen.class") != null) return
        try {
            val mc = Minecraft.func_71410_x()
            // Returns without showing anything when the display or the needed client fields are
            // not ready yet.
            if (!Display.isCreated() || mc.field_71466_p == null || mc.field_71460_t == null) return
            // The report is only written when it has no file yet, so the saved path is always
            // known before it is linked below.
            if (report.func_71497_f() == null) {
                val timestamp = SimpleDateFormat("yyyy-MM-dd_HH.mm.ss").format(Date())
                report.func_147149_a(File(mc.field_71412_D, "crash-reports/crash-$timestamp-client.txt"))
            }
            TracerBootstrap.linkMinecraftReport(report.func_71505_b(), report.func_71497_f())
            Heartbeats.end("client")
            mc.func_71401_C()?.func_71263_m()
            mc.func_71364_i()
            val screen = GuiCrashSummary(report)
            mc.field_71462_r = screen
            var width = -1
            var height = -1
            // The game loop is gone, so the summary screen is driven by hand
            while (!screen.closed && !Display.isCloseRequested()) {
                val newWidth = Display.getWidth().coerceAtLeast(1)
                val newHeight = Display.getHeight().coerceAtLeast(1)
                // Layout is redone only when the window size changes, so the screen's init (and
                // its support request) does not repeat every frame.
                if (newWidth != width || newHeight != height) {
                    width = newWidth; height = newHeight
                    mc.field_71443_c = width; mc.field_71440_d = height
                    mc.func_147110_a().func_147613_a(width, height)
                    val resolution = ScaledResolution(mc, width, height)
                    screen.func_146280_a(mc, resolution.func_78326_a(), resolution.func_78328_b())
                }
                screen.func_146269_k()
                mc.func_147110_a().func_147610_a(true)
                GL11.glClear(GL11.GL_COLOR_BUFFER_BIT or GL11.GL_DEPTH_BUFFER_BIT)
                mc.field_71460_t.func_78478_c()
                val resolution = ScaledResolution(mc, width, height)
                // The raw cursor position is scaled to GUI units and Y is flipped because the
                // display origin is bottom-left; e.g. height 720 scaled to 360 with Mouse.getY() 0
                // gives 360 - 0 - 1 = 359, the bottom row.
                val mouseX = Mouse.getX() * resolution.func_78326_a() / width
                val mouseY = resolution.func_78328_b() - Mouse.getY() * resolution.func_78328_b() / height - 1
                screen.func_73863_a(mouseX, mouseY, 0f)
                mc.func_147110_a().func_147609_e()
                mc.func_147110_a().func_147615_c(width, height)
                Display.update()
                // Caps the loop at 30 frames per second.
                Display.sync(30)
            }
        } catch (failure: Throwable) {
            // Failures are only logged, so a broken fallback cannot mask the crash being handled.
            TracerBootstrap.event("GUI", "fallback", failure.javaClass.name, "UNAVAILABLE")
        }
    }
}
