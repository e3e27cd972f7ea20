/* Stand-in for GregTech 5 under GregTech Impact's class names: only what GregTechBridge calls. */
package gregtech;

import gregtech.common.GT_Proxy;

public class GT_Mod {
    public static GT_Proxy gregtechproxy = new GT_Proxy();
}
