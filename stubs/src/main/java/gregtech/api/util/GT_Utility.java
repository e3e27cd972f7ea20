/* Stand-in for GregTech 5 under GregTech Impact's class names: only what GregTechBridge calls. */
package gregtech.api.util;

import net.minecraft.world.World;

/** Sound is not played here: each call reports whether there was a sound to play. */
public class GT_Utility {
    public static boolean doSoundAtClient(String sound, int time, float volume) { return sound != null; }

    public static boolean sendSoundToPlayers(World world, String sound, float strength, float pitch, int x, int y, int z) { return sound != null; }
}
