/*
 * Mixin records, raw tracer events, and notes on what collection missed.
 */
package space.impact.crashtracer.diagnostics

data class ForensicsSnapshot(val mixins: List<MixinRecord>, val events: List<List<String>>, val limitations: List<String>)
