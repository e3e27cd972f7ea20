/*
 * Replaces each packet dispatch call in received-packet processing and netty reads with a wrapper.
 * The wrapper records interaction state before the packet runs, reports failures, and rethrows
 * them unchanged.
 */
package space.impact.crashtracer.mixins.early.minecraft;

import net.minecraft.network.INetHandler;
import net.minecraft.network.NetworkManager;
import net.minecraft.network.Packet;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

import space.impact.crashtracer.diagnostics.InteractionCapture;
import space.impact.crashtracer.diagnostics.PlayerInteractionState;

@Mixin(NetworkManager.class)
public abstract class NetworkManagerMixin {
    /**
     * require = 2 makes mixin application fail unless at least two call sites across the listed
     * methods are redirected.
     */
    @Redirect(method = {"processReceivedPackets", "channelRead0(Lio/netty/channel/ChannelHandlerContext;Lnet/minecraft/network/Packet;)V"},
            at = @At(value = "INVOKE", target = "Lnet/minecraft/network/Packet;processPacket(Lnet/minecraft/network/INetHandler;)V"),
            require = 2)
    private void crashtracer$packet(Packet packet, INetHandler handler) throws Throwable {
        PlayerInteractionState before = null;
        try {
            // Tracer failures here or in enter are swallowed so the packet is still processed;
            // before may then stay null and entered false.
            before = InteractionCapture.before(packet, handler);
        } catch (Throwable ignored) {
        }
        boolean entered = false;
        try {
            entered = InteractionCapture.enter(packet, handler, before);
        } catch (Throwable ignored) {
        }
        try {
            packet.func_148833_a(handler);
        } catch (Throwable failure) {
            try {
                InteractionCapture.failed(packet, handler, before, failure);
            } catch (Throwable ignored) {
            }
            throw failure;
        } finally {
            // leave runs only when enter returned true, which keeps enter and leave paired even
            // when the packet throws.
            if (entered) {
                try {
                    InteractionCapture.leave();
                } catch (Throwable ignored) {
                }
            }
        }
    }
}
