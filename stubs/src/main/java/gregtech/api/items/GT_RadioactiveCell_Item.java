/* Stand-in for GregTech 5 under GregTech Impact's class names: only what GregTechBridge calls. */
package gregtech.api.items;

import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;

public class GT_RadioactiveCell_Item extends Item {
    private final int maxDamage;

    public GT_RadioactiveCell_Item(int maxDamage) { this.maxDamage = maxDamage; }

    public int getMaxDamageEx() { return maxDamage; }
    public int getDamageOfStack(ItemStack stack) { return stack.func_77960_j(); }
}
