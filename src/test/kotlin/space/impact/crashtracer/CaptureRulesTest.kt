/*
 * Checks two capture rules in a session whose config caps incidents at 2. An OutOfMemoryError
 * incident holds only the lock, emergency text and early JSON. Once two incidents exist, a third
 * capture records nothing.
 */
package space.impact.crashtracer

import cpw.mods.fml.common.event.FMLPreInitializationEvent
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import space.impact.crashtracer.bootstrap.TracerBootstrap

class CaptureRulesTest {
    @Test
    fun `an OutOfMemoryError keeps only the early records and the session stops at its incident cap`() {
        injectData(gameFolder("""{"maxIncidentsPerSession": 2}"""))
        CrashTracerMod.preInit(FMLPreInitializationEvent())
        val memory = OutOfMemoryError("Java heap space")
        TracerBootstrap.capture("Out of memory", memory, "uncaught-exception")
        // Comparing whole sets also proves that no other file, such as report.json, was written
        // for the memory error.
        assertEquals(setOf(".lock", "emergency.txt", "early.json"), TracerBootstrap.incidentFor(memory).list()!!.toSet())

        val second = RuntimeException("second")
        TracerBootstrap.capture("Unexpected error", second, "minecraft-crash-report")
        assertTrue(java.io.File(TracerBootstrap.incidentFor(second), "report.json").isFile)
        val third = RuntimeException("third")
        TracerBootstrap.capture("Unexpected error", third, "minecraft-crash-report")
        // The memory error and `second` have used both allowed incidents, so the third capture
        // gets none and incidentFor returns null.
        assertNull(TracerBootstrap.incidentFor(third))
    }
}
