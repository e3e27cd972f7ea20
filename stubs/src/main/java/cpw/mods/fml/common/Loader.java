/* Stand-in for Forge Mod Loader 1.7.10: the mod list is filled by whoever plays FML. */
package cpw.mods.fml.common;

import java.util.ArrayList;
import java.util.List;

public class Loader {
    private static final Loader INSTANCE = new Loader();
    private final List<ModContainer> mods = new ArrayList<ModContainer>();

    public static Loader instance() { return INSTANCE; }
    public List<ModContainer> getModList() { return mods; }

    public static boolean isModLoaded(String modId) {
        for (ModContainer mod : INSTANCE.mods) if (mod.getModId().equals(modId)) return true;
        return false;
    }
}
