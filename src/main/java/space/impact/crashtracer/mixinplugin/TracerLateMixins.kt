/*
 * Names the late mixin config and adds the bettercrashes CrashUtils mixin only on the client when
 * that mod is loaded; otherwise no late mixins apply.
 */
package space.impact.crashtracer.mixinplugin

import com.gtnewhorizon.gtnhmixins.ILateMixinLoader
import com.gtnewhorizon.gtnhmixins.LateMixin

import cpw.mods.fml.relauncher.FMLLaunchHandler

@LateMixin
class TracerLateMixins : ILateMixinLoader {
    override fun getMixinConfig(): String = "mixins.crashtracer.late.json"

    override fun getMixins(loadedMods: MutableSet<String>): MutableList<String> =
        if (FMLLaunchHandler.side().isClient && loadedMods.contains("bettercrashes")) mutableListOf("bettercrashes.CrashUtilsMixin") else mutableListOf()
}
