/*
 * Marks whether a mixin set is applied in the early or late phase.
 */
package space.impact.gregtechbridge.mixinplugin

enum class Phase {
    EARLY,
    LATE,
}
