/*
 * Crash summary screen driven by ClientCrashPresenter's hand-run loop. Initialising it lays out
 * three stacked buttons and asks TracerRuntime for a support bundle. Each draw polls
 * SupportBundle.state for this report's incident. From that state it shows the summary in Russian
 * or English, or a wait message, and switches the bundle button between preparing, open and retry.
 * The quit button only sets closed, which the presenter's loop checks to stop.
 */
package space.impact.crashtracer.client

import java.awt.Desktop
import java.io.File
import kotlin.math.min
import net.minecraft.client.gui.GuiButton
import net.minecraft.client.gui.GuiScreen
import net.minecraft.client.resources.I18n
import net.minecraft.crash.CrashReport
import org.lwjgl.Sys
import space.impact.crashtracer.bootstrap.TracerBootstrap
import space.impact.crashtracer.diagnostics.SupportBundle
import space.impact.crashtracer.diagnostics.TracerRuntime

class GuiCrashSummary(private val report: CrashReport) : GuiScreen() {
    /**
     * Set only by the quit button; the presenter's loop reads it to stop drawing this screen.
     */
    @Volatile
    var closed = false
        private set

    /**
     * May be null; then the wait text stays, and the bundle button remains disabled and labelled
     * as preparing.
     */
    private val incident = TracerBootstrap.incidentFor(report.func_71505_b())
    private var folderError: String? = null

    override fun func_73866_w_() {
        field_146292_n.clear()
        // The bundle, report and quit buttons are stacked 24 px apart above the bottom edge, each
        // 280 px wide and centred.
        field_146292_n.add(GuiButton(1734001, field_146294_l / 2 - 140, field_146295_m - 76, 280, 20, I18n.func_135052_a("crashtracer.gui.preparing")))
        field_146292_n.add(GuiButton(1, field_146294_l / 2 - 140, field_146295_m - 52, 280, 20, I18n.func_135052_a("crashtracer.gui.report")))
        field_146292_n.add(GuiButton(0, field_146294_l / 2 - 140, field_146295_m - 28, 280, 20, I18n.func_135052_a("crashtracer.gui.quit")))
        // Runs each time the screen is initialised, including on every window resize from the
        // presenter.
        TracerRuntime.requestSupport(report.func_71505_b())
    }

    override fun func_73863_a(mouseX: Int, mouseY: Int, partialTicks: Float) {
        func_146276_q_()
        func_73732_a(field_146289_q, I18n.func_135052_a("crashtracer.gui.title"), field_146294_l / 2, 20, 0xFFFFFF)
        val state = incident?.let(SupportBundle::state)
        val summary = state?.summary
        // Uses the Russian paragraphs only when the language key resolves to "ru"; a missing
        // summary, or a null list for the chosen language, falls back to the wait message.
        val paragraphs = if (summary != null) {
            (if (I18n.func_135052_a("crashtracer.language") == "ru") summary.russian else summary.english)
        } else {
            listOf(I18n.func_135052_a("crashtracer.gui.wait"))
        } ?: listOf(I18n.func_135052_a("crashtracer.gui.wait"))
        // Text is capped at 560 px with 16 px margins and never narrower than 100; e.g. width 400
        // gives min(560, 368) = 368, and width 100 gives 68, raised to 100.
        val textWidth = min(560, field_146294_l - 32).coerceAtLeast(100)
        var y = 44
        paragraphs.forEach { paragraph ->
            field_146289_q.func_78271_c(paragraph, textWidth).forEach { line ->
                if (y + 9 <= field_146295_m - 94) {
                    field_146289_q.func_78276_b(line.toString(), (field_146294_l - textWidth) / 2, y, 0xDDDDDD)
                    y += 11
                }
            }
            y += 6
        }
        (field_146292_n as List<GuiButton>).forEach { button ->
            if (button.field_146127_k == 1734001) {
                // Clickable once an archive exists (to open it) or the bundle has failed (to
                // retry), never while it is still being prepared.
                button.field_146124_l = state?.archive != null || state?.failed == true
                button.field_146126_j = I18n.func_135052_a(when {
                    state?.archive != null -> "crashtracer.gui.open"
                    state?.failed == true -> "crashtracer.gui.retry"
                    else -> "crashtracer.gui.preparing"
                })
            }
            // The report button is clickable only when the report file exists on disk.
            if (button.field_146127_k == 1) button.field_146124_l = report.func_71497_f()?.isFile == true
        }
        folderError?.let {
            func_73732_a(field_146289_q, field_146289_q.func_78269_a(it, field_146294_l - 16), field_146294_l / 2, field_146295_m - 90, 0xFF9999)
        }
        super.func_73863_a(mouseX, mouseY, partialTicks)
    }

    override fun func_146284_a(button: GuiButton) {
        when (button.field_146127_k) {
            0 -> closed = true
            1 -> report.func_71497_f()?.let(::open)
            // Opens the folder holding the archive when there is one; otherwise it asks for the
            // support bundle again.
            1734001 -> incident?.let(SupportBundle::state)?.archive?.let { open(it.parentFile) } ?: TracerRuntime.requestSupport(report.func_71505_b())
        }
    }

    /**
     * Key presses are ignored, so the screen can only be left through the quit button or by
     * closing the window.
     */
    override fun func_73869_a(character: Char, keyCode: Int) = Unit

    private fun open(file: File) {
        try {
            // The LWJGL URL opener is the fallback when Desktop is unsupported; check turns its
            // false result into an exception, so both failure paths set the error line.
            if (Desktop.isDesktopSupported()) Desktop.getDesktop().open(file)
            else check(Sys.openURL(file.toURI().toString()))
            folderError = null
        } catch (_: Exception) {
            folderError = "${I18n.func_135052_a("crashtracer.gui.folderFailed")} ${file.absolutePath}"
        }
    }
}
