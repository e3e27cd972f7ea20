/*
 * Writes three incident reports, changes the third to schemaVersion 2, and runs
 * PendingAnalysis.process twice. A cap of 1 must group nothing. A cap of 3 must group only the two
 * schema-1 reports.
 */
package space.impact.crashtracer.diagnostics

import java.io.File
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Test
import space.impact.crashtracer.gameFolder
import space.impact.crashtracer.incidentReport

class PendingAnalysisTest {
    @Test
    fun `a report of another schema is refused and each run stops at maxPendingReports`() {
        val reports = File(gameFolder(), "crash-tracer/reports")
        val names = listOf("1-a", "2-b", "3-c")
        names.forEach { name ->
            val directory = File(reports, name).apply { mkdirs() }
            LocalReportWriter().write(directory, incidentReport(RuntimeException(name)).copy(incidentId = name))
        }
        val foreign = File(reports, "3-c/report.json")
        // Only the first match is replaced, which is the report's own schemaVersion field.
        foreign.writeText(foreign.readText().replaceFirst("\"schemaVersion\": 1", "\"schemaVersion\": 2"))

        assertEquals(emptyMap<String, List<String>>(), PendingAnalysis.process(reports, TracerConfig(maxPendingReports = 1)))
        assertFalse(File(reports, "2-b/share").exists())
        val groups = PendingAnalysis.process(reports, TracerConfig(maxPendingReports = 3))
        // 3-c is refused for its schema, so it appears in no group and gets no analysis.json.
        assertEquals(listOf("1-a", "2-b"), groups.values.flatten().sorted())
        assertFalse(File(reports, "3-c/analysis.json").exists())
    }
}
