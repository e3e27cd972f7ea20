/*
 * Writes JSON and text artifacts into one directory while keeping the directory's total size under
 * a byte limit. Before each write it works out how many bytes remain and passes that figure to
 * JsonFiles.
 */
package space.impact.crashtracer.diagnostics

import java.io.File
import java.io.IOException
import java.io.Writer
import java.nio.file.Files

internal class ArtifactBudget(
    private val directory: File,
    private val limit: Long,
) {
    private fun available(file: File): Long {
        val temporaryName = "${file.name}.partial"
        // If the directory cannot be listed, nothing counts as used.
        val used = directory.listFiles()
            ?.filter {
                // Archives, symlinks, non-files and this write's own .partial file are left out of
                // the tally.
                it.name != temporaryName && !SupportBundle.isArchive(it.name) &&
                    it.isFile && !Files.isSymbolicLink(it.toPath())
            }
            ?.sumOf { it.length() }
            ?: 0L
        // An existing target is added back because it is already counted in used; for example, a
        // limit of 100 and 90 used, including a 30-byte target, gives 40.
        val remaining = limit - used + if (file.isFile) file.length() else 0L
        if (remaining <= 0L) throw IOException("Incident storage quota reached")
        return remaining
    }

    fun json(name: String, value: Any) {
        val file = File(directory, name)
        JsonFiles.write(file, value, available(file))
    }

    fun text(name: String, body: (Writer) -> Unit) {
        val file = File(directory, name)
        JsonFiles.text(file, available(file), body)
    }
}
