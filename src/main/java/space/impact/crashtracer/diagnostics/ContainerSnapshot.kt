/*
 * Container identity, slot count, selected slot and a matching-slot scan result.
 */
package space.impact.crashtracer.diagnostics

data class ContainerSnapshot(
    val type: String,
    val windowId: Int,
    val slotCount: Int,
    val selectedInventorySlot: Int,
    val matchingSlotNumber: Int?,
    val slotScanComplete: Boolean,
)
