package space.impact.gregtechbridge.mixins.late.nee;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.ModifyConstant;

/**
 * The static initializer loads GregTech's NEI handler by name; under Impact it has its old name.
 */
@Mixin(targets = "com.github.vfyjxf.nee.processor.GregTech5RecipeProcessor", remap = false)
public abstract class GregTechRecipeProcessorMixin {

    @ModifyConstant(method = "<clinit>", constant = @Constant(stringValue = "gregtech.nei.GTNEIDefaultHandler"), require = 1)
    private static String gregtechbridge$handlerClass(String className) {
        return "gregtech.nei.GT_NEI_DefaultHandler";
    }
}
