/*
 * Gathers one mixin group's settings. The three lists are appended to in place, while phase, side
 * and applyIf can be set only through their setters. Each setter returns this same builder, so
 * calls can be chained.
 */
package space.impact.gregtechbridge.mixinplugin

import java.util.function.Supplier

/**
 * Collects one mixin group's settings for the Mixins enum, which checks that each is present.
 */
class Builder(val name: String) {
    val mixinClasses = ArrayList<String>()
    val targetedMods = ArrayList<TargetedMod>()
    val excludedMods = ArrayList<TargetedMod>()
    var applyIf: Supplier<Boolean>? = null
        private set
    var phase: Phase? = null
        private set
    var side: Side? = null
        private set

    fun setPhase(value: Phase) = apply { phase = value }
    fun setSide(value: Side) = apply { side = value }
    fun setApplyIf(value: Supplier<Boolean>) = apply { applyIf = value }
    fun addTargetedMod(value: TargetedMod) = apply { targetedMods += value }
    /**
     * The vararg values are appended in the order given, and duplicates are kept.
     */
    fun addMixinClasses(vararg values: String) = apply { mixinClasses += values }
}
