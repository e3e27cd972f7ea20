/*
 * A single-method conversion that turns one stack frame string into another string.
 */
package space.impact.crashtracer.diagnostics

fun interface MappingResolver {
	fun resolveFrame(frame: String): String
}
