package space.impact.gregtechbridge.mixins.late.nei;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.Redirect;

import space.impact.gregtechbridge.compat.NeiGregTechCompat;

/**
 * Keeps GregTech tools silent while NEI pauses item-damage sounds. The target is named by string, as
 * Impact names it.
 */
@Mixin(targets = "gregtech.api.items.GT_MetaGenerated_Tool", remap = false)
public abstract class MetaGeneratedToolMixin {

    /**
     * The playSound argument of the private getContainerItem, which plays the crafting or breaking sound.
     */
    @ModifyVariable(
            method = "getContainerItem(Lnet/minecraft/item/ItemStack;Z)Lnet/minecraft/item/ItemStack;",
            at = @At("HEAD"),
            argsOnly = true,
            require = 1
    )
    private boolean gregtechbridge$toolSound(boolean playSound) {
        return NeiGregTechCompat.shouldPlayToolSound(playSound);
    }

    @Redirect(
            method = "doDamage",
            at = @At(value = "INVOKE", target = "Lgregtech/api/util/GT_Utility;doSoundAtClient(Ljava/lang/String;IF)Z"),
            require = 1
    )
    private boolean gregtechbridge$breakingSound(String sound, int time, float volume) {
        return NeiGregTechCompat.playBreakingSound(sound, time, volume);
    }
}
