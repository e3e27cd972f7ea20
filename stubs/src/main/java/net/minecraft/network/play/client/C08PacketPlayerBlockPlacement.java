/* Stand-in for Minecraft 1.7.10 (SRG names as the game has them at run time): only what the mods call. */
package net.minecraft.network.play.client;

import net.minecraft.item.ItemStack;
import net.minecraft.network.INetHandler;
import net.minecraft.network.NetHandlerPlayServer;
import net.minecraft.network.Packet;

public class C08PacketPlayerBlockPlacement extends Packet {
    private final int x, y, z, direction;
    private final ItemStack item;
    private final float hitX, hitY, hitZ;

    /**
     * Minecraft keeps a copy of the item stack; this stub keeps the caller's stack itself, so
     * later changes to it show through func_149574_g.
     */
    public C08PacketPlayerBlockPlacement(int x, int y, int z, int direction, ItemStack item, float hitX, float hitY, float hitZ) {
        this.x = x; this.y = y; this.z = z; this.direction = direction; this.item = item; this.hitX = hitX; this.hitY = hitY; this.hitZ = hitZ;
    }

    public void func_148833_a(INetHandler handler) { ((NetHandlerPlayServer) handler).func_147346_a(this); }
    public int func_149576_c() { return x; }
    public int func_149571_d() { return y; }
    public int func_149570_e() { return z; }
    public int func_149568_f() { return direction; }
    public ItemStack func_149574_g() { return item; }
    public float func_149573_h() { return hitX; }
    public float func_149569_i() { return hitY; }
    public float func_149575_j() { return hitZ; }
}
