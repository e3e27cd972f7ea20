/* Stand-in for Minecraft 1.7.10 (SRG names as the game has them at run time): only what the mods call. */
package net.minecraft.client.gui;

public class Gui {
    public void func_73732_a(FontRenderer font, String text, int x, int y, int color) {
        font.func_78276_b(text, x - font.func_78256_a(text) / 2, y, color);
    }
}
