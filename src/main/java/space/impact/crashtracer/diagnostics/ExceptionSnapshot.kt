/*
 * Flat exception graph with root and root-cause node ids and a truncation flag.
 */
package space.impact.crashtracer.diagnostics

data class ExceptionSnapshot(
    val root: Int,
    val rootCause: Int?,
    val nodes: List<ExceptionNode>,
    val truncated: Boolean,
)
