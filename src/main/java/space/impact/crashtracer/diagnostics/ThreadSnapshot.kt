/*
 * Value record of one thread's identity, state, lock details, deadlock flag and stack frames; the
 * lock owner's id and liveness default to null when not supplied.
 */
package space.impact.crashtracer.diagnostics

data class ThreadSnapshot(
    val id: Long,
    val name: String,
    val state: String,
    val lock: String?,
    val lockOwner: String?,

    val deadlocked: Boolean,
    val frames: List<String>,

    val lockOwnerId: Long? = null,
    val lockOwnerAlive: Boolean? = null
)
