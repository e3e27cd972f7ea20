/* Stand-in for Minecraft 1.7.10 (SRG names as the game has them at run time): only what the mods call. */
package net.minecraft.entity.player;

public class EntityPlayerMP extends EntityPlayer {
}
