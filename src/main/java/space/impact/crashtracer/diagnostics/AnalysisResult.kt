/*
 * Immutable result of one incident analysis: identifiers, optional root exception, ranked suspects
 * and textual findings.
 */
package space.impact.crashtracer.diagnostics

data class AnalysisResult(
    val schemaVersion: Int = 1,
    val incidentId: String,
    val fingerprint: String,
    val rootException: String?,
    val suspects: List<Suspect>,
    val findings: List<String>,
    val mappings: List<String>,
    val limitations: List<String>,
)
