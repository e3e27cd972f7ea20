/* Stand-in for GregTech 5 under GregTech Impact's class names: only what GregTechBridge calls. */
package gregtech.api.interfaces.tileentity;

import gregtech.api.interfaces.metatileentity.IMetaTileEntity;

public interface IGregTechTileEntity {
    IMetaTileEntity getMetaTileEntity();
    boolean isDead();
}
