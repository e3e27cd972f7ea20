/*
 * Immutable record of one collection pass, with any gaps listed in limitations.
 */
package space.impact.crashtracer.diagnostics

data class ContextSnapshot(
    val phase: String,
    val mods: List<ModSnapshot>,
    val transformers: List<String>,
    val environment: Map<String, String>,
    val limitations: List<String>,
    val coremods: List<String> = emptyList(),
    val tweakers: List<String> = emptyList(),
)
