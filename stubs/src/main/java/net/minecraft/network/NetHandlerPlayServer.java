/* Stand-in for Minecraft 1.7.10 (SRG names as the game has them at run time): only what the mods call. */
package net.minecraft.network;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.network.play.client.C08PacketPlayerBlockPlacement;

/** The server's packet handling is not rebuilt: a block placement does nothing here. */
public class NetHandlerPlayServer implements INetHandler {
    public EntityPlayerMP field_147369_b;

    public NetHandlerPlayServer(EntityPlayerMP player) { field_147369_b = player; }

    public void func_147346_a(C08PacketPlayerBlockPlacement packet) { }
}
