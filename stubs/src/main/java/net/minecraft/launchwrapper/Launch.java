/* Stand-in for LaunchWrapper (the game's launcher): its class loader over the JVM's class path and its blackboard. */
package net.minecraft.launchwrapper;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Launch {
    public static LaunchClassLoader classLoader = new LaunchClassLoader(classPath());
    public static Map<String, Object> blackboard = new HashMap<String, Object>();

    private static URL[] classPath() {
        List<URL> urls = new ArrayList<URL>();
        try {
            for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) urls.add(new File(entry).toURI().toURL());
        } catch (Exception e) { throw new IllegalStateException(e); }
        return urls.toArray(new URL[0]);
    }
}
