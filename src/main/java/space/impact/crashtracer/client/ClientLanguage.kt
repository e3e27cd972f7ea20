/*
 * Reads the client's language code, falling back to en_US when the lookup yields null.
 */
package space.impact.crashtracer.client

import net.minecraft.client.Minecraft

object ClientLanguage {
    fun current(): String = Minecraft.func_71410_x().field_71474_y?.field_74363_ab ?: "en_US"
}
