/*
 * Injects at the head of the four static GT bar toggle and restore methods of ModSelfDrawnBar.
 * Each injection calls the matching DuraDisplayGregTechCompat method and then cancels, so the
 * original method bodies never run. With require = 1 on each injection, applying the mixin fails
 * if any of the four targets cannot be found.
 */
package space.impact.gregtechbridge.mixins.late.duradisplay;

import com.caedis.duradisplay.utils.ModSelfDrawnBar;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import space.impact.gregtechbridge.compat.DuraDisplayGregTechCompat;

@Mixin(value = ModSelfDrawnBar.class, remap = false)
public abstract class ModSelfDrawnBarMixin {

    /**
     * The enabled flag is passed to the compat helper exactly as the caller gave it.
     */
    @Inject(method = "changeGTDurabilitybar(Z)V", at = @At("HEAD"), cancellable = true, require = 1)
    private static void gregtechbridge$changeDurabilityBar(boolean enabled, CallbackInfo ci) {
        DuraDisplayGregTechCompat.changeDurabilityBar(enabled);
        // Cancelling after the helper returns keeps the original toggle from running as well.
        ci.cancel();
    }

    @Inject(method = "changeGTChargebar(Z)V", at = @At("HEAD"), cancellable = true, require = 1)
    private static void gregtechbridge$changeChargeBar(boolean enabled, CallbackInfo ci) {
        DuraDisplayGregTechCompat.changeChargeBar(enabled);
        ci.cancel();
    }

    /**
     * The restore targets take no arguments, so only the callback info is captured.
     */
    @Inject(method = "restoreGTDurabilitybar()V", at = @At("HEAD"), cancellable = true, require = 1)
    private static void gregtechbridge$restoreDurabilityBar(CallbackInfo ci) {
        DuraDisplayGregTechCompat.restoreDurabilityBar();
        ci.cancel();
    }

    @Inject(method = "restoreGTChargebar()V", at = @At("HEAD"), cancellable = true, require = 1)
    private static void gregtechbridge$restoreChargeBar(CallbackInfo ci) {
        DuraDisplayGregTechCompat.restoreChargeBar();
        ci.cancel();
    }
}
