/* Stand-in for Forge Mod Loader 1.7.10: a lifecycle event. */
package cpw.mods.fml.common.event;

public class FMLInitializationEvent {
}
