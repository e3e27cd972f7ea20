/* Stand-in for LaunchWrapper (the game's launcher): the mods only test for this type. */
package net.minecraft.launchwrapper;

public interface IClassNameTransformer {
}
