/*
 * Single-method interface that writes an incident report into a directory.
 */
package space.impact.crashtracer.diagnostics

import java.io.File

fun interface ReportWriter {
    fun write(directory: File, report: IncidentReport)
}
