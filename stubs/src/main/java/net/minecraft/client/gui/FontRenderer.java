/* Stand-in for Minecraft 1.7.10 (SRG names as the game has them at run time): only what the mods call. */
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

/** Draws nothing: it measures text at 6 pixels a character and keeps the lines drawn, in order. */
public class FontRenderer {
    public final List<String> drawn = new ArrayList<String>();

    public int func_78256_a(String text) { return text.length() * 6; }
    public int func_78276_b(String text, int x, int y, int color) { drawn.add(text); return x + func_78256_a(text); }
    public String func_78269_a(String text, int width) { return text.substring(0, Math.min(text.length(), Math.max(0, width / 6))); }

    public List func_78271_c(String text, int width) {
        List<String> lines = new ArrayList<String>();
        StringBuilder line = new StringBuilder();
        for (String word : text.split(" ")) {
            if (line.length() > 0 && func_78256_a(line + " " + word) > width) { lines.add(line.toString()); line.setLength(0); }
            if (line.length() > 0) line.append(" ");
            line.append(word);
        }
        lines.add(line.toString());
        return lines;
    }
}
