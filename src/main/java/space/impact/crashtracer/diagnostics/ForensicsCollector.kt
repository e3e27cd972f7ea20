/*
 * Gathers Mixin evidence for a set of class names in three passes: targets registered by loaded
 * Mixin configs, mixins the registry associates with each given class along with the mods whose
 * jars hold them, and MIXIN events from TracerBootstrap. Each pass caps its output and notes
 * truncation or failure as limitations, and the merged records are deduplicated before return.
 */
package space.impact.crashtracer.diagnostics

import java.io.File

import org.spongepowered.asm.mixin.Mixins

import space.impact.crashtracer.bootstrap.TracerBootstrap

class ForensicsCollector(private val mods: List<ModSnapshot>) : EvidenceProvider {
    private companion object {
        const val MAX_CONFIGS = 256
        const val MAX_TARGETS_PER_CONFIG = 128
        const val MAX_ASSOCIATIONS = 2048
        const val MAX_LOOKUPS = 4096
    }
    override fun collect(classes: Set<String>): ForensicsSnapshot {
        val records = ArrayList<MixinRecord>()
        val limitations = ArrayList<String>()
        // A failure here keeps the records gathered so far and adds one limitation naming the
        // exception class.
        runCatching { for (config in Mixins.getConfigs().take(MAX_CONFIGS)) {
            if (records.size >= MAX_ASSOCIATIONS) { limitations += "Mixin registry snapshot truncated at $MAX_ASSOCIATIONS associations."; break }
            // Each config adds at most 128 targets and never more than the room left under 2048;
            // with 2000 records it adds at most 48.
            val metadata = config.config; metadata.targets.take(minOf(MAX_ASSOCIATIONS - records.size, MAX_TARGETS_PER_CONFIG)).forEach { target -> records += MixinRecord(metadata.name, "${metadata.mixinPackage}*", target, "REGISTERED", metadata.priority, metadata.cleanSourceId, emptyList()) }
        } }.onFailure { limitations += "Mixin registry snapshot unavailable: ${it.javaClass.name}" }
        for (target in classes.take(MAX_TARGETS_PER_CONFIG)) {
            if (records.size >= MAX_LOOKUPS) { limitations += "Mixin lookup truncated at $MAX_LOOKUPS associations."; break }
            runCatching { Mixins.getMixinsForClass(target).take(MAX_TARGETS_PER_CONFIG).forEach { mixin ->
                val config = mixin.config
                // Null when the class loader cannot find the class file, which leaves owners
                // empty.
                val resource = javaClass.classLoader.getResource("${mixin.className.replace('.', '/')}.class")?.toString()
                // Owners are the mods whose jar holds the mixin class
                val owners = mods.filter { mod -> mod.source?.let { source -> resource?.startsWith("jar:${File(source).toURI().toURL()}!/") == true } ?: false }.map { it.id }
                records += MixinRecord(config.name, mixin.className, target, "ASSOCIATED", mixin.priority, resource, owners)
            } }.onFailure { limitations += "Mixin lookup unavailable for $target: ${it.javaClass.name}" }
        }
        val events = TracerBootstrap.events().map { it.toList() }
        // Index 2 is the target, index 3 holds "mixin config=name" (config becomes "unknown" when
        // the marker is absent), and index 4 is the status.
        events.filter { it[1] == "MIXIN" }.forEach { event ->
            records += MixinRecord(
                event[3].substringAfter("config=", "unknown"),
                event[3].substringBefore(" config="),
                event[2],
                event[4],
                null,
                null,
                emptyList()
            )
        }
        limitations += "ASSOCIATED records do not prove successful application or culpability."
        // The first record for each config, mixin, target and status is kept, in pass order.
        return ForensicsSnapshot(records.distinctBy { listOf(it.config, it.mixin, it.target, it.status) }, events, limitations)
    }
}
