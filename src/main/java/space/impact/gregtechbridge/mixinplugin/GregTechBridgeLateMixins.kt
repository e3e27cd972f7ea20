/*
 * Supplies the late mixin phase with its config file and with the mixin class names of every
 * Mixins entry in the LATE phase whose load check passes.
 */
package space.impact.gregtechbridge.mixinplugin

import com.gtnewhorizon.gtnhmixins.ILateMixinLoader
import com.gtnewhorizon.gtnhmixins.LateMixin

@LateMixin
class GregTechBridgeLateMixins : ILateMixinLoader {
    override fun getMixinConfig(): String {
        return "mixins.gregtechbridge.late.json"
    }

    /**
     * Each matching entry's class list is flattened into one mutable list.
     */
    override fun getMixins(loadedMods: Set<String>): List<String> =
        Mixins.entries.filter { it.phase == Phase.LATE }
            .filter { it.shouldLoad(emptySet(), loadedMods) }
            .map { it.mixinClasses }.flatten().toMutableList()
}
