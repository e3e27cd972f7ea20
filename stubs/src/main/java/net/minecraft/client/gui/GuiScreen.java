/* Stand-in for Minecraft 1.7.10 (SRG names as the game has them at run time): only what the mods call. */
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;

public class GuiScreen extends Gui {
    protected Minecraft field_146297_k;
    protected List field_146292_n = new ArrayList();
    public int field_146294_l;
    public int field_146295_m;
    protected FontRenderer field_146289_q;

    public void func_146280_a(Minecraft mc, int width, int height) {
        field_146297_k = mc; field_146289_q = mc.field_71466_p; field_146294_l = width; field_146295_m = height;
        field_146292_n.clear();
        func_73866_w_();
    }

    public void func_73866_w_() { }
    public void func_146269_k() { }
    public void func_146276_q_() { }
    protected void func_146284_a(GuiButton button) { }
    protected void func_73869_a(char character, int keyCode) { }

    /**
     * Minecraft has each button draw itself; this stub only passes each button's label to the font
     * renderer, which records it in its drawn list.
     */
    public void func_73863_a(int mouseX, int mouseY, float partialTicks) {
        for (Object button : field_146292_n) field_146289_q.func_78276_b(((GuiButton) button).field_146126_j, ((GuiButton) button).field_146128_h, ((GuiButton) button).field_146129_i, 0xFFFFFF);
    }
}
