/* Stand-in for Minecraft 1.7.10 (SRG names as the game has them at run time): only what the mods call. */
package net.minecraft.network;

/** Only named as a mixin target. */
public class NetworkManager {
}
