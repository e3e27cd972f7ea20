/*
 * Packs an incident directory into one zip under its "share" folder, adding session files, game
 * logs and a named crash report, then checks the zip and deletes raw files that were archived
 * unchanged. write builds a ".partial" zip through the local helpers add and addFile, which share
 * a byte budget, included/omitted lists and a SHA-256 digest per entry. verify then checks the
 * partial file and the moved archive against those digests. readIncident reads one owned file from
 * the directory or, once packed, from the archive's incident/ entries. Status per directory lives
 * in a concurrent map seeded by pending and replaced by write or refresh; refresh takes a file
 * lock on ".lock" before calling write.
 */
package space.impact.crashtracer.diagnostics

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.RandomAccessFile
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.zip.CRC32
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream

object SupportBundle {
    /**
     * Keyed by absolute path; pending only inserts when no entry exists, while write and refresh
     * overwrite it.
     */
    private val states = ConcurrentHashMap<String, BundleStatus>()
    /**
     * Together with native-hs_err_pid<digits>.log accepted by owned, these are the only names
     * packed under incident/ and the only raw files deleted after packing.
     */
    private val reportFiles =
        setOf(
            "report.json",
            "report.txt",
            "early.json",
            "emergency.txt",
            "analysis.json",
            "analysis.txt",
            "stacktrace.txt",
            "deobfuscated-stacktrace.txt",
            "mods.json",
            "mixins.json",
            "runtime-mixins.json",
            "transformers.json",
            "threads.txt",
            "memory.json",
            "sources.jsonl",
            "collector-failure.txt",
            "interaction.json",
            "interaction.txt",
            "minecraft-report-name.txt",
            "analysis-index.json",
        )

    /**
     * For example, a directory named abc maps to abc/share/crashtracer-abc.zip; names longer than
     * 120 characters are cut before use.
     */
    fun archive(directory: File) = File(File(directory, "share"), "crashtracer-${directory.name.take(120)}.zip")

    /**
     * Null until pending, write or refresh has recorded a status for this absolute path.
     */
    fun state(directory: File) = states[directory.absolutePath]

    fun pending(
        directory: File,
        report: IncidentReport,
    ) {
        states.putIfAbsent(directory.absolutePath, BundleStatus(PlayerSummary.create(report, null)))
    }

    /**
     * Accepts both finished archives and the ".partial" file that write creates beside them.
     */
    fun isArchive(name: String) = name.startsWith("crashtracer-") && (name.endsWith(".zip") || name.endsWith(".zip.partial"))

    fun hasReport(directory: File) = File(directory, "report.json").isFile || File(directory, "early.json").isFile || archive(directory).isFile

    private fun owned(name: String) = name in reportFiles || Regex("native-hs_err_pid[0-9]+\\.log").matches(name)

    /**
     * summary.txt counts as raw here although owned rejects it, so a leftover summary keeps
     * needsPacking true; a null listing counts as no raw files.
     */
    private fun hasRaw(directory: File) = directory.listFiles()?.any { owned(it.name) || it.name == "summary.txt" } == true

    fun needsPacking(directory: File) = !archive(directory).isFile || hasRaw(directory)

    /**
     * The name must be owned or require throws. If a raw file exists at all it wins: a link, a
     * non-file or a file over limit yields null, with no fallback to the archive, which is read
     * only when its real path equals its normalized absolute path.
     */
    fun readIncident(
        directory: File,
        name: String,
        limit: Long,
    ): String? {
        require(owned(name))
        val raw = File(directory, name)
        if (raw.exists()) return raw.takeIf { it.isFile && !Files.isSymbolicLink(it.toPath()) && it.length() <= limit }?.readText()
        val bundle = archive(directory)
        if (!bundle.isFile || bundle.toPath().toRealPath() != bundle.toPath().toAbsolutePath().normalize()) return null
        // The entry is decoded as UTF-8 after readEntry has checked its size and CRC.
        ZipFile(bundle).use { zip ->
            return zip.getEntry("incident/$name")?.let { String(readEntry(zip, it, limit), Charsets.UTF_8) }
        }
    }

