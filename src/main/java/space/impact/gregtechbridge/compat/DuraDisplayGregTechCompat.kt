/*
 * Switches GregTech's durability and charge bars while remembering each bar's proxy value from
 * before its first switch, so a later restore can put it back. Each bar keeps its own saved value.
 * It also maps GregTech item class names to their GT_ spellings and swaps in a
 * remaining-durability handler for radioactive cells.
 */
package space.impact.gregtechbridge.compat

import com.caedis.duradisplay.utils.DurabilityLikeInfo
import gregtech.GT_Mod
import gregtech.api.items.GT_RadioactiveCell_Item
import net.minecraft.item.ItemStack
import java.util.function.Function

object DuraDisplayGregTechCompat {
    private var originalDurabilityBar: Boolean? = null
    private var originalChargeBar: Boolean? = null

    @JvmStatic
    fun changeDurabilityBar(enabled: Boolean) {
        val proxy = GT_Mod.gregtechproxy
        // Only the first call captures the original, so after change(false) and then change(true),
        // restore still brings back the value seen before change(false).
        if (originalDurabilityBar == null) {
            originalDurabilityBar = proxy.mRenderItemDurabilityBar
        }
        proxy.mRenderItemDurabilityBar = enabled
    }

    @JvmStatic
    fun changeChargeBar(enabled: Boolean) {
        val proxy = GT_Mod.gregtechproxy
        if (originalChargeBar == null) {
            originalChargeBar = proxy.mRenderItemChargeBar
        }
        proxy.mRenderItemChargeBar = enabled
    }

    /**
     * Does nothing if the bar was never changed. The saved value is kept, so later changes never
     * capture a new original.
     */
    @JvmStatic
    fun restoreDurabilityBar() {
        originalDurabilityBar?.let { GT_Mod.gregtechproxy.mRenderItemDurabilityBar = it }
    }

    @JvmStatic
    fun restoreChargeBar() {
        originalChargeBar?.let { GT_Mod.gregtechproxy.mRenderItemChargeBar = it }
    }

    /**
     * Three names map to their GT_ forms; any other name, including one already in GT_ form, is
     * returned unchanged.
     */
    @JvmStatic
    fun itemClassName(className: String): String {
        return when (className) {
            "gregtech.api.items.MetaBaseItem" -> "gregtech.api.items.GT_MetaBase_Item"
            "gregtech.api.items.ItemRadioactiveCell" -> "gregtech.api.items.GT_RadioactiveCell_Item"
            "gregtech.common.items.MetaGeneratedItem01" -> "gregtech.common.items.GT_MetaGenerated_Item_01"
            else -> className
        }
    }

    @JvmStatic
    fun itemHandler(
        className: String,
        handler: Function<ItemStack, DurabilityLikeInfo>,
    ): Function<ItemStack, DurabilityLikeInfo> {
        // Both spellings of the radioactive cell name get the replacement handler, while every
        // other class keeps the handler it was given.
        if (
            className != "gregtech.api.items.ItemRadioactiveCell" &&
            className != "gregtech.api.items.GT_RadioactiveCell_Item"
        ) {
            return handler
        }
        // The stack's item must be a GT_RadioactiveCell_Item, or the cast throws
        // ClassCastException. For example, maxDamageEx 100 and damage 30 give 70 of 100.
        return Function { stack ->
            val item = stack.func_77973_b() as GT_RadioactiveCell_Item
            val max = item.maxDamageEx.toDouble()
            DurabilityLikeInfo.of(max - item.getDamageOfStack(stack), max)
        }
    }
}
