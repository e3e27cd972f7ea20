/* Stand-in for LaunchWrapper (the game's launcher), only what the mods call. */
package net.minecraft.launchwrapper;

public interface IClassTransformer {
    byte[] transform(String name, String transformedName, byte[] basicClass);
}
