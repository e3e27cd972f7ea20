/*
 * Contract for recording a crash's error and description into a directory.
 */
package space.impact.crashtracer.diagnostics

import java.io.File

interface CrashCollector {

    fun capture(
        directory: File,
        description: String,
        error: Throwable,
        source: String,
    )
}
