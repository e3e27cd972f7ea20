/*
 * An immutable description of one mod; size and modification time default to null when they are
 * unknown.
 */
package space.impact.crashtracer.diagnostics

data class ModSnapshot(val id: String, val name: String, val version: String, val source: String?, val size: Long? = null, val modifiedAt: Long? = null)
