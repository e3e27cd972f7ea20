/*
 * Checks how SupportBundle.write packs an incident directory's raw files into an archive and
 * leaves only a share entry behind. It also checks how later packs merge new sources.jsonl lines
 * into the archived ones. Each test starts from a directory that LocalReportWriter has filled for
 * one report, and zipText reads the archive entries back as text.
 */
package space.impact.crashtracer.diagnostics

import java.io.File
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import space.impact.crashtracer.gameFolder
import space.impact.crashtracer.incidentReport
import space.impact.crashtracer.zipText

class SupportBundleTest {
    /**
     * JUnit's default per-method lifecycle gives each test a fresh game folder, directory and
     * written report.
     */
    private val directory = File(gameFolder(), "crash-tracer/reports/1-incident").apply { mkdirs() }
    private val report = incidentReport(RuntimeException("packed"))

    init { LocalReportWriter().write(directory, report) }

    @Test
    fun `raw files go once archived and a later pack keeps the archived entries`() {
        SupportBundle.write(directory, report, null, TracerConfig())
        // After a pack that fits the budget, only the share entry is left in the directory.
        assertEquals(listOf("share"), directory.list()!!.toList())
        // Each new sources.jsonl is written after the previous pack removed the raw one, so only
        // new lines are on disk.
        File(directory, "sources.jsonl").writeText("{\"source\":\"watchdog\"}\n")
        SupportBundle.write(directory, report, null, TracerConfig())
        File(directory, "sources.jsonl").writeText("{\"source\":\"bettercrashes-output\"}\n")
        SupportBundle.write(directory, report, null, TracerConfig())
        val entries = zipText(SupportBundle.archive(directory))
        assertTrue(entries.keys.containsAll(listOf("incident/report.json", "incident/threads.txt", "incident/report.txt")), entries.keys.toString())
        // Both packs' lines appear in order, which means a later pack keeps the archived entry and
        // appends to it.
        assertEquals("{\"source\":\"watchdog\"}\n{\"source\":\"bettercrashes-output\"}\n", entries["incident/sources.jsonl"])
        assertEquals(listOf("share"), directory.list()!!.toList())
    }

    @Test
    fun `files past the size budget are left out and then every raw file stays`() {
        // Six 1,000,000-byte files make 6,000,000 bytes, far past the 1,048,576-byte budget, so
        // some must be left out.
        val config = TracerConfig(maxReportBytes = 1L shl 20)
        listOf("threads.txt", "stacktrace.txt", "mods.json", "mixins.json", "memory.json", "transformers.json").forEach { File(directory, it).writeText("x".repeat(1_000_000)) }
        File(directory, "sources.jsonl").writeText("{\"source\":\"watchdog\"}\n")
        SupportBundle.write(directory, report, null, config)
        val contents = zipText(SupportBundle.archive(directory)).getValue("CONTENTS.txt")
        assertTrue(contents.contains(": bundle size limit"), contents)
        // Once anything is left out, the raw files stay on disk, including report.json, which did
        // fit.
        assertTrue(File(directory, "report.json").isFile && File(directory, "threads.txt").isFile)
        // The kept raw sources.jsonl already holds the archived lines: a second pack does not repeat them.
        SupportBundle.write(directory, report, null, config)
        assertEquals("{\"source\":\"watchdog\"}\n", zipText(SupportBundle.archive(directory))["incident/sources.jsonl"])
    }
}
