/*
 * Stateless helpers that adapt AE2 and Forge values to GregTech APIs, so any of them may be called
 * in any order. They turn ForgeDirection and double coordinates into the byte and int forms that
 * GregTech takes. They also report whether a GregTech tile still owns a live metatile, pick the
 * overload sound and strip colour from a block.
 */
package space.impact.gregtechbridge.compat

import appeng.api.implementations.tiles.IColorableTile
import appeng.api.util.AEColor
import appeng.block.networking.BlockCableBus
import gregtech.api.GregTech_API
import gregtech.api.interfaces.tileentity.IColoredTileEntity
import gregtech.api.interfaces.tileentity.IEnergyConnected
import gregtech.api.interfaces.tileentity.IGregTechTileEntity
import gregtech.api.util.GT_Utility
import kotlin.math.floor
import net.minecraft.entity.player.EntityPlayer
import net.minecraft.init.Blocks
import net.minecraft.world.World
import net.minecraftforge.common.util.ForgeDirection

object Ae2GregTechCompat {
    @JvmStatic
    fun injectEnergyUnits(tile: IEnergyConnected, side: ForgeDirection, voltage: Long, amperage: Long): Long {
        // GregTech takes the side as a byte, so the ForgeDirection ordinal is passed (SOUTH,
        // ordinal 3, becomes side 3), and GregTech's result is returned unchanged.
        return tile.injectEnergyUnits(side.ordinal.toByte(), voltage, amperage)
    }

    @JvmStatic
    fun sendSoundToPlayers(
        world: World,
        sound: String,
        strength: Float,
        pitch: Float,
        x: Double,
        y: Double,
        z: Double,
    ): Boolean {
        // Coordinates are floored to their block, so x = -0.5 becomes -1.
        return GT_Utility.sendSoundToPlayers(world, sound, strength, pitch, floor(x).toInt(), floor(y).toInt(), floor(z).toInt())
    }

    /**
     * Returns 1 when the tile is dead, has no metatile, or its metatile's base is a different
     * object (compared by reference). It returns 2 only when all three checks pass.
     */
    @JvmStatic
    fun machineHash(tile: IGregTechTileEntity): Int {
        val meta = tile.metaTileEntity
        return if (tile.isDead || meta == null || meta.baseMetaTileEntity !== tile) {
            1
        } else {
            2
        }
    }

    /**
     * Uses entry 209 of GregTech's sound list when it is a String; a null or non-String value
     * falls back to the fixed name.
     */
    @JvmStatic
    fun overloadSound(): String {
        return GregTech_API.sSoundList.get(209) as? String ?: "ic2:machines.MachineOverload"
    }

    /**
     * Tries three paths in order and stops at the first that applies: the vanilla swap, the cable
     * bus recolouring to Transparent, then the tile entity. It returns false when nothing matches.
     */
    @JvmStatic
    fun removeColor(player: EntityPlayer, x: Int, y: Int, z: Int, side: ForgeDirection): Boolean {
        val world = player.func_130014_f_()
        val block = world.func_147439_a(x, y, z)
        // Stained glass, stained glass pane and stained hardened clay revert to their plain variants
        val uncolored = when (block) {
            Blocks.field_150399_cn -> Blocks.field_150359_w
            Blocks.field_150397_co -> Blocks.field_150410_aZ
            Blocks.field_150406_ce -> Blocks.field_150405_ch
            else -> null
        }
        if (uncolored != null) {
            return world.func_147465_d(x, y, z, uncolored, 0, 3)
        }
        if (block is BlockCableBus) {
            return block.recolourBlock(world, x, y, z, side, AEColor.Transparent.ordinal, player)
        }
        val tile = world.func_147438_o(x, y, z)
        return when {
            tile is IColorableTile -> tile.recolourBlock(side, AEColor.Transparent, player)
            tile is IColoredTileEntity -> {
                // Any value of 0 or more counts as a colour, which is reset to -1 with true
                // returned; a negative value is left as it is and false is returned.
                if (tile.colorization >= 0) {
                    tile.setColorization((-1).toByte())
                    true
                } else {
                    false
                }
            }
            else -> false
        }
    }
}
