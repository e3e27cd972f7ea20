/*
 * Imports JVM native crash logs (hs_err_pid files) from the game directory as incident reports
 * under root/reports. collect holds an exclusive file lock while collectLocked runs, so a second
 * concurrent caller returns at once instead of racing. A JSON manifest of name:length:mtime
 * signatures records which logs were already imported; it is read first and rewritten at the end.
 */
package space.impact.crashtracer.diagnostics

import java.io.File
import java.io.RandomAccessFile
import java.nio.file.Files

internal object NativeCrashCollector {
    fun collect(game: File, root: File, context: ContextSnapshot, config: TracerConfig) {
        root.mkdirs()
        val lockFile = File(root, "native-imports.lock")
        // A lock file that is a symbolic link is never opened, and collection is skipped.
        if (Files.isSymbolicLink(lockFile.toPath())) return
        RandomAccessFile(lockFile, "rw").use { file ->
            val lock = try {
                file.channel.tryLock()
            } catch (_: Exception) {
                null
            } ?: return
            lock.use { collectLocked(game, root, context, config) }
        }
    }

    private fun collectLocked(game: File, root: File, context: ContextSnapshot, config: TracerConfig) {
        val manifest = File(root, "native-imports.json")
        val processed = try {
            // A missing manifest, one of 64 KiB or more, or one that fails to parse all start from
            // an empty set, so earlier logs may be imported again.
            if (!manifest.isFile || manifest.length() >= 64 * 1024) mutableSetOf()
            else manifest.reader(Charsets.UTF_8).use { JsonFiles.gson.fromJson(it, Array<String>::class.java).toMutableSet() }
        } catch (_: Exception) {
            mutableSetOf()
        }
        // Only the 16 most recently modified regular, non-symlink files whose whole name matches
        // NATIVE_LOG are considered.
        val logs = game.listFiles()?.filter { it.isFile && !Files.isSymbolicLink(it.toPath()) && NATIVE_LOG.matches(it.name) }
            ?.sortedByDescending { it.lastModified() }?.take(16).orEmpty()
        for (log in logs) {
            // A log that grows or is touched gets a new signature, e.g.
            // "hs_err_pid42.log:9000:123" becomes a different entry and is imported again.
            val signature = "${log.name}:${log.length()}:${log.lastModified()}"
            // With maxReportBytes of 1048576, logs over 262144 bytes are skipped.
            if (signature in processed || log.length() > config.maxReportBytes / 4) continue
            try {
                val reports = File(root, "reports")
                reports.mkdirs()
                // The reports directory is used only if its resolved parent is the resolved root.
                if (Files.isSymbolicLink(reports.toPath()) || reports.toPath().toRealPath().parent != root.toPath().toRealPath()) continue
                val directory = File(reports, "native-${log.name.removeSuffix(".log")}-${log.lastModified()}")
                // mkdirs returns false for an existing directory, which is still accepted and
                // reused.
                if (!directory.mkdirs() && !directory.isDirectory) continue
                if (Files.isSymbolicLink(directory.toPath()) || directory.toPath().toRealPath().parent != reports.toPath().toRealPath()) continue
                val incidentLock = File(directory, ".lock")
                if (Files.isSymbolicLink(incidentLock.toPath())) continue
                RandomAccessFile(incidentLock, "rw").use { file ->
                    file.channel.tryLock()?.use {
                        val report =
                            IncidentReport(
                                incidentId = directory.name,
                                sessionId = "",
                                capturedAt = log.lastModified(),
                                source = "jvm-native-log",
                                description = "Native JVM crash: ${log.name}",
                                thread = "unknown",
                                exceptions = ExceptionCollector.collect(IllegalStateException("Native JVM crash: ${log.name}").apply { stackTrace = emptyArray() }),
                                context = context,
                                suspects = emptyList(),
                                limitations = listOf("Imported hs_err from a previous process. Current mod inventory may differ; automatic culprit attribution is unavailable."),
                            )
                        LocalReportWriter(config.maxReportBytes).write(directory, report)
                        ArtifactBudget(directory, config.maxReportBytes).text("native-${log.name}") { writer ->
                            log.reader(Charsets.UTF_8).use { it.copyTo(writer) }
                        }
                        // The signature is recorded only after both writes finish; any exception
                        // skips it so the log is retried.
                        processed += signature
                    }
                }
            } catch (_: Exception) {
            }
        }
        // The sets keep insertion order, so takeLast keeps the 256 most recently added signatures.
        JsonFiles.write(manifest, processed.toList().takeLast(256), 64 * 1024)
    }

    private val NATIVE_LOG = Regex("hs_err_pid[0-9]+\\.log")
}
