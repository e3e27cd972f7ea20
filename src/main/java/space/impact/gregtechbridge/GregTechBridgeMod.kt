/*
 * Hands each FML lifecycle event to a proxy that is chosen by the physical side. Every handler
 * passes its event straight to the proxy method of the same name and returns that method's result.
 * The proxy is fixed when the object first loads, so every later event reaches the same instance.
 */
package space.impact.gregtechbridge

import cpw.mods.fml.common.FMLCommonHandler
import cpw.mods.fml.common.Mod
import cpw.mods.fml.common.event.FMLInitializationEvent
import cpw.mods.fml.common.event.FMLPostInitializationEvent
import cpw.mods.fml.common.event.FMLPreInitializationEvent
import cpw.mods.fml.common.event.FMLServerAboutToStartEvent
import cpw.mods.fml.common.event.FMLServerStartedEvent
import cpw.mods.fml.common.event.FMLServerStartingEvent
import cpw.mods.fml.common.event.FMLServerStoppedEvent
import cpw.mods.fml.common.event.FMLServerStoppingEvent
import cpw.mods.fml.relauncher.Side
import space.impact.gregtechbridge.proxy.ClientProxy
import space.impact.gregtechbridge.proxy.CommonProxy

/**
 * The dependency string makes FML load forgelin before this mod. The adapter from BuildConfig lets
 * this Kotlin object act as the mod instance.
 */
@Mod(
    modid = BuildConfig.MODID,
    name = BuildConfig.MODNAME,
    version = BuildConfig.VERSION,
    acceptedMinecraftVersions = "[1.7.10]",
    dependencies = "required-after:forgelin;",
    modLanguageAdapter = BuildConfig.MODADAPTER
)
object GregTechBridgeMod {

    /**
     * Read once, when this object is first loaded; a dedicated server gets the plain CommonProxy.
     */
    val proxy: CommonProxy = when (FMLCommonHandler.instance().side) {
        // FML's Side has only CLIENT and SERVER, so this `when` covers every case without an else
        // branch.
        Side.CLIENT -> ClientProxy()
        Side.SERVER -> CommonProxy()
    }

    /**
     * Each handler returns whatever the matching proxy method returns.
     */
    @Mod.EventHandler fun preInit(event: FMLPreInitializationEvent) = proxy.preInit(event)
    @Mod.EventHandler fun init(event: FMLInitializationEvent) = proxy.init(event)
    @Mod.EventHandler fun postInit(event: FMLPostInitializationEvent) = proxy.postInit(event)
    @Mod.EventHandler fun serverAboutToStart(event: FMLServerAboutToStartEvent) = proxy.serverAboutToStart(event)
    @Mod.EventHandler fun serverStarting(event: FMLServerStartingEvent) = proxy.serverStarting(event)
    @Mod.EventHandler fun serverStarted(event: FMLServerStartedEvent) = proxy.serverStarted(event)
    @Mod.EventHandler fun serverStopping(event: FMLServerStoppingEvent) = proxy.serverStopping(event)
    @Mod.EventHandler fun serverStopped(event: FMLServerStoppedEvent) = proxy.serverStopped(event)
}
