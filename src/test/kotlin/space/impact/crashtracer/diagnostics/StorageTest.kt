/*
 * Checks the crash-tracer's disk housekeeping inside a game folder's crash-tracer directory.
 * StorageMaintenance.clean must trim report and session folders by age, and NativeCrashCollector
 * must turn a JVM hs_err log into a report exactly once. Both tests build their files by hand and
 * judge the result only from directory listings.
 */
package space.impact.crashtracer.diagnostics

import java.io.File
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import space.impact.crashtracer.gameFolder
import space.impact.crashtracer.incidentReport

class StorageTest {
    private val game = gameFolder()
    private val root = File(game, "crash-tracer")

    @Test
    fun `J15 storage keeps the newest incidents and sessions, and always the current session`() {
        // Creates parent/name holding one file and backdates its modification time by age minutes,
        // so age 1 is the newest.
        fun make(parent: String, name: String, file: String, age: Long) = File(root, "$parent/$name").apply {
            mkdirs(); File(this, file).writeText("{}"); setLastModified(System.currentTimeMillis() - age * 60_000)
        }
        // At 30 minutes the current session is the oldest, so only its status as current can save
        // it.
        val current = make("sessions", "session-current", "session.json", 30)
        listOf(1L, 2L, 3L).forEach { make("reports", "$it-incident", "report.json", it); make("sessions", "session-$it", "session.json", it) }
        // With maxReports = 2 the 3-minute incident goes; with maxSessions = 1 only session-1
        // survives beside the current one.
        StorageMaintenance.clean(root, current, TracerConfig(maxReports = 2, maxSessions = 1))
        assertEquals(setOf("1-incident", "2-incident"), File(root, "reports").list()!!.toSet())
        assertEquals(setOf("session-1", "session-current"), File(root, "sessions").list()!!.toSet())
    }

    @Test
    fun `a JVM crash log is imported once`() {
        File(game, "hs_err_pid77.log").writeText("# SIGSEGV\n")
        val context = incidentReport(RuntimeException()).context
        NativeCrashCollector.collect(game, root, context, TracerConfig())
        val imported = File(root, "reports").listFiles()!!.single()
        assertEquals("Native JVM crash: hs_err_pid77.log", PendingAnalysis.readReport(File(imported, "report.json"), 1L shl 20)!!.description)
        // The report is deleted while the hs_err log stays, so the second collect must not depend
        // on the earlier report still being there to avoid importing the log again.
        imported.deleteRecursively()
        NativeCrashCollector.collect(game, root, context, TracerConfig())
        assertEquals(0, File(root, "reports").list()!!.size)
    }
}
