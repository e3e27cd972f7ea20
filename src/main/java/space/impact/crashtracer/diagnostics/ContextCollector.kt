/*
 * Builds a diagnostic snapshot of the running game for a named phase. It collects loaded mods,
 * class transformers, environment properties, coremods and tweakers. Mods, transformers and
 * tweakers are each read inside their own try/catch, so a failure there yields an empty list
 * rather than aborting collection. Failures in mods and transformers also add a note, and those
 * notes become the snapshot's limitations. Lists and strings are cut to fixed caps to bound the
 * report's size.
 */
package space.impact.crashtracer.diagnostics

import cpw.mods.fml.common.Loader
import cpw.mods.fml.relauncher.FMLLaunchHandler
import net.minecraft.launchwrapper.Launch
import net.minecraftforge.common.ForgeVersion
import space.impact.crashtracer.bootstrap.TracerBootstrap
import space.impact.crashtracer.bootstrap.TransformerTrace
import space.impact.crashtracer.client.ClientLanguage
import java.lang.management.ManagementFactory

object ContextCollector {

    /**
     * Gives the client language only on the client side, cut to 32 characters; any throwable,
     * including from the side check, gives an empty map.
     */
    fun language(): Map<String, String> = try {
        if (FMLLaunchHandler.side().isClient) {
            mapOf("client.language" to ClientLanguage.current().take(32))
        } else {
            emptyMap()
        }
    } catch (e: Throwable) {
        emptyMap()
    }

    fun collect(phase: String): ContextSnapshot {
        val notes = mutableListOf<String>()
        val mods = try {
            // Mod fields are cut to 256 characters and the list to 2048 entries; size and
            // modification time are read only when the source is a plain file, so directory
            // sources leave them null.
            Loader.instance().modList.map { mod ->
                val source = mod.source
                ModSnapshot(
                    id = mod.modId.take(256),
                    name = mod.name.take(256),
                    version = mod.version.take(256),
                    source = source?.absolutePath,
                    size = source?.takeIf { it.isFile }?.length(),
                    modifiedAt = source?.takeIf { it.isFile }?.lastModified(),
                )
            }.take(2048)
        } catch (failure: Throwable) {
            notes += "Mod list unavailable: ${failure.javaClass.name}"
            emptyList()
        }

        val transformers = try {
            Launch.classLoader.transformers.map { transformer ->
                (transformer as? TransformerTrace)?.describe() ?: run {
                    val source = try {
                        transformer.javaClass.protectionDomain?.codeSource?.location?.toString()
                    } catch (e: Exception) {
                        null
                    } ?: "unknown"
                    "${transformer.javaClass.name} @ $source"
                }
            }.take(512)
        } catch (failure: Throwable) {
            notes += "Transformers unavailable: ${failure.javaClass.name}"
            emptyList()
        }

        // Only the heap size flags (-Xms / -Xmx) are reported
        val jvmArguments = ManagementFactory.getRuntimeMXBean().inputArguments
            .filter { it.matches(Regex("-Xm[sx][0-9]+[kKmMgG]?")) }
        // A linked map keeps keys in insertion order; for example, arguments -Xms1G -Xmx4G
        // -XX:+UseG1GC give memoryArguments "-Xms1G -Xmx4G".
        val environment = linkedMapOf(
            "minecraft" to "1.7.10",
            "forge" to ForgeVersion.getVersion(),
            "java" to System.getProperty("java.version", "unknown"),
            "vm" to System.getProperty("java.vm.name", "unknown"),
            "os" to System.getProperty("os.name", "unknown"),
            "osArch" to System.getProperty("os.arch", "unknown"),
            "memoryArguments" to jvmArguments.joinToString(" ")
        )
        environment.putAll(language())

        val coremods = TracerBootstrap.coremods().map { (name, source) -> "$name @ $source" }
        // Bootstrap tweakers come first, then blackboard ones, deduplicated by first occurrence
        // and capped at 256; an Exception gives an empty list with no note.
        val tweakers = try {
            val registered = TracerBootstrap.tweakers()
            // Tweakers registered on the launch blackboard, as class names or instances
            val legacy = listOf("TweakClasses", "Tweaks").flatMap { key ->
                (Launch.blackboard[key] as? Iterable<*>)?.mapNotNull { item ->
                    item as? String ?: item?.javaClass?.name
                }.orEmpty()
            }
            (registered + legacy).distinct().take(256)
        } catch (e: Exception) {
            emptyList()
        }

        if (coremods.isEmpty()) notes += "No early coremod inventory was available."

        // The notes list is passed as the snapshot's limitations.
        return ContextSnapshot(phase, mods, transformers, environment, notes, coremods, tweakers)
    }
}
