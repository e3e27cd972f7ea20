/* Stand-in for Minecraft 1.7.10 (SRG names as the game has them at run time): only what the mods call. */
package net.minecraft.inventory;

public class Slot {
    public final IInventory field_75224_c;
    public int field_75222_d;
    private final int index;

    public Slot(IInventory inventory, int index, int x, int y) { this.field_75224_c = inventory; this.index = index; }

    public int getSlotIndex() { return index; }
}
