/* Stand-in for GregTech 5 under GregTech Impact's class names: only what GregTechBridge calls. */
package gregtech.api.interfaces.tileentity;

public interface IColoredTileEntity {
    byte getColorization();
    byte setColorization(byte color);
}
