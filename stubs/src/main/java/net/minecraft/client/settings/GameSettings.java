/* Stand-in for Minecraft 1.7.10 (SRG names as the game has them at run time): only what the mods call. */
package net.minecraft.client.settings;

public class GameSettings {
    public String field_74363_ab = "en_US";
}
