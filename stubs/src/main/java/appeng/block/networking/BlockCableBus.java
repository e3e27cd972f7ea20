/* Stand-in for Applied Energistics 2: only what GregTechBridge calls. */
package appeng.block.networking;

import net.minecraft.block.Block;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.world.World;
import net.minecraftforge.common.util.ForgeDirection;

/** The cable bus itself is not rebuilt: a recolour is accepted and changes nothing. */
public class BlockCableBus extends Block {
    public boolean recolourBlock(World world, int x, int y, int z, ForgeDirection side, int colour, EntityPlayer who) { return true; }
}
