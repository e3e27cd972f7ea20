/* Stand-in for Forge Mod Loader 1.7.10. */
package cpw.mods.fml.common;

import java.io.File;

public interface ModContainer {
    String getModId();
    String getName();
    String getVersion();
    File getSource();
}
