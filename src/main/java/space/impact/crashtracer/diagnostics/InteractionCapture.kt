/*
 * Records diagnostic snapshots of server-side play packet handling, so that a later crash report
 * can show which interaction was in progress. Callers bracket packet processing with enter and
 * leave, which keep a per-thread stack of in-flight packets, and can capture player state
 * beforehand with before. When processing throws, failed builds a snapshot and files it in a
 * shared, bounded list keyed weakly by the throwable. forError later matches an error, or one of
 * its causes, against that list, and otherwise snapshots the packet the current thread still has
 * open.
 */
package space.impact.crashtracer.diagnostics

import java.lang.ref.WeakReference
import java.util.ArrayDeque
import kotlin.concurrent.getOrSet
import net.minecraft.inventory.Slot
import net.minecraft.item.Item
import net.minecraft.item.ItemStack
import net.minecraft.network.INetHandler
import net.minecraft.network.NetHandlerPlayServer
import net.minecraft.network.Packet
import net.minecraft.network.play.client.C08PacketPlayerBlockPlacement
import space.impact.crashtracer.bootstrap.TracerBootstrap

object InteractionCapture {
    private data class Active(val packet: Packet, val handler: INetHandler, val before: PlayerInteractionState?)
    private data class Failure(val error: WeakReference<Throwable>, val snapshot: InteractionSnapshot)

    /**
     * Shared across threads and guarded by synchronizing on itself; it holds at most 32 entries,
     * and the oldest are dropped first.
     */
    private val failures = ArrayDeque<Failure>()
    /**
     * Per-thread nesting stack of packets being processed; it is removed once it empties, so idle
     * threads keep no entry.
     */
    private val active = ThreadLocal<ArrayDeque<Active>>()

    /**
     * Returns whether the packet was pushed, and leave pops unconditionally, so leave should
     * follow only a true result. Nesting is capped at 8: a ninth nested enter returns false and
     * pushes nothing.
     */
    @JvmStatic
    fun enter(packet: Packet, handler: INetHandler, before: PlayerInteractionState?) =
        handler is NetHandlerPlayServer && TracerBootstrap.getOptions().enabled &&
            active.get()?.size.let { if (it == null) true else it < 8 }.also {
                if (it) active.getOrSet { ArrayDeque() }.addLast(Active(packet, handler, before))
            }

    @JvmStatic fun leave() { active.get()?.let { stack -> if (stack.isNotEmpty()) stack.removeLast(); if (stack.isEmpty()) active.remove() } }

    @JvmStatic
    fun before(packet: Packet, handler: INetHandler): PlayerInteractionState? =
        if (packet is C08PacketPlayerBlockPlacement && handler is NetHandlerPlayServer && TracerBootstrap.getOptions().enabled) player(handler) else null

    @JvmStatic
    fun failed(packet: Packet, handler: INetHandler, before: PlayerInteractionState?, error: Throwable) {
        if (handler !is NetHandlerPlayServer || TracerBootstrap.getSessionDirectory() == null) return
        val snapshot = snapshot(packet, handler, before)
        synchronized(failures) {
            // Entries whose throwable was garbage-collected are pruned first, and when the same
            // throwable reaches failed twice, only its first snapshot is kept.
            failures.removeAll { it.error.get() == null }
            if (failures.none { it.error.get() === error }) failures.addLast(Failure(WeakReference(error), snapshot))
            while (failures.size > 32) failures.removeFirst()
        }
    }

    private fun snapshot(packet: Packet, handler: NetHandlerPlayServer, before: PlayerInteractionState?): InteractionSnapshot {
        val limits = mutableListOf("Packet contents are allowlisted; NBT, chat, commands and remote addresses are not captured.")
        var action: String? = null
        var packetItem: ItemSnapshot? = null
        val fields = linkedMapOf<String, String>()
        if (packet is C08PacketPlayerBlockPlacement) {
            // A face value of 255 is labelled an air click, and any other face counts as a block
            // click.
            action = if (packet.func_149568_f() == 255) "RIGHT_CLICK_AIR" else "RIGHT_CLICK_BLOCK"
            fields["x"] = packet.func_149576_c().toString(); fields["y"] = packet.func_149571_d().toString(); fields["z"] = packet.func_149570_e().toString()
            fields["face"] = packet.func_149568_f().toString(); fields["hitX"] = packet.func_149573_h().toString()
            fields["hitY"] = packet.func_149569_i().toString(); fields["hitZ"] = packet.func_149575_j().toString()
            packetItem = item(packet.func_149574_g())
        } else {
            limits += "Only packet class is recorded for this packet type; no pre-processing player snapshot."
        }
        // A failure while reading the player after the error is noted in limits instead of being
        // thrown, so a snapshot is still returned.
        val after = runCatching { player(handler) }.onFailure { limits += "Player state unavailable: ${it.javaClass.name}" }.getOrNull()
        if (before == null && packet is C08PacketPlayerBlockPlacement) limits += "Pre-processing player state unavailable."
        return InteractionSnapshot(System.currentTimeMillis(), packet.javaClass.name.take(256), action, fields, packetItem, before, after, limits)
    }

    // Searches the cause and suppressed chains for a recorded failure, then falls back to the packet being processed.
    fun forError(error: Throwable): InteractionSnapshot? {
        val pending = ArrayDeque<Throwable>(); pending.add(error); val seen = java.util.Collections.newSetFromMap<Throwable>(java.util.IdentityHashMap()); var budget = 64
        synchronized(failures) {
            // Walks the chain breadth-first with an identity set against cycles. It visits at most
            // 64 throwables, takes at most 16 suppressed per node, and skips any accessor that
            // throws.
            while (pending.isNotEmpty() && budget-- > 0) {
                val current = pending.removeFirst(); if (!seen.add(current)) continue
                failures.firstOrNull { it.error.get() === current }?.let { return it.snapshot }
                runCatching { current.cause?.let { pending.addLast(it) } }
                runCatching { for (child in current.suppressed.take(16)) pending.addLast(child) }
            }
        }
        // The fallback snapshots this thread's innermost open packet and reads the after-state
        // now.
        val current = active.get()?.peekLast() ?: return null
        return snapshot(current.packet, current.handler as? NetHandlerPlayServer ?: return null, current.before)
    }

    private fun player(handler: NetHandlerPlayServer): PlayerInteractionState {
        val player = handler.field_147369_b; val selected = player.field_71071_by.field_70461_c; val container = player.field_71070_bA
        val slots = container?.field_75151_b
        // Scans only the first 512 slots for the slot backed by the player's inventory at the
        // selected index; the last flag records whether the list fit within that limit.
        val slot = slots?.take(512)?.filterIsInstance<Slot>()?.firstOrNull { it.field_75224_c === player.field_71071_by && it.slotIndex == selected }
        return PlayerInteractionState(
            player.field_71093_bK, player.func_70093_af(), item(player.func_70694_bm()),
            container?.let { ContainerSnapshot(it.javaClass.name.take(256), it.field_75152_c, slots?.size ?: 0, selected, slot?.field_75222_d, (slots?.size ?: 0) <= 512) }
        )
    }

    /**
     * Null or item-less stacks yield null, and a failed registry lookup leaves the name null.
     */
    private fun item(stack: ItemStack?) = stack?.func_77973_b()?.let {
        ItemSnapshot(runCatching { Item.field_150901_e.func_148750_c(it)?.take(256) }.getOrNull(), it.javaClass.name.take(256), stack.func_77960_j(), stack.field_77994_a, stack.func_77942_o())
    }
}
