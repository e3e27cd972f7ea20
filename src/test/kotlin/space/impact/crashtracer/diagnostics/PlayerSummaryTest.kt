/*
 * Checks PlayerSummary.create, which turns a report and an optional analysis into English and
 * Russian text. Index 0 says what stopped and index 1 gives the cause. The one-frame tick report
 * is copied with a different source, description, interaction, mods or language to reach each
 * wording.
 */
package space.impact.crashtracer.diagnostics

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import space.impact.crashtracer.frames
import space.impact.crashtracer.incidentReport

class PlayerSummaryTest {
    private val tick = incidentReport(RuntimeException("tick").apply { stackTrace = frames("net.minecraft.server.MinecraftServer.tick") })

    @Test
    fun `the first matching cause names the crash in both languages`() {
        // The watchdog source picks the first sentence even though the exceptions hold an
        // OutOfMemoryError, so causes are matched in a fixed order.
        val watchdog = PlayerSummary.create(tick.copy(source = "watchdog", exceptions = incidentReport(OutOfMemoryError()).exceptions), null)
        assertEquals("The game stopped responding for too long." to "Игра слишком долго не отвечает.", watchdog.english[0] to watchdog.russian[0])
        val item = ItemSnapshot("gregtech:gt.metatool.01", "gregtech.api.items.GT_MetaGenerated_Tool", 2, 1, false)
        // The expected text ties the true flag in PlayerInteractionState to Shift. A null analysis
        // gives "analysis is still running" in the cause line, with the item id and its count of
        // 2.
        val click = tick.copy(description = "Ticking memory connection", interaction = InteractionSnapshot(0, "C08PacketPlayerBlockPlacement", "RIGHT_CLICK_BLOCK", emptyMap(), null, PlayerInteractionState(0, true, item, null), null, emptyList()))
        val summary = PlayerSummary.create(click, null)
        assertEquals("The server stopped while processing Shift + right click.", summary.english[0])
        assertEquals("Cause: analysis is still running. Item: gregtech:gt.metatool.01 (2).", summary.english[1])
        assertEquals("The internal server failed and the world stopped.", PlayerSummary.create(tick.copy(description = "Exception in server tick loop"), null).english[0])
    }

    @Test
    fun `suspects are named by their mod name and the text follows the language`() {
        // The newline in the mod name must come out as a space in the summary.
        val mods = listOf(ModSnapshot("zmod", "Z\nMod", "1", null))
        val report = tick.copy(context = tick.context.copy(mods = mods, environment = mapOf("client.language" to "ru_RU")))
        fun analysis(vararg suspects: Suspect) = AnalysisResult(1, "1-incident", "f", null, suspects.toList(), emptyList(), emptyList(), emptyList())
        assertEquals("A failing transformation is linked to: Z Mod. Root cause is unproven.", PlayerSummary.create(report, analysis(Suspect("zmod", "HIGH", emptyList()))).english[1])
        // A LOW suspect with no matching ModSnapshot is named by its id and worded as a clue.
        assertEquals("Possibly related: other. This is a clue, not a proven culprit.", PlayerSummary.create(report, analysis(Suspect("other", "LOW", emptyList()))).english[1])
        val unknown = PlayerSummary.create(report, analysis())
        assertEquals("The exact cause is unknown.", unknown.english[1])
        // client.language ru_RU makes text() open with the Russian heading and lines.
        assertTrue(unknown.text().startsWith("Crash Tracer — краткая сводка\n\nВ игре произошла ошибка.\nТочная причина не установлена."), unknown.text())
    }
}
