/*
 * Bundle outcome: player summary, optional archive file and failure flag.
 */
package space.impact.crashtracer.diagnostics

import java.io.File

data class BundleStatus(
    val summary: PlayerSummary,
    val archive: File? = null,
    val failed: Boolean = false,
)
