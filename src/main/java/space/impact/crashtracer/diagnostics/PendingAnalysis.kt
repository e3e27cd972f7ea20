/*
 * Walks incident folders and gives each one either its stored analysis fingerprint or a fresh
 * analysis. A fresh analysis locks the folder, loads or rebuilds its report, merges runtime mixin
 * data, runs the analysis engine and writes a support bundle. Results come back as a map from
 * fingerprint to folder names, in the order folders were handled. A single counter caps the
 * folders given work per call, and it counts both repacks and new analyses. readReport checks the
 * schema and exception graph before any use, and recoverEvents rebuilds bounded event history for
 * reports recovered from early captures.
 */
package space.impact.crashtracer.diagnostics

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import java.io.RandomAccessFile
import java.nio.file.Files
import java.util.ArrayDeque

object PendingAnalysis {
    fun process(reports: File, config: TracerConfig = TracerConfig(), mappingsDirectory: File = File(reports.parentFile, "mappings/1.7.10"), force: Boolean = false): Map<String, List<String>> {
        val fingerprints = LinkedHashMap<String, MutableList<String>>()
        val engine = AnalysisEngine(LocalMappings(mappingsDirectory))
        // When reports itself holds a report, only that folder is handled. Otherwise its
        // non-symlink subfolders are handled in descending name order, and a null listing gives no
        // folders.
        val directories = if (SupportBundle.hasReport(reports)) listOf(reports) else reports.listFiles()?.filter { it.isDirectory && !Files.isSymbolicLink(it.toPath()) }?.sortedByDescending(File::getName).orEmpty()
        var processed = 0
        directories.forEach { directory ->
            try {
                // With force the stored analysis is ignored. A missing or unparseable
                // analysis.json gives a null fingerprint and falls through to full analysis.
                val existing = if (!force) SupportBundle.readIncident(directory, "analysis.json", config.maxReportBytes) else null
                val fingerprint = existing?.let { try { JsonParser().parse(it).asJsonObject.get("fingerprint")?.asString } catch (exception: Exception) { null } }
                if (fingerprint != null) {
                    fingerprints.getOrPut(fingerprint, ::mutableListOf).add(directory.name)
                    // An analysed folder uses quota only when it needs repacking. Refresh failures
                    // are swallowed, so its fingerprint is still recorded.
                    if (SupportBundle.needsPacking(directory) && processed < config.maxPendingReports) { processed++; try { SupportBundle.refresh(directory, config) } catch (exception: Exception) {} }
                    return@forEach
                }
                // With maxPendingReports of 2, a third unanalysed folder is skipped and left out
                // of the result map.
                if (processed >= config.maxPendingReports) return@forEach
                processed++
                val lockFile = File(directory, ".lock")
                if (Files.isSymbolicLink(lockFile.toPath())) return@forEach
                RandomAccessFile(lockFile, "rw").use { lockIo ->
                    val lock = (try { lockIo.channel.tryLock() } catch (exception: Exception) { null }) ?: return@use
                    lock.use {
                        // A schema mismatch is rethrown so that recovery from early capture never
                        // replaces an unknown schema. Other read failures fall back only when
                        // early.json exists, and a null result also triggers recovery.
                        var report = try { readReport(File(directory, "report.json"), config.maxReportBytes) } catch (unsupported: UnsupportedOperationException) {
                            throw unsupported
                        } catch (exception: Exception) {
                            if (!File(directory, "early.json").isFile) throw exception
                            null
                        }
                        // Without a full report, rebuild one from the early capture of the session.
                        if (report == null) {
                            val earlyFile = File(directory, "early.json")
                            // Without a usable early.json nothing is recorded for this folder.
                            if (!earlyFile.isFile || earlyFile.length() > config.maxReportBytes) return@use
                            val early = earlyFile.reader().use { JsonFiles.gson.fromJson(it, EarlyIncident::class.java) }
                            require(early.schemaVersion == 1)
                            // Sessions are looked up two levels above the incident folder.
                            val session = File(directory.parentFile.parentFile, "sessions/${early.sessionId}")
                            val contextFile = File(session, "context.json")
                            // The sessionId pattern stops the id from reaching outside the
                            // sessions folder. Without a matching id and a small enough context
                            // file, a placeholder context is used, and in both cases the phase
                            // comes from the early capture.
                            val context = if (early.sessionId.matches(Regex("session-[a-zA-Z0-9-]+")) && contextFile.isFile && contextFile.length() < config.maxReportBytes) contextFile.reader().use { JsonFiles.gson.fromJson(it, ContextSnapshot::class.java) }.copy(phase = early.phase) else ContextSnapshot(early.phase, emptyList(), emptyList(), emptyMap(), listOf("Runtime context unavailable at capture time."))
                            report = IncidentReport(incidentId = directory.name, sessionId = early.sessionId, capturedAt = early.capturedAt, source = early.source, description = early.description, thread = early.thread, exceptions = early.exceptions, context = context, suspects = emptyList(), threads = emptyList(), limitations = listOf("Recovered from early capture; context may be from a later phase of the same session."), forensics = if (early.sessionId.matches(Regex("session-[a-zA-Z0-9-]+"))) recoverEvents(session, early.capturedAt, config) else null)
                            // The rebuilt report is written to disk here.
                            LocalReportWriter(config.maxReportBytes).write(directory, report)
                        }
                        val runtimeData = SupportBundle.readIncident(directory, "runtime-mixins.json", config.maxReportBytes)
                        // Runtime mixins and limitations are appended to any existing forensics
                        // with duplicates removed, and previous events are kept unchanged.
                        if (runtimeData != null) { val runtime = JsonFiles.gson.fromJson(runtimeData, ForensicsSnapshot::class.java); val previous = report.forensics; report = report.copy(forensics = ForensicsSnapshot(((previous?.mixins.orEmpty()) + runtime.mixins).distinct(), previous?.events.orEmpty(), ((previous?.limitations.orEmpty()) + runtime.limitations).distinct())) }
                        val analysis = engine.analyze(directory, report, config.maxReportBytes)
                        fingerprints.getOrPut(analysis.fingerprint, ::mutableListOf).add(directory.name)
                        // A failed bundle only logs, because the fingerprint is already recorded.
                        try { SupportBundle.write(directory, report, analysis, config) } catch (exception: Exception) { System.err.println("Crash Tracer: support archive unavailable for ${directory.name}: ${exception.javaClass.simpleName}") }
                    }
                }
            } catch (exception: Exception) {
                // Only the exception class name is logged, and the folder stays out of the result.
                System.err.println("Crash Tracer: analysis skipped for ${directory.name}: ${exception.javaClass.simpleName}")
            }
        }
        return fingerprints
    }
    private fun recoverEvents(session: File, capturedAt: Long, config: TracerConfig): ForensicsSnapshot {
        val events = ArrayDeque<List<String>>(); val source = File(session, "events.jsonl")
        // At most maxEventsOnDisk lines are read from a file no larger than 128 MiB. Each line may
        // be an array or an object giving five fields. A non-numeric timestamp becomes
        // Long.MAX_VALUE and is normally dropped as later than capture. The deque keeps the newest
        // eventCapacity events, so a capacity of 3 with 5 matches keeps matches 3 to 5, and bad
        // lines are skipped.
        if (source.isFile && !Files.isSymbolicLink(source.toPath()) && source.length() <= 134217728L) source.useLines { lines -> lines.take(config.maxEventsOnDisk).forEach { line -> try { val value = JsonParser().parse(line); val event = if (value.isJsonArray) value.asJsonArray.map { it.asString } else listOf("timestamp", "kind", "target", "detail", "status").map { value.asJsonObject.get(it)?.asString.orEmpty() }; if (event.size == 5 && (event[0].toLongOrNull() ?: Long.MAX_VALUE) <= capturedAt) { while (events.size >= config.eventCapacity) events.removeFirst(); events.addLast(event) } } catch (exception: Exception) {} } }
        // For detail "a.B config=x.json", a MIXIN event yields "x.json" and "a.B". With no config
        // marker it yields "unknown" and the whole detail.
        return ForensicsSnapshot(events.filter { it[1] == "MIXIN" }.map { MixinRecord(it[3].substringAfter("config=", "unknown"), it[3].substringBefore(" config="), it[2], it[4], null, null, emptyList()) }, events.toList(), listOf("Recovered metadata from bounded session events."))
    }

