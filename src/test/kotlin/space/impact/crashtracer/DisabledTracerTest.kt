/*
 * Checks that a config.json with enabled set to false switches the tracer off: after preInit, a
 * capture opens no session and the crash-tracer folder keeps only its config file.
 */
package space.impact.crashtracer

import cpw.mods.fml.common.event.FMLPreInitializationEvent
import java.io.File
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import space.impact.crashtracer.bootstrap.TracerBootstrap

class DisabledTracerTest {
    @Test
    fun `J4 enabled false in config json turns the tracer off`() {
        val game = gameFolder("""{"schemaVersion": 1, "enabled": false}""")
        injectData(game)
        CrashTracerMod.preInit(FMLPreInitializationEvent())
        TracerBootstrap.capture("Unexpected error", RuntimeException("ignored"), "minecraft-crash-report")
        assertNull(TracerBootstrap.getSessionDirectory())
        // The listing must hold config.json alone, so the disabled tracer wrote no other file or
        // folder beside it.
        assertEquals(listOf("config.json"), File(game, "crash-tracer").list()!!.toList())
    }
}
