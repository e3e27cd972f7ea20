/* Stand-in for Minecraft 1.7.10 (SRG names as the game has them at run time): only what the mods call. */
package net.minecraft.client.shader;

public class Framebuffer {
    public void func_147613_a(int width, int height) { }
    public void func_147610_a(boolean viewport) { }
    public void func_147609_e() { }
    public void func_147615_c(int width, int height) { }
}
