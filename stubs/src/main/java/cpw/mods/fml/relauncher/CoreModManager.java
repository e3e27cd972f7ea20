/* Stand-in for Forge Mod Loader 1.7.10: the entries of the "coremodList" that FML hands to loading plugins. */
package cpw.mods.fml.relauncher;

import java.io.File;

public class CoreModManager {
    public static class FMLPluginWrapper {
        private final IFMLLoadingPlugin coreModInstance;
        private final File location;

        public FMLPluginWrapper(IFMLLoadingPlugin coreModInstance, File location) {
            this.coreModInstance = coreModInstance;
            this.location = location;
        }
    }
}
