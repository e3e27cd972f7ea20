/* Stand-in for Minecraft 1.7.10 (SRG names as the game has them at run time): only what the mods call. */
package net.minecraft.client.gui;

public class GuiButton extends Gui {
    public int field_146120_f;
    public int field_146128_h;
    public int field_146129_i;
    public String field_146126_j;
    public int field_146127_k;
    public boolean field_146124_l = true;

    public GuiButton(int id, int x, int y, int width, int height, String text) {
        field_146127_k = id; field_146128_h = x; field_146129_i = y; field_146120_f = width; field_146126_j = text;
    }
}
