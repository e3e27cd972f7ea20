/*
 * Subclass of CommonProxy that overrides nothing, so it inherits every empty hook.
 */
package space.impact.gregtechbridge.proxy

class ClientProxy : CommonProxy() {
}
