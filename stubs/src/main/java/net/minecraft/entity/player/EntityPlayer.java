/* Stand-in for Minecraft 1.7.10 (SRG names as the game has them at run time): only what the mods call. */
package net.minecraft.entity.player;

import net.minecraft.inventory.Container;
import net.minecraft.item.ItemStack;
import net.minecraft.world.World;

public class EntityPlayer {
    public InventoryPlayer field_71071_by = new InventoryPlayer();
    public Container field_71070_bA;
    public int field_71093_bK;
    public World field_70170_p;
    public boolean sneaking;

    public boolean func_70093_af() { return sneaking; }
    public ItemStack func_70694_bm() { return field_71071_by.field_70462_a[field_71071_by.field_70461_c]; }
    public World func_130014_f_() { return field_70170_p; }
}
