/*
 * Holds empty handlers for each mod lifecycle and server event, so every call does nothing unless
 * a subclass overrides it.
 */
package space.impact.crashtracer.proxy

import cpw.mods.fml.common.event.FMLInitializationEvent
import cpw.mods.fml.common.event.FMLPostInitializationEvent
import cpw.mods.fml.common.event.FMLPreInitializationEvent
import cpw.mods.fml.common.event.FMLServerAboutToStartEvent
import cpw.mods.fml.common.event.FMLServerStartedEvent
import cpw.mods.fml.common.event.FMLServerStartingEvent
import cpw.mods.fml.common.event.FMLServerStoppedEvent
import cpw.mods.fml.common.event.FMLServerStoppingEvent

open class CommonProxy {
    open fun preInit(event: FMLPreInitializationEvent) {}
    open fun init(event: FMLInitializationEvent) {}
    open fun postInit(event: FMLPostInitializationEvent) {}
    /**
     * Only preInit, init and postInit are open, so subclasses cannot override these server
     * handlers.
     */
    fun serverAboutToStart(event: FMLServerAboutToStartEvent) {}
    fun serverStarting(event: FMLServerStartingEvent) {}
    fun serverStarted(event: FMLServerStartedEvent) {}
    fun serverStopping(event: FMLServerStoppingEvent) {}
    fun serverStopped(event: FMLServerStoppedEvent) {}
}
