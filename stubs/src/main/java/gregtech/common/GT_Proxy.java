/* Stand-in for GregTech 5 under GregTech Impact's class names: only what GregTechBridge calls. */
package gregtech.common;

public class GT_Proxy {
    public boolean mRenderItemDurabilityBar = true;
    public boolean mRenderItemChargeBar = true;
}