    /**
     * Declared size must lie in 0..limit, so an entry of unknown size (-1) fails at once; the
     * streamed bytes are bounded again, then length and CRC-32 must match the entry header.
     */
    private fun readEntry(
        zip: ZipFile,
        entry: ZipEntry,
        limit: Long,
    ): ByteArray {
        require(entry.size in 0..limit)
        val crc = CRC32()
        val output = ByteArrayOutputStream()
        zip.getInputStream(entry).use { input ->
            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
            while (true) {
                val count = input.read(buffer)
                if (count < 0) break
                // Checked before each write, so the buffer never grows past limit even if the
                // stream is longer than the header claims.
                require(output.size().toLong() + count <= limit)
                crc.update(buffer, 0, count)
                output.write(buffer, 0, count)
            }
        }
        require(output.size().toLong() == entry.size && crc.value == entry.crc) { "ZIP entry verification failed: ${entry.name}" }
        return output.toByteArray()
    }

    /**
     * Returned as a List so digests compare by content with ==, which arrays would not.
     */
    private fun digest(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).toList()

    /**
     * Requires 3 to 128 unique names, the three fixed entries, and no directories, absolute names
     * or "." / ".." segments. With expected given, each entry's digest must match and the name
     * sets must be equal, so extra or missing entries fail.
     */
    internal fun verify(
        file: File,
        limit: Long,
        expected: Map<String, List<Byte>>? = null,
    ) {
        require(!Files.isSymbolicLink(file.toPath()))
        ZipFile(file).use { zip ->
            val entries = Collections.list(zip.entries())
            require(entries.size in 3..128 && entries.map { it.name }.distinct().size == entries.size)
            require(entries.any { it.name == "READ-ME-FIRST.txt" })
            require(entries.any { it.name == "CONTENTS.txt" })
            require(entries.any { it.name == "incident/report.json" })
            // The budget is shared across entries: with limit 10 MiB, a 6 MiB first entry leaves 4
            // MiB as the cap for the rest.
            var budget = limit
            entries.forEach { entry ->
                require(!entry.isDirectory && !entry.name.startsWith("/") && entry.name.split('/').none { it == ".." || it == "." })
                val bytes = readEntry(zip, entry, budget)
                budget -= bytes.size
                if (expected != null) require(expected[entry.name] == digest(bytes)) { "ZIP content mismatch" }
            }
            if (expected != null) require(expected.keys == entries.map { it.name }.toSet())
        }
    }

