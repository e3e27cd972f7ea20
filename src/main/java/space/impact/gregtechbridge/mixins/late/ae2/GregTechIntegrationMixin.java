/*
 * Replaces two methods of the appeng GT integration module outright, so that machine hashing and
 * color removal are done by Ae2GregTechCompat instead of the module's own code.
 */
package space.impact.gregtechbridge.mixins.late.ae2;

import appeng.integration.modules.GT;

import gregtech.api.interfaces.tileentity.IGregTechTileEntity;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.tileentity.TileEntity;
import net.minecraftforge.common.util.ForgeDirection;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Overwrite;

import space.impact.gregtechbridge.compat.Ae2GregTechCompat;

@Mixin(value = GT.class, remap = false)
public abstract class GregTechIntegrationMixin {

    @Overwrite
    public int getGTMachineHash(TileEntity tile) {
        // The tile must implement IGregTechTileEntity, otherwise the cast throws
        // ClassCastException before the helper is reached.
        return Ae2GregTechCompat.machineHash((IGregTechTileEntity) tile);
    }

    @Overwrite
    public boolean removeColor(EntityPlayer player, int x, int y, int z, ForgeDirection side) {
        return Ae2GregTechCompat.removeColor(player, x, y, z, side);
    }
}
