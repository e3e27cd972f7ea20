/* Stand-in for GregTech 5 under GregTech Impact's class names: only what GregTechBridge calls. */
package gregtech.api.interfaces.tileentity;

public interface IEnergyConnected {
    long injectEnergyUnits(byte side, long voltage, long amperage);
}
