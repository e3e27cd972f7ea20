/*
 * Suppresses GregTech tool sounds while NEI reports item damage sounds as paused.
 */
package space.impact.gregtechbridge.compat

import codechicken.nei.recipe.StackInfo
import gregtech.api.util.GT_Utility

object NeiGregTechCompat {
    @JvmStatic
    fun shouldPlayToolSound(playSound: Boolean): Boolean {
        return playSound && !StackInfo.isPausedItemDamageSound()
    }

    /**
     * Short-circuits, so while the sound is paused doSoundAtClient is never called and false is
     * returned.
     */
    @JvmStatic
    fun playBreakingSound(sound: String?, time: Int, volume: Float): Boolean {
        return shouldPlayToolSound(true) &&
            GT_Utility.doSoundAtClient(sound, time, volume)
    }
}
