/* Stand-in for GregTech 5 under GregTech Impact's class names: only what GregTechBridge calls. */
package gregtech.api.interfaces.metatileentity;

import gregtech.api.interfaces.tileentity.IGregTechTileEntity;

public interface IMetaTileEntity {
    IGregTechTileEntity getBaseMetaTileEntity();
}
