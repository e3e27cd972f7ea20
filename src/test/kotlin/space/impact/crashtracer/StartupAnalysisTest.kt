/*
 * Runs one early crash through the whole mod lifecycle, then through the command-line analyzer.
 * Both tests share one game folder from the companion object and run in method-name order. That
 * order lets J14 capture the early incident and the native-log incident, and J18 then indexes
 * those two.
 */
package space.impact.crashtracer

import cpw.mods.fml.common.event.FMLInitializationEvent
import cpw.mods.fml.common.event.FMLPostInitializationEvent
import cpw.mods.fml.common.event.FMLPreInitializationEvent
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.MethodOrderer
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestMethodOrder
import org.junit.jupiter.api.assertThrows
import space.impact.crashtracer.bootstrap.TracerBootstrap
import space.impact.crashtracer.cli.AnalyzerMain
import space.impact.crashtracer.diagnostics.PendingAnalysis

/** A crash before the mods load, and a JVM crash log from an earlier run, analysed at post-init. */
@TestMethodOrder(MethodOrderer.MethodName::class)
class StartupAnalysisTest {
    /**
     * Held in the companion so both tests see one folder. JUnit 5 makes a new instance for each
     * test method, so an instance field would give each test a folder of its own.
     */
    companion object {
        val game = gameFolder()
        val reports = File(game, "crash-tracer/reports")
    }

    @Test
    fun `J14 pending incidents and JVM crash logs are analysed at post-init`() {
        // A file named like a JVM fatal-error log is placed in the game folder before start-up, so
        // post-init has one native log to turn into its own incident.
        File(game, "hs_err_pid4242.log").writeText("# A fatal error has been detected by the Java Runtime Environment\n")
        injectData(game)
        val error = IllegalStateException("before the mods loaded")
        // Captured before preInit, so this incident has only the lock, the emergency text and
        // early.json, and no report.json yet.
        TracerBootstrap.capture("Early failure", error, "minecraft-crash-report")
        val incident = TracerBootstrap.incidentFor(error)
        assertEquals(setOf(".lock", "emergency.txt", "early.json"), incident.list()!!.toSet())

        CrashTracerMod.preInit(FMLPreInitializationEvent())
        CrashTracerMod.init(FMLInitializationEvent())
        CrashTracerMod.postInit(FMLPostInitializationEvent())
        // Analysis finishes in the background. awaitBundle polls 300 times at 100 ms, about 30
        // seconds, until the zip exists and the bundle state records it.
        awaitBundle(incident)
        val report = PendingAnalysis.readReport(File(incident, "report.json"), 1L shl 24)!!
        // A report rebuilt from early.json must say so in its limitations. It must still carry the
        // environment and session events that were recorded after preInit.
        assertTrue(report.limitations.any { it.startsWith("Recovered from early capture") })
        assertEquals("1.7.10", report.context.environment["minecraft"])
        assertTrue(report.forensics!!.events.any { it[1] == "SESSION" && it[4] == "STARTED" })

        // The native incident sits beside the early one, under the prefix native-hs_err_pid4242-
        // plus a suffix. single fails if there is no such folder or more than one.
        val native = incident.parentFile.listFiles()!!.single { it.name.startsWith("native-hs_err_pid4242-") }
        assertTrue(zipText(awaitBundle(native)).getValue("incident/native-hs_err_pid4242.log").startsWith("# A fatal error"))
        assertEquals("jvm-native-log", PendingAnalysis.readReport(File(native, "report.json"), 1L shl 24)!!.source)
    }

    @Test
    fun `J18 the analyzer indexes every incident and refuses a missing folder`() {
        val printed = ByteArrayOutputStream()
        val out = System.out
        System.setOut(PrintStream(printed, true))
        try { AnalyzerMain.main(arrayOf(reports.path)) } finally { System.setOut(out) }
        // The two incidents, the early capture and the native log, fall into separate groups.
        assertEquals("Indexed 2 incidents in 2 groups. Results are saved inside each incident ZIP.", printed.toString().trim())
        assertTrue(File(reports, "analysis-index.json").readText().contains("\"groups\""))
        // A missing directory must throw rather than print an empty index.
        val refused = assertThrows<IllegalArgumentException> { AnalyzerMain.main(arrayOf(File(game, "missing").path)) }
        assertTrue(refused.message!!.startsWith("Report directory does not exist"))
    }
}