    /**
     * Gives null when SupportBundle.readIncident yields no data. Reports lacking threads, memory,
     * coremods or tweakers get empty defaults before binding.
     */
    fun readReport(file: File, limit: Long): IncidentReport? {
        val data = SupportBundle.readIncident(file.parentFile, file.name, limit) ?: return null
        val json = JsonParser().parse(data).asJsonObject
        if (json.get("schemaVersion")?.asInt != 1) throw UnsupportedOperationException("Unsupported report schema")
        if (!json.has("threads")) json.add("threads", JsonArray())
        if (!json.has("memory")) json.add("memory", JsonObject())
        json.getAsJsonObject("context").also { context -> listOf("coremods", "tweakers").forEach { if (!context.has(it)) context.add(it, JsonArray()) } }
        val report = JsonFiles.gson.fromJson(json, IncidentReport::class.java)
        // These checks require 1 to 128 nodes whose ids are unique and equal their index. Root,
        // root cause, causes and suppressed entries must all name existing ids, and each node may
        // have at most 512 frames. A failed check throws IllegalArgumentException, which process
        // can recover from through early.json.
        require(report.exceptions.nodes.size in 1..128)
        val ids = report.exceptions.nodes.map { it.id }.toSet()
        require(ids.size == report.exceptions.nodes.size && ids.contains(report.exceptions.root))
        require(report.exceptions.nodes.withIndex().all { it.index == it.value.id })
        require(report.exceptions.rootCause?.let(ids::contains) ?: true)
        require(report.exceptions.nodes.all { it.cause?.let(ids::contains) ?: true })
        require(report.exceptions.nodes.all { node -> node.suppressed.all(ids::contains) && node.frames.size <= 512 })
        return report
    }
}