    fun write(
        directory: File,
        report: IncidentReport,
        analysis: AnalysisResult?,
        config: TracerConfig,
    ) {
        val summary = PlayerSummary.create(report, analysis)
        val output = archive(directory)
        val partial = File(output.parentFile, "${output.name}.partial")
        try {
            // toRealPath resolves links, so the equality below rejects an incident directory
            // reached through a link.
            val root = directory.toPath().toRealPath()
            require(directory.toPath().toAbsolutePath().normalize() == root) { "Linked incident directory" }
            if (!output.parentFile.exists()) Files.createDirectory(output.parentFile.toPath())
            // The share folder must resolve exactly to root/share, not to a linked location.
            require(output.parentFile.toPath().toRealPath() == root.resolve("share")) { "Linked share directory" }
            require(!Files.isSymbolicLink(output.toPath()) && !Files.isSymbolicLink(partial.toPath()))
            // For example, maxReportBytes of 8 MiB gives a 12 MiB total for all entries.
            val limit = config.maxReportBytes + 4L * 1024 * 1024
            var remaining = limit
            val included = mutableListOf<String>()
            val omitted = mutableListOf<String>()
            // expected maps entry name to digest for verify; originals maps each raw incident file
            // to the digest of its bytes as read from disk, before cleaning, for the deletion
            // check.
            val expected = linkedMapOf<String, List<Byte>>()
            val originals = linkedMapOf<File, List<Byte>>()
            // The old archive is checked for structure and budget before reuse; a failure there
            // reaches the outer catch.
            val previous = if (output.isFile) ZipFile(output.also { verify(it, limit) }) else null
            try {
                partial.outputStream().buffered().use { raw ->
                    ZipOutputStream(raw).use { zip ->
                        fun add(
                            name: String,
                            data: ByteArray,
                        ): Boolean {
                            // Leave headroom in the size budget
                            if (data.size.toLong() > remaining - 8 * 1024) {
                                // Each accepted add leaves remaining at 8192 or more, e.g.
                                // remaining 100000 rejects anything over 91808 bytes, so
                                // CONTENTS.txt up to 8 KiB always fits at the end.
                                omitted += "$name: bundle size limit"
                                return false
                            }
                            zip.putNextEntry(ZipEntry(name))
                            zip.write(data)
                            zip.closeEntry()
                            remaining -= data.size
                            included += name
                            expected[name] = digest(data)
                            return true
                        }
                        // Non-tail files over max are omitted whole; tail files keep only their
                        // last max bytes.
                        fun addFile(
                            name: String,
                            file: File,
                            max: Int,
                            tail: Boolean = false,
                        ) {
                            if (!file.isFile) omitted += "$name: unavailable"
                            else if (Files.isSymbolicLink(file.toPath()) ||
                                file.toPath().toRealPath().parent != file.parentFile.toPath().toAbsolutePath()
                                    .normalize()
                            ) {
                                // Reached when the file is a link or its real parent differs from
                                // its lexical parent, as when a directory in its path is a link.
                                omitted += "$name: linked path skipped"
                            } else if (!tail && file.length() > max) omitted += "$name: file size limit"
                            else {
                                val source =
                                    RandomAccessFile(file, "r").use {
                                        // For example, a 3 MiB log with max 1 MiB in tail mode
                                        // reads 1 MiB starting at offset 2 MiB.
                                        val size = minOf(it.length(), max.toLong()).toInt()
                                        if (tail && it.length() > size) {
                                            it.seek(it.length() - size)
                                            omitted += "$name: only last $size bytes included"
                                        }
                                        ByteArray(size).also { bytes -> it.readFully(bytes) }
                                    }
                                // Decoding replaces malformed UTF-8, such as a character cut by
                                // the tail seek, before the text goes through SensitiveText.clean.
                                val bytes = SensitiveText.clean(source.toString(Charsets.UTF_8)).toByteArray(Charsets.UTF_8)
                                // Cleaning can change the length, so tail output is cut to max
                                // again: 1048600 cleaned bytes with max 1048576 start at offset
                                // 24, then move past continuation bytes.
                                if (tail && bytes.size > max) {
                                    var offset = bytes.size - max
                                    // Skip UTF-8 continuation bytes so the tail starts on a character boundary
                                    while (offset < bytes.size && bytes[offset].toInt() and 0xc0 == 0x80) offset++
                                    add(name, bytes.copyOfRange(offset, bytes.size))
                                } else {
                                    val entry = previous?.getEntry(name)
                                    // sources.jsonl is appended to the previously archived copy
                                    val content =
                                        if (previous != null &&
                                            entry != null &&
                                            name == "incident/sources.jsonl"
                                        ) {
                                            // sources.jsonl keeps growing across packs, with new
                                            // raw lines appended after the archived copy, unless
                                            // the raw file was kept and so already starts with it.
                                            readEntry(previous, entry, config.maxReportBytes).let { archived ->
                                                if (bytes.size >= archived.size && bytes.copyOf(archived.size).contentEquals(archived)) bytes else archived + bytes
                                            }
                                        } else {
                                            bytes
                                        }
                                    // originals is filled only for files directly in the incident
                                    // directory whose entry add accepted, so an omitted file later
                                    // blocks deletion.
                                    if (add(name, content) && file.parentFile == directory) originals[file] = digest(source)
                                }
                            }
                        }
                        // Added first so it is the first entry in the zip.
                        add("READ-ME-FIRST.txt", summary.text().toByteArray(Charsets.UTF_8))
                        // Sorted by name for a stable entry order; each file is capped at
                        // maxReportBytes and omitted whole if larger.
                        directory.listFiles()?.filter { owned(it.name) }?.sortedBy { it.name }?.forEach {
                            addFile("incident/${it.name}", it, config.maxReportBytes.toInt())
                        }
                        // verify requires this entry, so when no raw report.json was packed the
                        // previous archive's copy is reused, or else the in-memory report is
                        // serialized.
                        if ("incident/report.json" !in expected) {
                            val saved = previous?.getEntry("incident/report.json")
                            add(
                                "incident/report.json",
                                if (previous != null && saved != null) {
                                    readEntry(previous, saved, config.maxReportBytes)
                                } else {
                                    JsonFiles.gson.toJson(report).toByteArray(Charsets.UTF_8)
                                },
                            )
                        }
                        // Serialized from memory only when no raw analysis.json was packed.
                        if (analysis != null && "incident/analysis.json" !in expected) {
                            add("incident/analysis.json", JsonFiles.gson.toJson(analysis).toByteArray(Charsets.UTF_8))
                        }
                        // validRoot requires the layout tracerRoot/reports/<incident> with reports
                        // resolving to tracerRoot's real reports folder; without it no session,
                        // log or crash report entries are added.
                        val tracerRoot = directory.parentFile.parentFile
                        val validRoot = directory.parentFile.name == "reports" && directory.parentFile.toPath().toRealPath() == tracerRoot.toPath().toRealPath().resolve("reports")
                        // The pattern keeps the session id a single path segment under sessions.
                        if (validRoot && report.sessionId.matches(Regex("session-[a-zA-Z0-9-]+"))) {
                            val session = File(tracerRoot, "sessions/${report.sessionId}")
                            if (session.isDirectory && session.toPath().toRealPath() == tracerRoot.toPath().toRealPath().resolve("sessions").resolve(report.sessionId)) {
                                // Session files are taken whole up to 1 MiB each; events.jsonl
                                // keeps only its last 1 MiB.
                                listOf("session.json", "context.json", "closed.json").forEach { addFile("session/$it", File(session, it), 1024 * 1024) }
                                addFile("session/events.jsonl", File(session, "events.jsonl"), 1024 * 1024, true)
                            }
                        }
                        if (validRoot) run {
                            val game = tracerRoot.parentFile
                            val canonicalLogs = game.toPath().toRealPath().resolve("logs")
                            val logs = File(game, "logs")
                            val sessions = File(tracerRoot, "sessions")
                            // The session directory whose session.json was modified last, skipping
                            // links; null when sessions is missing or resolves elsewhere.
                            val latest = if (sessions.isDirectory && sessions.toPath().toRealPath() == tracerRoot.toPath().toRealPath().resolve("sessions")) sessions.listFiles()?.filter { it.isDirectory && !Files.isSymbolicLink(it.toPath()) && File(it, "session.json").isFile }?.maxByOrNull { File(it, "session.json").lastModified() }?.name else null
                            val sessionFile = File(sessions, "${report.sessionId}/session.json")
                            // Long.MAX_VALUE rejects every log when the incident's session is not
                            // the newest one.
                            val start = if (latest == report.sessionId && sessionFile.isFile && !Files.isSymbolicLink(sessionFile.toPath())) sessionFile.lastModified() else Long.MAX_VALUE
                            // Logs are only taken when they belong to the incident's session and time window
                            listOf("latest.log", "fml-client-latest.log", "fml-server-latest.log").forEach { name ->
                                val file = File(logs, name)
                                // Window runs from session.json's modification time to 120 seconds
                                // after capture, e.g. capturedAt 1000000 accepts log times up to
                                // 1120000.
                                if (latest == report.sessionId && logs.isDirectory && logs.toPath().toRealPath() == canonicalLogs && file.isFile && file.lastModified() >= start && file.lastModified() <= report.capturedAt + 120_000) {
                                    addFile("logs/$name", file, 1024 * 1024, true)
                                } else {
                                    omitted += "logs/$name: unavailable or outside incident time window"
                                }
                            }
                            // At most 256 bytes; the pattern below allows a single .txt file name
                            // with no path separators.
                            readIncident(directory, "minecraft-report-name.txt", 256)?.trim()?.let { name ->
                                if (name.matches(Regex("[a-zA-Z0-9_.-]+\\.txt"))) {
                                    val crashes = File(game, "crash-reports")
                                    // Taken whole up to 2 MiB, otherwise listed as omitted.
                                    if (crashes.isDirectory && crashes.toPath().toRealPath() == game.toPath().toRealPath().resolve("crash-reports")) addFile("minecraft/$name", File(crashes, name), 2 * 1024 * 1024)
                                }
                            }
                        }
                        // Entries from the old archive not re-added this run are carried over, so
                        // content whose source has since gone, such as raw files deleted after an
                        // earlier pack, stays in the bundle; READ-ME-FIRST and CONTENTS are
                        // rebuilt instead.
                        previous?.let { old ->
                            Collections.list(old.entries()).forEach { entry ->
                                val name = entry.name
                                val expectedName =
                                    (name.startsWith("incident/") && owned(name.removePrefix("incident/"))) ||
                                        name in
                                        listOf(
                                            "session/session.json",
                                            "session/context.json",
                                            "session/closed.json",
                                            "session/events.jsonl",
                                            "logs/latest.log",
                                            "logs/fml-client-latest.log",
                                            "logs/fml-server-latest.log",
                                        ) || name.matches(Regex("minecraft/[a-zA-Z0-9_.-]+\\.txt"))
                                // Any other name in the old archive aborts the whole write.
                                require(expectedName || name in listOf("READ-ME-FIRST.txt", "CONTENTS.txt")) { "Unknown archived content: $name" }
                                // readEntry is capped by the total limit here, while add still
                                // applies the remaining budget.
                                if (expectedName && name !in expected) add(name, readEntry(old, entry, limit))
                            }
                        }
                        // Built last so it lists every add, including carried-over entries.
                        val contents =
                            "Incident: ${report.incidentId}\nSession: ${report.sessionId}\nCaptured at (epoch ms): ${report.capturedAt}\n" +
                                "Included:\n${included.joinToString("\n")}\n\nUnavailable / limited:\n${omitted.joinToString(
                                    "\n",
                                )}\nLogs are bounded snapshots taken during packaging. No mods, saves, configs or unrelated reports are included.\n"
                        val contentBytes = contents.toByteArray(Charsets.UTF_8)
                        require(contentBytes.size <= remaining)
                        // Written directly rather than through add, so CONTENTS.txt does not
                        // appear in its own Included list.
                        zip.putNextEntry(ZipEntry("CONTENTS.txt"))
                        zip.write(contentBytes)
                        zip.closeEntry()
                        expected["CONTENTS.txt"] = digest(contentBytes)
                    }
                }
            } finally {
                // Closed before the partial file is moved over the archive it was read from.
                previous?.close()
            }
            verify(partial, limit, expected)
            // Atomic replace first; only when the filesystem lacks atomic moves is a plain replace
            // used, and other failures propagate.
            runCatching { Files.move(partial.toPath(), output.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING) }.onFailure { if (it is AtomicMoveNotSupportedException) Files.move(partial.toPath(), output.toPath(), StandardCopyOption.REPLACE_EXISTING) else throw it }
            // Checked again at its final path, against the same digests.
            verify(output, limit, expected)
            states[directory.absolutePath] = BundleStatus(summary, output)
            // Raw files are removed only when every one of them was archived unchanged
            val rawFiles = directory.listFiles()?.filter { owned(it.name) }.orEmpty()
            // For example, a report.txt appended to after packing hashes differently, so no raw
            // file is deleted and needsPacking stays true for the next refresh.
            if (rawFiles.all { !Files.isSymbolicLink(it.toPath()) && it.isFile && it.length() <= config.maxReportBytes && originals[it] == digest(it.readBytes()) }) {
                rawFiles.forEach {
                    // Checks are repeated right before each delete.
                    if (it.toPath().toRealPath().parent == root && !Files.isSymbolicLink(it.toPath()) && originals[it] == digest(it.readBytes())) Files.deleteIfExists(it.toPath())
                }
                // summary.txt is deleted only when the raw files are.
                File(directory, "summary.txt").takeIf { it.isFile && !Files.isSymbolicLink(it.toPath()) && it.toPath().toRealPath().parent == root }?.let { Files.deleteIfExists(it.toPath()) }
            }
        } catch (failure: Exception) {
            // The existing output is recorded only if it still passes the structure check; the
            // original failure is then rethrown.
            val usable =
                try {
                    output.also { verify(it, config.maxReportBytes + 4 * 1024 * 1024) }
                } catch (e: Exception) {
                    null
                }
            states[directory.absolutePath] = BundleStatus(summary, usable, true)
            throw failure
        } finally {
            // Runs on every path, so no partial file survives a failed or finished write.
            Files.deleteIfExists(partial.toPath())
        }
    }

    /**
     * tryLock does not wait: if another holder has the lock or locking throws, refresh returns
     * without doing anything.
     */
    fun refresh(
        directory: File,
        config: TracerConfig,
    ) {
        val lockFile = File(directory, ".lock")
        if (Files.isSymbolicLink(lockFile.toPath())) return
        RandomAccessFile(lockFile, "rw").use { file ->
            val lock =
                try {
                    file.channel.tryLock()
                } catch (e: Exception) {
                    null
                } ?: return
            lock.use {
                // Stops when readReport returns null for report.json.
                val report = PendingAnalysis.readReport(File(directory, "report.json"), config.maxReportBytes) ?: return
                val analysis = readIncident(directory, "analysis.json", config.maxReportBytes)?.let { JsonFiles.gson.fromJson(it, AnalysisResult::class.java) }
                // Already packed with no raw files left: only the status is rebuilt and the
                // archive is not rewritten.
                if (archive(directory).isFile && !hasRaw(directory)) {
                    states[directory.absolutePath] = BundleStatus(PlayerSummary.create(report, analysis), archive(directory))
                    return
                }
                write(directory, report, analysis, config)
            }
        }
    }
}
