/* Stand-in for Minecraft 1.7.10 (SRG names as the game has them at run time): only what the mods call. */
package net.minecraft.client;

import java.io.File;
import net.minecraft.client.gui.FontRenderer;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.renderer.EntityRenderer;
import net.minecraft.client.settings.GameSettings;
import net.minecraft.client.shader.Framebuffer;
import net.minecraft.server.integrated.IntegratedServer;

public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();
    public FontRenderer field_71466_p;
    public EntityRenderer field_71460_t;
    public File field_71412_D = new File(".");
    public GuiScreen field_71462_r;
    public int field_71443_c;
    public int field_71440_d;
    public GameSettings field_71474_y = new GameSettings();
    private final Framebuffer framebuffer = new Framebuffer();

    public static Minecraft func_71410_x() { return INSTANCE; }
    /** No integrated server runs here. */
    public IntegratedServer func_71401_C() { return null; }
    public void func_71364_i() { }
    public Framebuffer func_147110_a() { return framebuffer; }
}
