/* Stand-in for GregTech 5 under GregTech Impact's class names: only what GregTechBridge calls. */
package gregtech.api;

import java.util.HashMap;
import java.util.Map;

public class GregTech_API {
    public static final Map<Integer, String> sSoundList = new HashMap<Integer, String>();
}
