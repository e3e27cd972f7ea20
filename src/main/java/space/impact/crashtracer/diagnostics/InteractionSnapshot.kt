/*
 * Immutable record of one captured packet interaction, with player state before processing and at
 * failure.
 */
package space.impact.crashtracer.diagnostics

data class InteractionSnapshot(
    val capturedAt: Long,
    val packetClass: String,
    val action: String?,
    val packetFields: Map<String, String>,
    val packetItem: ItemSnapshot?,
    val before: PlayerInteractionState?,
    val atFailure: PlayerInteractionState?,
    val limitations: List<String>,
)
