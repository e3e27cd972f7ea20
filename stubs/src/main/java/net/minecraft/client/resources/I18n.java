/* Stand-in for Minecraft 1.7.10 (SRG names as the game has them at run time): only what the mods call. */
package net.minecraft.client.resources;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import net.minecraft.client.Minecraft;

/** Reads assets/<domain>/lang/<language>.lang from the class path, the domain being the key's first part. */
public class I18n {
    private static final Map<String, Properties> loaded = new HashMap<String, Properties>();

    public static synchronized String func_135052_a(String key, Object... arguments) {
        String file = "assets/" + key.substring(0, Math.max(0, key.indexOf('.'))) + "/lang/" + Minecraft.func_71410_x().field_71474_y.field_74363_ab + ".lang";
        Properties lang = loaded.get(file);
        if (lang == null) {
            lang = new Properties();
            try (InputStream input = I18n.class.getClassLoader().getResourceAsStream(file)) {
                if (input != null) lang.load(new InputStreamReader(input, "UTF-8"));
            } catch (Exception ignored) { }
            loaded.put(file, lang);
        }
        String value = lang.getProperty(key);
        return value == null ? key : String.format(value, arguments);
    }
}
