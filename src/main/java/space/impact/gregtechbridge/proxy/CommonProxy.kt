/*
 * Defines empty handlers for the mod loader's lifecycle events, from pre-initialization through
 * server shutdown, so calling any of them does nothing.
 */
package space.impact.gregtechbridge.proxy

import cpw.mods.fml.common.event.FMLInitializationEvent
import cpw.mods.fml.common.event.FMLPostInitializationEvent
import cpw.mods.fml.common.event.FMLPreInitializationEvent
import cpw.mods.fml.common.event.FMLServerAboutToStartEvent
import cpw.mods.fml.common.event.FMLServerStartedEvent
import cpw.mods.fml.common.event.FMLServerStartingEvent
import cpw.mods.fml.common.event.FMLServerStoppedEvent
import cpw.mods.fml.common.event.FMLServerStoppingEvent

open class CommonProxy {

    /**
     * The three init-phase hooks are open, so a subclass such as ClientProxy can override them.
     */
    open fun init(event: FMLInitializationEvent) {

    }

    open fun preInit(event: FMLPreInitializationEvent) {

    }

    open fun postInit(event: FMLPostInitializationEvent) {

    }

    /**
     * The server hooks are not open, so subclasses inherit them as they stand.
     */
    fun serverAboutToStart(event: FMLServerAboutToStartEvent) {
    }

    fun serverStarting(event: FMLServerStartingEvent) {
    }

    fun serverStarted(event: FMLServerStartedEvent) {
    }

    fun serverStopping(event: FMLServerStoppingEvent) {
    }

    fun serverStopped(event: FMLServerStoppedEvent) {
    }
}
