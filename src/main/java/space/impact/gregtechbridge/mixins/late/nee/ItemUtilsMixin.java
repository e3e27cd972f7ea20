package space.impact.gregtechbridge.mixins.late.nee;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.ModifyConstant;

/**
 * The static initializer loads GregTech's tool class by name; under Impact it has its old name.
 */
@Mixin(targets = "com.github.vfyjxf.nee.utils.ItemUtils", remap = false)
public abstract class ItemUtilsMixin {

    @ModifyConstant(method = "<clinit>", constant = @Constant(stringValue = "gregtech.api.items.MetaGeneratedTool"), require = 1)
    private static String gregtechbridge$toolClass(String className) {
        return "gregtech.api.items.GT_MetaGenerated_Tool";
    }
}
