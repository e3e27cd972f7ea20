/*
 * Checks that TracerConfig.load and the early EarlyOptions.load read the same config.json the same
 * way. Out-of-range values are clamped in memory, and unreadable or foreign files fall back to
 * defaults. The file itself is written only when it is absent. Each test instance gets its own
 * temporary directory.
 */
package space.impact.crashtracer.diagnostics

import java.io.File
import java.nio.file.Files
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import space.impact.crashtracer.bootstrap.EarlyOptions

class TracerConfigTest {
    private val root = Files.createTempDirectory("crash-tracer").toFile()
    private val file = File(root, "config.json")

    @Test
    fun `values out of range are clamped on load and the file keeps what was written`() {
        // Every value here is outside its allowed range: eventCapacity and maxReportBytes are too
        // low, the other two too high.
        val text = """{"eventCapacity": 4, "maxReportBytes": 0, "hangThresholdSeconds": 99999, "maxPendingReports": 500}"""
        file.writeText(text)
        val config = TracerConfig.load(root)
        // The test pins the bounds: 4 rises to 16, 0 rises to 1,048,576, 99999 seconds falls to
        // 3600, and 500 falls to 128.
        assertEquals(listOf(16L, 1L shl 20, 3600L, 128L), listOf(config.eventCapacity.toLong(), config.maxReportBytes, config.hangThresholdSeconds.toLong(), config.maxPendingReports.toLong()))
        // Clamping changes only the loaded object, never the text on disk.
        assertEquals(text, file.readText())
    }

    @Test
    fun `an invalid or foreign config gives the defaults, which are written only when no file exists`() {
        // The second text is valid JSON but declares schemaVersion 2, and it must be treated like
        // the broken one.
        for (text in listOf("{not json", """{"schemaVersion": 2, "enabled": false}""")) {
            file.writeText(text)
            assertEquals(TracerConfig(), TracerConfig.load(root))
            assertEquals(text, file.readText())
        }
        file.delete()
        assertEquals(TracerConfig(), TracerConfig.load(root))
        // Defaults are written out only after the file was deleted, and the written text must
        // include maxIncidentsPerSession 32.
        assertTrue(file.readText().contains("\"maxIncidentsPerSession\": 32"))
    }

    @Test
    fun `the early options read the same file with the same fallbacks`() {
        file.writeText("""{"schemaVersion": 1, "enabled": false, "eventCapacity": 64, "experimentalTransformers": true}""")
        val loaded = EarlyOptions.load(file)
        // maxFramesPerException is absent from the file, so it keeps its default of 256.
        assertEquals(listOf(false, 64, true, 256), listOf(loaded.enabled, loaded.eventCapacity, loaded.experimentalTransformers, loaded.maxFramesPerException))
        file.writeText("""{"eventCapacity": 0, "maxIncidentsPerSession": 0, "maxReportBytes": 999999999}""")
        // The early options clamp on their own: 0 becomes 16, 0 becomes 1, and 999999999 becomes
        // 64 shl 20 = 67,108,864.
        assertEquals(listOf(16, 1, 64 shl 20), EarlyOptions.load(file).let { listOf(it.eventCapacity, it.maxIncidentsPerSession, it.maxReportBytes) })
        // The three texts are a foreign schema, truncated JSON, and valid JSON padded past 65,536
        // bytes. Each one must be ignored, so enabled keeps its default of true despite saying
        // false.
        for (text in listOf("""{"schemaVersion": 2, "enabled": false}""", "{\"enabled\": false", """{"enabled": false, "pad": "${"x".repeat(64 * 1024)}"}""")) {
            file.writeText(text)
            assertTrue(EarlyOptions.load(file).enabled, text.take(40))
        }
        // A missing file gives the defaults, with bytecodeExport off.
        assertFalse(EarlyOptions.load(File(root, "missing.json")).bytecodeExport)
    }
}
