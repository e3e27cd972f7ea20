/*
 * Contract for an optional integration, checked for availability before being initialized.
 */
package space.impact.crashtracer.diagnostics

interface CrashIntegration {

    fun isAvailable(): Boolean

    fun initialize()
}
