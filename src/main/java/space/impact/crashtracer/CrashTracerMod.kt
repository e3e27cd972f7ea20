/*
 * Serves as the mod's entry point, relaying each FML lifecycle event to a side-specific proxy
 * after recording the phase name with TracerRuntime. The proxy is chosen once, when the object is
 * first initialised. Every handler records the phase before delegating, so anything the proxy does
 * or throws happens after the tracer knows the current phase. Post-initialization also runs the
 * pending analysis, once the proxy has finished its own work.
 */
package space.impact.crashtracer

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
import space.impact.crashtracer.diagnostics.TracerRuntime
import space.impact.crashtracer.proxy.ClientProxy
import space.impact.crashtracer.proxy.CommonProxy

@Mod(
    modid = "crashtracer",
    name = "Crash Tracer",
    version = "1.0.0",
    acceptedMinecraftVersions = "[1.7.10]",
    dependencies = "required-after:forgelin;after:bettercrashes;",
    modLanguageAdapter = "net.shadowfacts.forgelin.KotlinAdapter"
)
object CrashTracerMod {

    /**
     * The side is read once when the object initialises: a client gets ClientProxy, and a
     * dedicated server gets the plain CommonProxy.
     */
    val proxy: CommonProxy = when (FMLCommonHandler.instance().side) {
        Side.CLIENT -> ClientProxy()
        Side.SERVER -> CommonProxy()
    }

    @Mod.EventHandler
    fun preInit(event: FMLPreInitializationEvent) {
        // The phase is recorded first so that a failure inside the proxy call is seen by the
        // tracer under this phase.
        TracerRuntime.phase("PRE_INITIALIZATION")
        proxy.preInit(event)
    }

    @Mod.EventHandler
    fun init(event: FMLInitializationEvent) {
        TracerRuntime.phase("INITIALIZATION")
        proxy.init(event)
    }

    @Mod.EventHandler
    fun postInit(event: FMLPostInitializationEvent) {
        TracerRuntime.phase("POST_INITIALIZATION")
        proxy.postInit(event)
        // Runs after the proxy's postInit, so pending analysis starts only once every earlier
        // loading phase has completed.
        TracerRuntime.analyzePending()
    }

    @Mod.EventHandler
    fun serverAboutToStart(event: FMLServerAboutToStartEvent) {
        TracerRuntime.phase("SERVER_ABOUT_TO_START")
        proxy.serverAboutToStart(event)
    }

    @Mod.EventHandler
    fun serverStarting(event: FMLServerStartingEvent) {
        TracerRuntime.phase("SERVER_STARTING")
        proxy.serverStarting(event)
    }

    @Mod.EventHandler
    fun serverStarted(event: FMLServerStartedEvent) {
        TracerRuntime.phase("SERVER_STARTED")
        proxy.serverStarted(event)
    }

    @Mod.EventHandler
    fun serverStopping(event: FMLServerStoppingEvent) {
        TracerRuntime.phase("SERVER_STOPPING")
        proxy.serverStopping(event)
    }

    @Mod.EventHandler
    fun serverStopped(event: FMLServerStoppedEvent) {
        TracerRuntime.phase("SERVER_STOPPED")
        proxy.serverStopped(event)
    }
}
