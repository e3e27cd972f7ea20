/*
 * Value record of a player's dimension, sneaking, held item and container.
 */
package space.impact.crashtracer.diagnostics

data class PlayerInteractionState(
    val dimension: Int,
    val sneaking: Boolean,
    val heldItem: ItemSnapshot?,
    val container: ContainerSnapshot?,
)
