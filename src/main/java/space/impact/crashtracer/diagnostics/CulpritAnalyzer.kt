/*
 * Ranks mods suspected of causing a crash by matching stack-frame classes and recorded forensic
 * failures to the files each mod was loaded from. The constructor groups mod snapshots by source
 * path. analyze(snapshot) marks as LOW any mod whose source holds a class named in the stack, and
 * analyze(report) adds HIGH or MEDIUM evidence for failed mixins, transformers and FML errors
 * through addCandidate. Sources whose current size or timestamp differs from the recorded one are
 * skipped, and sources that throw while being read are ignored.
 */
package space.impact.crashtracer.diagnostics

import java.io.File
import java.util.jar.JarFile

class CulpritAnalyzer(mods: List<ModSnapshot>) {
    /**
     * Mods without a source and the ids mcp, FML and Forge are left out. Mods sharing one path
     * land in the same group, so each of them receives that path's evidence.
     */
    private val sources = mods.filter { it.source != null && it.id !in setOf("mcp", "FML", "Forge") }.groupBy { it.source!! }

    fun analyze(snapshot: ExceptionSnapshot): List<Suspect> {
        // Owning class names of every stack frame, e.g. "a.b.C.method(C.java:1)" -> "a.b.C"
        val classes = snapshot.nodes.flatMap { it.frames }.mapNotNull { frame -> frame.substringBefore('(').substringBeforeLast('.', "").takeIf { it.isNotEmpty() } }.toSet()
        val evidence = linkedMapOf<String, MutableSet<String>>()
        sources.forEach { (path, mods) ->
            try {
                val file = File(path)
                // Skip sources whose file no longer matches the recorded size or timestamp
                if (mods.any { (it.size != null && file.length() != it.size) || (it.modifiedAt != null && file.lastModified() != it.modifiedAt) }) return@forEach
                // A class name such as "a.b.C" is looked up as "a/b/C.class", either under the
                // directory or as a jar entry.
                val owned = if (file.isDirectory) {
                    classes.filter { File(file, it.replace('.', '/') + ".class").isFile }
                } else JarFile(file).use { jar -> classes.filter { jar.getJarEntry(it.replace('.', '/') + ".class") != null } }
                mods.forEach { mod -> owned.forEach { evidence.getOrPut(mod.id) { linkedSetOf() }.add("Stack frame class $it is present in $path") } }
            } catch (e: Exception) { }
        }
        // Stack evidence alone only ever yields LOW, and each suspect keeps at most 32 facts.
        return evidence.map { Suspect(it.key, "LOW", it.value.take(32)) }.sortedBy { it.modId }
    }

    fun analyze(report: IncidentReport): List<Suspect> {
        val candidates = analyze(report.exceptions).associateBy { it.modId }.toMutableMap()
        // A failed mixin counts only when the report itself is a mixin error whose description
        // names that exact mixin and config.
        report.forensics?.mixins.orEmpty().filter { it.status.endsWith("FAILED") && report.source == "mixin-error" && report.description.contains("${it.mixin} config=${it.config}") }.forEach { record ->
            val owners = record.owners.ifEmpty { ownersOf(record.mixin.replace('.', '/') + ".class", record.config) }
            owners.forEach { addCandidate(candidates, it, "HIGH", "Observed ${record.status}: ${record.mixin}, config ${record.config}, target ${record.target}. This identifies the failing transformation, not necessarily its root cause.") }
        }
        report.forensics?.events.orEmpty().filter { it.size >= 5 && it[1] == "TRANSFORM" && it[4].startsWith("FAILED") }.forEach { event ->
            if (report.source != "asm-transformer" || report.description != "Transformer ${event[3]} failed on ${event[2]}") return@forEach
            ownersOf(event[3].replace('.', '/') + ".class", "").forEach { addCandidate(candidates, it, "MEDIUM", "Transformer ${event[3]} failed while processing ${event[2]}: ${event[4]}") }
        }
        report.forensics?.events.orEmpty().filter { it.size >= 5 && it[1] == "FML_ERROR" }.forEach { event ->
            if (report.source != "fml-lifecycle" || report.description != "FML mod error: ${event[2]}" ||
                sources.values.flatten().none { it.id == event[2] }) return@forEach
            addCandidate(candidates, event[2], "MEDIUM", "FML recorded a lifecycle error against this mod: ${event[3]}. A dependency may be the actual cause.")
        }
        // Highest confidence comes first, with ties ordered by mod id; an unrecognised confidence
        // weighs 0.
        return candidates.values.sortedWith(compareByDescending<Suspect> { mapOf("HIGH" to 3, "MEDIUM" to 2, "LOW" to 1)[it.confidence] ?: 0 }.thenBy { it.modId })
    }

    private fun ownersOf(classEntry: String, config: String): List<String> {
        val result = mutableListOf<String>()
        sources.forEach { (path, mods) ->
            try {
                val file = File(path)
                // Skip sources whose file no longer matches the recorded size or timestamp
                if (mods.any { (it.size != null && file.length() != it.size) || (it.modifiedAt != null && file.lastModified() != it.modifiedAt) }) return@forEach
                // A config path is only checked when non-empty, so transformer lookups match on
                // the class alone.
                val found = if (file.isDirectory) File(file, classEntry).isFile || (config.isNotEmpty() && File(file, config).isFile)
                    else JarFile(file).use { it.getJarEntry(classEntry) != null || (config.isNotEmpty() && it.getJarEntry(config) != null) }
                if (found) result += mods.map { it.id }
            } catch (e: Exception) { }
        }
        // One mod id may be found through several sources, hence the dedup.
        return result.distinct()
    }

    // Keeps the higher of the old and new confidence and appends the fact to the evidence
    private fun addCandidate(candidates: MutableMap<String, Suspect>, id: String, confidence: String, fact: String) {
        val old = candidates[id]
        val weights = mapOf("LOW" to 1, "MEDIUM" to 2, "HIGH" to 3)
        // For example, an old MEDIUM combined with a new HIGH gives HIGH. Duplicate facts are
        // dropped and at most 64 are kept.
        candidates[id] = Suspect(id, if ((weights[old?.confidence] ?: 0) > (weights[confidence] ?: 0)) old!!.confidence else confidence, (old?.evidence.orEmpty() + fact).distinct().take(64))
    }
}
