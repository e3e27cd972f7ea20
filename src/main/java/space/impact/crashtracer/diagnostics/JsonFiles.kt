/*
 * Writes pretty-printed JSON or caller-supplied text to a file by way of a sibling ".partial" file
 * that is capped at a byte limit and then moved over the target. write serialises with the shared
 * Gson instance and hands off to text; any failure deletes the partial file and rethrows the
 * original exception.
 */
package space.impact.crashtracer.diagnostics

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import java.io.File
import java.io.FilterOutputStream
import java.io.IOException
import java.io.OutputStream
import java.io.Writer
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption

object JsonFiles {
    val gson: Gson = GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create()
    fun write(file: File, value: Any, maxBytes: Long = 16 * 1024 * 1024) = text(file, maxBytes) { gson.toJson(value, it) }
    fun text(file: File, maxBytes: Long = 16 * 1024 * 1024, body: (Writer) -> Unit) {
        require(!Files.isSymbolicLink(file.toPath())) { "Refusing symbolic link output" }
        // The temporary file sits in the same directory as the target so the final move stays on
        // one filesystem.
        val temporary = File(file.parentFile, file.name + ".partial")
        require(!Files.isSymbolicLink(temporary.toPath())) { "Refusing symbolic link temporary file" }
        try {
            temporary.outputStream().use { raw ->
                val limited = LimitedOutput(raw, maxBytes)
                limited.writer(Charsets.UTF_8).buffered().use(body)
            }
            // Atomic replace where supported, so readers see the old file or the complete new one;
            // otherwise a plain replacing move.
            try { Files.move(temporary.toPath(), file.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING) }
            catch (_: AtomicMoveNotSupportedException) { Files.move(temporary.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING) }
        } catch (failure: Exception) { try { Files.deleteIfExists(temporary.toPath()) } catch (cleanup: Exception) { failure.addSuppressed(cleanup) }; throw failure }
    }

    private class LimitedOutput(output: OutputStream, private var remaining: Long) : FilterOutputStream(output) {
        override fun write(value: Int) {
            // Post-decrement: with remaining 1 the byte is written and remaining drops to 0, so
            // the next call throws.
            if (remaining-- <= 0L) throw IOException("Report size limit reached")
            out.write(value)
        }

        override fun write(bytes: ByteArray, offset: Int, length: Int) {
            // A chunk is refused whole before any of it is written, e.g. with 10 bytes left a
            // 16-byte flush fails even though 10 bytes would fit.
            if (length > remaining) throw IOException("Report size limit reached")
            out.write(bytes, offset, length)
            remaining -= length
        }
    }
}
