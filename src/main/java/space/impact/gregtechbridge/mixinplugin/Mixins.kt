/*
 * Declares each mixin set with its targeted mods, mixin classes, phase, side and an extra runtime
 * condition. Each constant copies its Builder's settings when the enum initialises and throws if a
 * required setting is missing. shouldLoad combines side, condition, required mods and excluded
 * mods to decide whether a set is applied.
 */
package space.impact.gregtechbridge.mixinplugin

import cpw.mods.fml.relauncher.FMLLaunchHandler
import space.impact.gregtechbridge.asm.Ae2ImpactTransformer
import java.util.function.Supplier

enum class Mixins(builder: Builder) {
    AE2_GREGTECH_COLOR(Builder("AE2 GregTech Impact color removal")
        .setPhase(Phase.LATE)
        .addTargetedMod(TargetedMod.APPLIED_ENERGISTICS)
        .addTargetedMod(TargetedMod.GREGTECH)
        .addMixinClasses(
            "ae2.GregTechIntegrationMixin",
        )
        .setApplyIf { Ae2ImpactTransformer.isImpactPresent() }
        .setSide(Side.BOTH)
    ),

    NEE_GREGTECH_CLASSES(Builder("NotEnoughEnergistics GregTech Impact classes")
        .setPhase(Phase.LATE)
        .addTargetedMod(TargetedMod.NOT_ENOUGH_ENERGISTICS)
        .addTargetedMod(TargetedMod.GREGTECH)
        .addMixinClasses(
            "nee.GregTechRecipeProcessorMixin",
            "nee.ItemUtilsMixin",
        )
        .setApplyIf { Ae2ImpactTransformer.isImpactPresent() }
        .setSide(Side.BOTH)
    ),

    /**
     * Marked CLIENT, so on a dedicated server shouldLoad returns false whatever mods are present.
     */
    NEI_GREGTECH_TOOL_SOUNDS(Builder("NEI GregTech Impact tool sounds")
        .setPhase(Phase.LATE)
        .addTargetedMod(TargetedMod.NOT_ENOUGH_ITEMS)
        .addTargetedMod(TargetedMod.GREGTECH)
        .addMixinClasses(
            "nei.MetaGeneratedToolMixin",
        )
        .setApplyIf { true }
        .setSide(Side.CLIENT)
    ),

    DURADISPLAY_GREGTECH_ITEMS(Builder("DuraDisplay GregTech Impact items")
        .setPhase(Phase.LATE)
        .addTargetedMod(TargetedMod.DURADISPLAY)
        .addTargetedMod(TargetedMod.GREGTECH)
        .addMixinClasses(
            "duradisplay.OverlayDurabilityLikeMixin",
            "duradisplay.ModSelfDrawnBarMixin",
        )
        .setApplyIf { true }
        .setSide(Side.CLIENT)
    );

    /**
     * Readable from outside, but assigned only from the builder during construction.
     */
    var mixinClasses: List<String> = ArrayList()
        private set
    private var targetedMods: List<TargetedMod> = ArrayList()
    private var excludedMods: List<TargetedMod> = ArrayList()
    private var applyIf: Supplier<Boolean>? = null
    var phase: Phase? = null
        private set
    private var side: Side? = null

    /**
     * Each check throws a RuntimeException naming the constant, which aborts initialisation of the
     * whole enum and not just that entry.
     */
    init {
        mixinClasses = builder.mixinClasses
        targetedMods = builder.targetedMods
        excludedMods = builder.excludedMods
        applyIf = builder.applyIf
        phase = builder.phase
        side = builder.side

        if (mixinClasses.isEmpty()) {
            throw RuntimeException("No mixin class specified for Mixin : $name")
        }

        if (targetedMods.isEmpty()) {
            throw RuntimeException("No targeted mods specified for Mixin : $name")
        }

        if (applyIf == null) {
            throw RuntimeException("No ApplyIf function specified for Mixin : $name")
        }

        if (phase == null) {
            throw RuntimeException("No Phase specified for Mixin : $name")
        }

        if (side == null) {
            throw RuntimeException("No Side function specified for Mixin : $name")
        }
    }

    /**
     * BOTH loads on any side; CLIENT or SERVER must match the side that FMLLaunchHandler reports
     * for this launch.
     */
    private fun shouldLoadSide(): Boolean {
        return (side == Side.BOTH)
            || (side == Side.SERVER && FMLLaunchHandler.side().isServer)
            || (side == Side.CLIENT && FMLLaunchHandler.side().isClient)
    }

    /**
     * An empty target list yields false, and VANILLA is always skipped. A check is skipped when
     * its loaded set is empty, and a target with a null coreModClass or modId is not checked
     * against that set. For example, loadedMods {appliedenergistics2} fails AE2_GREGTECH_COLOR
     * because gregtech is absent.
     */
    private fun allModsLoaded(targetedMods: List<TargetedMod>, loadedCoreMods: Set<String>, loadedMods: Set<String>): Boolean {
        if (targetedMods.isEmpty()) return false

        for (target in targetedMods) {
            if (target == TargetedMod.VANILLA) continue

            if (loadedCoreMods.isNotEmpty()) {
                if (target.coreModClass != null && !loadedCoreMods.contains(target.coreModClass)) {
                    return false
                }
            }

            if (loadedMods.isNotEmpty()) {
                if (target.modId != null && !loadedMods.contains(target.modId)) {
                    return false
                }
            }
        }
        return true
    }

    /**
     * Mirrors allModsLoaded: an empty list yields true, and any listed mod found in a non-empty
     * set returns false.
     */
    private fun noModsLoaded(targetedMods: List<TargetedMod>, loadedCoreMods: Set<String>, loadedMods: Set<String>): Boolean {
        if (targetedMods.isEmpty()) return true

        for (target in targetedMods) {
            if (target == TargetedMod.VANILLA) continue

            if (loadedCoreMods.isNotEmpty()) {
                if (target.coreModClass != null && loadedCoreMods.contains(target.coreModClass)) {
                    return false
                }
            }

            if (loadedMods.isNotEmpty()) {
                if (target.modId != null && loadedMods.contains(target.modId)) {
                    return false
                }
            }
        }
        return true
    }

    /**
     * Conditions run left to right and stop at the first false, so applyIf is evaluated only on a
     * matching side. Its null case cannot occur once init has passed.
     */
    fun shouldLoad(loadedCoreMods: Set<String>, loadedMods: Set<String>): Boolean {
        return shouldLoadSide()
            && applyIf?.get() == true
            && allModsLoaded(targetedMods, loadedCoreMods, loadedMods)
            && noModsLoaded(excludedMods, loadedCoreMods, loadedMods)
    }
}
