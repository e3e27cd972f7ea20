/*
 * Logs at initialization whether the BetterCrashes hook applies, which requires the client side
 * and a loaded bettercrashes mod.
 */
package space.impact.crashtracer.diagnostics

import cpw.mods.fml.common.FMLCommonHandler
import cpw.mods.fml.common.Loader
import space.impact.crashtracer.bootstrap.TracerBootstrap

class BetterCrashesIntegration: CrashIntegration {
    override fun isAvailable(): Boolean = FMLCommonHandler.instance().side.isClient && Loader.isModLoaded("bettercrashes")

    override fun initialize() {
        when {
            isAvailable() -> {
                TracerBootstrap.event(
                    "INTEGRATION",
                    "bettercrashes",
                    "Conditional late CrashUtils hook",
                    "AVAILABLE"
                )
            }
            // Reached only when the mod is loaded but the side is not the client; if the mod is
            // absent, no event is logged at all.
            Loader.isModLoaded("bettercrashes") -> {
                TracerBootstrap.event(
                    "INTEGRATION",
                    "bettercrashes",
                    "Dedicated server uses Minecraft/Forge capture; BetterCrashes output API is client-only.",
                    "NOT_APPLICABLE"
                )
            }
        }
    }
}
