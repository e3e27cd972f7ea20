/*
 * Prunes old report and session directories under a root so that only the most recently modified
 * ones are kept. clean runs only when config.cleanup is set, and then calls retain once for
 * "reports" and once for "sessions". The current session directory is always passed as an
 * exception. retain picks directories by name pattern and marker file and sorts them newest first.
 * It deletes each surplus directory only after taking an exclusive lock on its .lock file, and any
 * failure skips that directory.
 */
package space.impact.crashtracer.diagnostics

import java.io.File
import java.io.RandomAccessFile
import java.nio.file.Files
import java.nio.file.Path

object StorageMaintenance {
    fun clean(root: File, currentSession: File, config: TracerConfig) {
        if (!config.cleanup) return
        retain(File(root, "reports"), config.maxReports, null)
        retain(File(root, "sessions"), config.maxSessions, currentSession)
    }

    private fun retain(parent: File, limit: Int, except: File?) {
        if (!parent.isDirectory || Files.isSymbolicLink(parent.toPath())) return
        // The resolved parent path is later compared with each candidate's resolved parent, so a
        // directory that resolves elsewhere is never deleted.
        val root = parent.toPath().toRealPath()
        val candidates =
            parent.listFiles()
                ?.filter {
                    it.isDirectory &&
                        !Files.isSymbolicLink(it.toPath()) &&
                        it.name.matches(Regex("(?:session-)?[a-zA-Z0-9_-]+"))
                }
                ?.filter {
                    // Session directories count only with a session.json. Report directories count
                    // with a report found by SupportBundle.hasReport or with an emergency.txt.
                    if (parent.name == "sessions") File(it, "session.json").isFile
                    else SupportBundle.hasReport(it) || File(it, "emergency.txt").isFile
                }
                ?.sortedByDescending { it.lastModified() }
                ?: return
        // For example, limit 3 with five candidates keeps the three newest plus except, even when
        // except is older.
        val keep = candidates.take(limit).toSet() + listOfNotNull(except)
        candidates.filterNot { it in keep }.forEach { directory ->
            try {
                val real = directory.toPath().toRealPath()
                if (real.parent != root || real == root) return@forEach
                val lockFile = File(directory, ".lock")
                if (Files.isSymbolicLink(lockFile.toPath())) return@forEach
                RandomAccessFile(lockFile, "rw").use { file ->
                    val lock = try { file.channel.tryLock() } catch (_: Exception) { null } ?: return@forEach
                    lock.use {
                        Files.walk(real).use { paths ->
                            paths.sorted(Comparator.reverseOrder())
                                .filter { it != lockFile.toPath() && it != real }
                                .forEach { if (Files.isSymbolicLink(it) || it.toRealPath().startsWith(real)) Files.deleteIfExists(it) }
                        }
                    }
                }
                // This runs after the lock is released. If entries remain, deleting the directory
                // throws, and the catch below swallows the exception.
                Files.deleteIfExists(lockFile.toPath())
                Files.deleteIfExists(real)
            } catch (_: Exception) {}
        }
    }
}
