/* Stand-in for Forge Mod Loader 1.7.10: only named as a mixin target. */
package cpw.mods.fml.common;

public class LoadController {
}
