/*
 * Selects the launch side a mixin set loads on; BOTH means either side.
 */
package space.impact.gregtechbridge.mixinplugin

enum class Side {
    BOTH,
    CLIENT,
    SERVER,
}
