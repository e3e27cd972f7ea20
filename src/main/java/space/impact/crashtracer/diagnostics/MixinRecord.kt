/*
 * An immutable record of one mixin's config, target and status, with an optional priority and
 * source.
 */
package space.impact.crashtracer.diagnostics

data class MixinRecord(val config: String, val mixin: String, val target: String, val status: String, val priority: Int?, val source: String?, val owners: List<String>)
