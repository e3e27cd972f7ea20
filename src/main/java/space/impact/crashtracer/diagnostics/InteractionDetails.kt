/*
 * Decides whether an IncidentReport comes from a right-click or a packet-handling failure, using
 * the recorded interaction action and text in exception stack frames, and renders an
 * InteractionSnapshot as plain text. isPacketFailure builds on isRightClick, and text formats
 * every item line through item.
 */
package space.impact.crashtracer.diagnostics

internal object InteractionDetails {
    fun isRightClick(report: IncidentReport): Boolean {
        // A report counts as a right-click if its action is either right-click value, or if any
        // frame of any exception node names the server block-placement handler (under either
        // method name) or the placement packet class.
        return report.interaction?.action in setOf("RIGHT_CLICK_AIR", "RIGHT_CLICK_BLOCK") ||
            report.exceptions.nodes.any { node ->
                node.frames.any { frame ->
                    frame.contains("NetHandlerPlayServer.processPlayerBlockPlacement(") ||
                        frame.contains("NetHandlerPlayServer.func_147346_a(") ||
                        frame.contains("C08PacketPlayerBlockPlacement.")
                }
            }
    }

    fun isPacketFailure(report: IncidentReport): Boolean {
        // Any recorded interaction makes this a packet failure, whatever the description says.
        if (report.interaction != null || isRightClick(report)) {
            return true
        }
        // Without an interaction, both conditions must hold: the description is exactly one of the
        // two connection-ticking texts, and some frame is inside net.minecraft.network. A network
        // frame under any other description gives false.
        return report.description in setOf("Ticking memory connection", "Ticking connection") &&
            report.exceptions.nodes.any { node ->
                node.frames.any { frame -> frame.contains("net.minecraft.network.") }
            }
    }

    fun text(snapshot: InteractionSnapshot): String {
        return buildString {
            appendLine("Packet: ${snapshot.packetClass}")
            appendLine("Action: ${snapshot.action ?: "unknown"}")
            appendLine("Captured at (epoch ms): ${snapshot.capturedAt}")
            snapshot.packetFields.forEach { (key, value) ->
                appendLine("$key: $value")
            }
            appendLine("Packet item: ${item(snapshot.packetItem)}")
            listOf("Before processing" to snapshot.before, "At failure" to snapshot.atFailure).forEach { (label, state) ->
                appendLine()
                appendLine("$label:")
                if (state == null) {
                    appendLine("unavailable")
                    // Skips to the next label, so a null state prints only "unavailable" under its
                    // heading.
                    return@forEach
                }
                appendLine("Dimension: ${state.dimension}; sneaking: ${state.sneaking}")
                appendLine("Held item: ${item(state.heldItem)}")
                val container = state.container
                if (container == null) {
                    appendLine("Container: unavailable")
                    return@forEach
                }
                appendLine(
                    "Container: ${container.type}; window=${container.windowId}; slots=${container.slotCount}"
                )
                // A null slot number prints "matching container slot: not found".
                val match = container.matchingSlotNumber ?: "not found"
                appendLine(
                    "Selected inventory index: ${container.selectedInventorySlot}; " +
                        "matching container slot: $match; scan complete=${container.slotScanComplete}"
                )
            }
            appendLine()
            appendLine("This is interaction context, not proof that the item or container caused the crash.")
            snapshot.limitations.forEach { appendLine("- $it") }
        }
    }

    private fun item(item: ItemSnapshot?): String {
        if (item == null) {
            return "empty / unavailable"
        }
        // When registryName is null the class name is used, so it appears twice in the line.
        val name = item.registryName ?: item.itemClass
        return "$name metadata=${item.metadata} count=${item.count} nbtPresent=${item.hasNbt} " +
            "class=${item.itemClass}"
    }
}
