/*
 * One captured incident: its exceptions, context, suspects and limitations, plus optional Mixin
 * forensics, thread snapshots, named memory values and interaction state, which default to null or
 * empty.
 */
package space.impact.crashtracer.diagnostics

data class IncidentReport(val schemaVersion: Int = 1, val incidentId: String, val sessionId: String, val capturedAt: Long, val source: String, val description: String, val thread: String, val exceptions: ExceptionSnapshot, val context: ContextSnapshot, val suspects: List<Suspect>, val limitations: List<String>, val forensics: ForensicsSnapshot? = null, val threads: List<ThreadSnapshot> = emptyList(), val memory: Map<String, Long> = emptyMap(), val interaction: InteractionSnapshot? = null)
