/*
 * Tracks loaded worlds from Forge load and unload events in an immutable map keyed "client:<n>" or
 * "server:<n>", valued by the world provider's class name, and reports each change to
 * TracerBootstrap.event. Handlers are synchronized so concurrent read-modify-write updates don't
 * lose entries; the volatile field gives readers the latest map.
 */
package space.impact.crashtracer.diagnostics

import cpw.mods.fml.common.eventhandler.SubscribeEvent
import net.minecraftforge.event.world.WorldEvent
import space.impact.crashtracer.bootstrap.TracerBootstrap

internal object RuntimeEvents {
    @Volatile
    var world: Map<String, String> = emptyMap()
        private set

    @SubscribeEvent
    @Synchronized
    fun loaded(event: WorldEvent.Load) {
        // runCatching swallows any failure, so errors never reach the event bus and the map stays
        // unchanged.
        runCatching {
            val key = "${if (event.world.field_72995_K) "client" else "server"}:${event.world.field_73011_w.field_76574_g}"
            world = world + (key to event.world.field_73011_w.javaClass.name)
            TracerBootstrap.event("WORLD", key, event.world.field_73011_w.javaClass.name, "LOADED")
        }
    }

    @SubscribeEvent
    @Synchronized
    fun unloaded(event: WorldEvent.Unload) {
        runCatching {
            val key = "${if (event.world.field_72995_K) "client" else "server"}:${event.world.field_73011_w.field_76574_g}"
            TracerBootstrap.event("WORLD", key, "", "UNLOADED")
            // Removing a key that was never added leaves the map unchanged.
            world = world - key
        }
    }
}
