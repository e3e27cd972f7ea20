/* Stand-in for Forge Mod Loader 1.7.10: the side follows FMLLaunchHandler. */
package cpw.mods.fml.common;

import cpw.mods.fml.relauncher.FMLLaunchHandler;
import cpw.mods.fml.relauncher.Side;

public class FMLCommonHandler {
    private static final FMLCommonHandler INSTANCE = new FMLCommonHandler();

    public static FMLCommonHandler instance() { return INSTANCE; }
    public Side getSide() { return FMLLaunchHandler.side(); }
}
