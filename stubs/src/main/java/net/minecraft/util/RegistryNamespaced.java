/* Stand-in for Minecraft 1.7.10 (SRG names as the game has them at run time): only what the mods call. */
package net.minecraft.util;

import java.util.IdentityHashMap;
import java.util.Map;

public class RegistryNamespaced {
    private final Map<Object, String> names = new IdentityHashMap<Object, String>();

    public void func_148756_a(int id, String name, Object value) { names.put(value, name); }
    public String func_148750_c(Object value) { return names.get(value); }
}
