/* Stand-in for Minecraft 1.7.10 (SRG names as the game has them at run time): only what the mods call. */
package net.minecraft.item;

public class ItemStack {
    public int field_77994_a;
    private final Item item;
    private final int damage;
    public Object field_77990_d;

    public ItemStack(Item item, int count, int damage) { this.item = item; this.field_77994_a = count; this.damage = damage; }

    public Item func_77973_b() { return item; }
    public int func_77960_j() { return damage; }
    public boolean func_77942_o() { return field_77990_d != null; }
}
