/*
 * Loads the tracer's settings from config.json in a given root directory, falling back to built-in
 * defaults whenever the file is absent, oversized, unparsable or of a different schema version. On
 * first run the defaults are written out so there is a file to edit. Every returned config has
 * passed through bounded(), which clamps the numeric limits into fixed ranges.
 */
package space.impact.crashtracer.diagnostics

import com.google.gson.Gson
import java.io.File
import java.io.FileInputStream
import java.io.InputStreamReader

/**
 * Constructor defaults double as the fallback configuration; values read from JSON are taken as
 * given until bounded() clamps them.
 */
data class TracerConfig(
        val schemaVersion: Int = 1,
        val enabled: Boolean = true,
        val maxIncidentsPerSession: Int = 32,
        val maxExceptionNodes: Int = 64,
        val maxFramesPerException: Int = 256,
        val eventCapacity: Int = 512,
        val maxEventsOnDisk: Int = 10_000,
        val maxReportBytes: Long = 16L * 1024L * 1024L,
        val maxReports: Int = 128,
        val maxSessions: Int = 16,
        val cleanup: Boolean = true,
        val threadDump: Boolean = true,
        val logCapture: Boolean = true,
        val maxThreads: Int = 128,
        val watchdog: Boolean = true,
        val hangThresholdSeconds: Int = 60,
        val watchdogCooldownSeconds: Int = 300,
        val experimentalTransformers: Boolean = false,
        val bytecodeExport: Boolean = false,
        val maxBytecodeFiles: Int = 64,
        val maxBytecodeBytes: Int = 4 * 1024 * 1024,
        val analyzeOnStartup: Boolean = true,
        val maxPendingReports: Int = 32,
) {
    /**
     * Returns a copy with each limit clamped into its allowed range, leaving the flags untouched.
     * For example, maxReportBytes of 512 KiB becomes 1 MiB (1 shl 20), and hangThresholdSeconds of
     * 5 becomes 10.
     */
    fun bounded(): TracerConfig =
            copy(
                    maxIncidentsPerSession = maxIncidentsPerSession.coerceIn(1, 256),
                    maxExceptionNodes = maxExceptionNodes.coerceIn(1, 128),
                    maxFramesPerException = maxFramesPerException.coerceIn(1, 512),
                    eventCapacity = eventCapacity.coerceIn(16, 8_192),
                    maxEventsOnDisk = maxEventsOnDisk.coerceIn(0, 100_000),
                    maxReportBytes = maxReportBytes.coerceIn(1L shl 20, 64L shl 20),
                    maxReports = maxReports.coerceIn(1, 4_096),
                    maxSessions = maxSessions.coerceIn(1, 256),
                    maxThreads = maxThreads.coerceIn(1, 512),
                    hangThresholdSeconds = hangThresholdSeconds.coerceIn(10, 3_600),
                    watchdogCooldownSeconds = watchdogCooldownSeconds.coerceIn(30, 86_400),
                    maxBytecodeFiles = maxBytecodeFiles.coerceIn(0, 256),
                    maxBytecodeBytes = maxBytecodeBytes.coerceIn(1_024, 16 * 1024 * 1024),
                    maxPendingReports = maxPendingReports.coerceIn(1, 128),
            )

    companion object {
        fun load(root: File): TracerConfig {
            val file = File(root, "config.json")
            val loaded =
                    try {
                        // A missing file or one over 64 KiB yields defaults without any stderr
                        // message, unlike the parse-failure path.
                        if (!file.isFile || file.length() > 64L * 1024L)
                                TracerConfig()
                        else
                                InputStreamReader(FileInputStream(file), Charsets.UTF_8).use { reader
                                    ->
                                    Gson().fromJson(reader, TracerConfig::class.java)
                                            ?.takeIf { it.schemaVersion == 1 }
                                            ?: throw IllegalArgumentException("Unsupported configuration")
                                }
                    } catch (error: Exception) {
                        // Only the exception's simple class name is reported, not its message.
                        System.err.println(
                                "Crash Tracer: invalid config.json; using defaults (${error.javaClass.simpleName})."
                        )
                        TracerConfig()
                    }
            // Write the defaults out only when no config file exists yet.
            if (!file.exists()) {
                // Only reached when the file was absent, so the value written is the plain
                // defaults.
                JsonFiles.write(file, loaded, 64L * 1024L)
            }
            // Clamping happens after the write, so the file on disk keeps values as given and is
            // clamped again on every load.
            return loaded.bounded()
        }
    }
}
