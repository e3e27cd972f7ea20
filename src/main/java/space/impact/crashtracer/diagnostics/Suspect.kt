package space.impact.crashtracer.diagnostics

/** A suspected mod with its confidence and the evidence behind it. */
data class Suspect(
    val modId: String,
    val confidence: String,
    val evidence: List<String>,
)
