/*
 * Tests AnalysisEngine and CulpritAnalyzer on hand-built reports. It covers suspect ranking from
 * jars on disk, findings from threads and transformer events, and SRG renaming with fingerprints.
 * Jars go into one temp folder per test instance. analyze() runs the engine on a fresh incident
 * folder, with LocalMappings over that folder or over a given mappings directory.
 */
package space.impact.crashtracer.diagnostics

import java.io.File
import java.nio.file.Files
import java.util.jar.JarEntry
import java.util.jar.JarOutputStream
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import space.impact.crashtracer.frames
import space.impact.crashtracer.incidentReport

class AnalysisTest {
    private val folder = Files.createTempDirectory("analysis").toFile()

    /**
     * Entries are written empty; the tests depend only on which class names each jar lists.
     */
    private fun jar(name: String, vararg entries: String) = File(folder, name).apply {
        JarOutputStream(outputStream()).use { jar -> entries.forEach { jar.putNextEntry(JarEntry(it)); jar.closeEntry() } }
    }

    private fun analyze(report: IncidentReport, mappings: File = folder) =
        AnalysisEngine(LocalMappings(mappings)).analyze(Files.createTempDirectory("incident").toFile(), report, 1L shl 24)

    @Test
    fun `suspects are ordered by confidence before mod id, and a changed jar gives no evidence`() {
        // amod.jar holds a class from the stack trace, and zmod.jar holds the mixin that the
        // failure description and the APPLY_FAILED record name.
        val low = jar("amod.jar", "amod/Ticker.class")
        val high = jar("zmod.jar", "zmod/mixins/TickMixin.class")
        // changed.jar also holds a class from the stack trace, but its ModSnapshot records size 1,
        // which differs from the real jar's size. It must therefore give no suspect.
        val changed = jar("changed.jar", "changed/Ticker.class")
        val error = RuntimeException("tick").apply { stackTrace = frames("amod.Ticker.tick", "changed.Ticker.tick") }
        val report = incidentReport(error, "mixin-error", "Mixin APPLY failed: zmod.mixins.TickMixin config=mixins.zmod.json target=net.minecraft.world.World").let {
            it.copy(
                context = it.context.copy(mods = listOf(ModSnapshot("amod", "A", "1", low.path), ModSnapshot("zmod", "Z", "1", high.path), ModSnapshot("changed", "C", "1", changed.path, size = 1))),
                forensics = ForensicsSnapshot(listOf(MixinRecord("mixins.zmod.json", "zmod.mixins.TickMixin", "net.minecraft.world.World", "APPLY_FAILED", null, null, emptyList())), emptyList(), emptyList()),
            )
        }
        // zmod is HIGH for the failed mixin and amod is LOW from the stack frame, while changed is
        // absent. Sorting by confidence puts z before a, even though a comes first by mod id.
        assertEquals(listOf("zmod" to "HIGH", "amod" to "LOW"), CulpritAnalyzer(report.context.mods).analyze(report).map { it.modId to it.confidence })
    }

    @Test
    fun `findings name memory, class loading, deadlocks and competing transformers`() {
        // One error chain, an OutOfMemoryError as the cause of a NoClassDefFoundError, must yield
        // both the memory finding and the class-loading finding.
        val error = NoClassDefFoundError("a/B").apply { initCause(OutOfMemoryError("Metaspace")) }
        // Builds a TRANSFORM event on the same target class with a CHANGED result. Two different
        // transformers give the competing-transformers finding, listed in the order a.First,
        // b.Second.
        val event = { transformer: String -> listOf("1", "TRANSFORM", "net.minecraft.world.World", transformer, "CHANGED:a->b") }
        val report = incidentReport(error).copy(
            threads = listOf(ThreadSnapshot(1, "Server thread", "BLOCKED", "lock", "Worker", true, emptyList())),
            forensics = ForensicsSnapshot(emptyList(), listOf(event("a.First"), event("b.Second")), emptyList()),
        )
        val findings = analyze(report).findings
        listOf("Memory exhaustion", "Class loading failure", "JVM reported a deadlock", "Multiple transformers changed net.minecraft.world.World: a.First, b.Second")
            .forEach { expected -> assertTrue(findings.any { it.startsWith(expected) }, "$expected in $findings") }
    }

    @Test
    fun `J19 local mappings rename SRG names, and fingerprints ignore line numbers`() {
        val mappings = File(folder, "mappings").apply { mkdirs() }
        // func_1_a maps to a name with a comma and a space, which is not an identifier, so the
        // resolver must leave it unrenamed. The quoted desc that contains a comma tests CSV
        // quoting.
        File(mappings, "methods.csv").writeText("searge,name,side,desc\nfunc_71407_l,runTick,0,\"Runs one tick, then returns\"\nfunc_1_a,\"not,an identifier\",0,\n")
        File(mappings, "fields.csv").writeText("searge,name,side,desc\nfield_71441_e,theWorld,0,\n")
        val resolver = LocalMappings(mappings)
        // field_1_a has no entry and func_1_a's mapping is refused, so both keep their SRG names
        // while the other two are renamed.
        assertEquals("a.B.runTick(theWorld field_1_a func_1_a)", resolver.resolveFrame("a.B.func_71407_l(field_71441_e field_1_a func_1_a)"))
        // Two sources, one for each CSV file written.
        assertEquals(2, resolver.sources.size)

        fun fingerprint(method: String, line: Int) = analyze(incidentReport(RuntimeException().apply {
            stackTrace = arrayOf(StackTraceElement("net.minecraft.client.Minecraft", method, "Minecraft.java", line))
        }), mappings).fingerprint
        assertEquals(fingerprint("func_71407_l", 10), fingerprint("runTick", 20))
        // func_71411_J has no mapping and differs from func_71407_l, so the fingerprint follows
        // the method name.
        assertNotEquals(fingerprint("func_71407_l", 10), fingerprint("func_71411_J", 10))
    }
}
