/*
 * Immutable record pairing incident metadata strings and a capture time with an exception
 * snapshot.
 */
package space.impact.crashtracer.diagnostics

data class EarlyIncident(
    val schemaVersion: Int,
    val sessionId: String,
    val capturedAt: Long,
    val source: String,
    val description: String,
    val phase: String,
    val thread: String,
    val exceptions: ExceptionSnapshot,
)
