/*
 * Summary of an item stack, where a null registryName falls back to itemClass when rendered.
 */
package space.impact.crashtracer.diagnostics

data class ItemSnapshot(
    val registryName: String?,
    val itemClass: String,
    val metadata: Int,
    val count: Int,
    val hasNbt: Boolean,
)
