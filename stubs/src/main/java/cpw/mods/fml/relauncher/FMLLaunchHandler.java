/* Stand-in for Forge Mod Loader 1.7.10: the physical side, set by whoever plays the launcher (client by default). */
package cpw.mods.fml.relauncher;

public class FMLLaunchHandler {
    private static Side side = Side.CLIENT;

    public static Side side() { return side; }
    public static void setSide(Side value) { side = value; }
}
