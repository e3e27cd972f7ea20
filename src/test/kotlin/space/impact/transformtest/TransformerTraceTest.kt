/*
 * Checks how TransformerTrace wraps launch-class-loader transformers. After
 * CrashTracerMod.preInit, with experimentalTransformers and bytecodeExport on, a changed class is
 * logged as a TRANSFORM event naming the transformer and exported to the session's bytecode
 * folder. A throwing transformer is logged as FAILED and also recorded as an asm-transformer
 * incident. AddsField and Breaks each act on exactly one of Target and BrokenTarget.
 */
package space.impact.transformtest

import cpw.mods.fml.common.event.FMLPreInitializationEvent
import java.io.File
import net.minecraft.launchwrapper.IClassTransformer
import net.minecraft.launchwrapper.Launch
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.objectweb.asm.ClassReader
import org.objectweb.asm.ClassVisitor
import org.objectweb.asm.ClassWriter
import org.objectweb.asm.Opcodes
import space.impact.crashtracer.CrashTracerMod
import space.impact.crashtracer.bootstrap.TracerBootstrap
import space.impact.crashtracer.bootstrap.TransformerTrace
import space.impact.crashtracer.gameFolder
import space.impact.crashtracer.events
import space.impact.crashtracer.injectData

class Target
class BrokenTarget

class AddsField : IClassTransformer {
    /**
     * Returns any other class as it came, and adds a public boolean field traced to Target just
     * before the class ends.
     */
    override fun transform(name: String, transformedName: String, bytes: ByteArray): ByteArray {
        if (name != Target::class.java.name) return bytes
        // Flags 0 are enough because the methods pass through unchanged and only a field is added.
        val writer = ClassWriter(0)
        ClassReader(bytes).accept(object : ClassVisitor(Opcodes.ASM5, writer) {
            override fun visitEnd() { visitField(Opcodes.ACC_PUBLIC, "traced", "Z", null, null); super.visitEnd() }
        }, 0)
        return writer.toByteArray()
    }
}

class Breaks : IClassTransformer {
    /**
     * Throws for BrokenTarget only, leaving every other class untouched.
     */
    override fun transform(name: String, transformedName: String, bytes: ByteArray): ByteArray =
        if (name == BrokenTarget::class.java.name) throw IllegalStateException("cannot transform") else bytes
}

class TransformerTraceTest {
    @Test
    fun `J13 traced transformers log changes, export bytecode and capture failures`() {
        injectData(gameFolder("""{"experimentalTransformers": true, "bytecodeExport": true}"""))
        // Both transformers are registered before preInit, which must wrap the ones already
        // present.
        Launch.classLoader.registerTransformer(AddsField::class.java.name)
        Launch.classLoader.registerTransformer(Breaks::class.java.name)
        CrashTracerMod.preInit(FMLPreInitializationEvent())
        assertTrue(Launch.classLoader.transformers.all { it is TransformerTrace })

        // getField throws unless AddsField's output is the class that was actually loaded.
        Launch.classLoader.loadClass(Target::class.java.name).getField("traced")
        // In an event row, index 1 is the kind, 2 the class, 3 the transformer and 4 the outcome.
        val changed = events().single { it[1] == "TRANSFORM" && it[2] == Target::class.java.name }
        assertEquals(AddsField::class.java.name, changed[3])
        assertTrue(changed[4].startsWith("CHANGED:"))
        // The exported file name is the class name with a 1- prefix.
        assertTrue(File(TracerBootstrap.getSessionDirectory(), "bytecode/1-space.impact.transformtest.Target.class").isFile)

        // Breaks' exception must reach the caller as an IllegalStateException.
        assertThrows<IllegalStateException> { Launch.classLoader.loadClass(BrokenTarget::class.java.name) }
        assertEquals("FAILED:java.lang.IllegalStateException", events().single { it[1] == "TRANSFORM" && it[2] == BrokenTarget::class.java.name }[4])
        assertTrue(events().any { it[1] == "INCIDENT" && it[4] == "asm-transformer" })
    }
}
