/*
 * Compile-time string constants giving the mod id, display name, version, package group and
 * adapter class name.
 */
package space.impact.gregtechbridge

internal object BuildConfig {
    const val MODID = "gregtechbridge"
    const val MODNAME = "GregTechBridge"
    const val VERSION = "1.0.3"
    const val GROUPNAME = "space.impact.gregtechbridge"
    const val MODADAPTER = "net.shadowfacts.forgelin.KotlinAdapter"
}
