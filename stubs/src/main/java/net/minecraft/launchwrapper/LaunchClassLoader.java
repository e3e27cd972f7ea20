/*
 * Stand-in for LaunchWrapper's class loader: it reads classes from its own URLs only (no parent but
 * the JVM's bootstrap classes, and the excluded prefixes) and runs every registered transformer over
 * their bytes.
 */
package net.minecraft.launchwrapper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class LaunchClassLoader extends URLClassLoader {
    private List<IClassTransformer> transformers = new ArrayList<IClassTransformer>();
    private final Set<String> classLoaderExceptions = new HashSet<String>();

    public LaunchClassLoader(URL[] sources) { super(sources, null); }

    public void registerTransformer(String transformerClassName) {
        try {
            transformers.add((IClassTransformer) Class.forName(transformerClassName).newInstance());
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    /** Classes under this prefix come from the loader that loaded LaunchWrapper, untransformed. */
    public void addClassLoaderExclusion(String prefix) { classLoaderExceptions.add(prefix); }

    public List<IClassTransformer> getTransformers() { return Collections.unmodifiableList(transformers); }

    @Override
    protected Class<?> findClass(String name) throws ClassNotFoundException {
        for (String prefix : classLoaderExceptions) if (name.startsWith(prefix)) return LaunchClassLoader.class.getClassLoader().loadClass(name);
        InputStream input = getResourceAsStream(name.replace('.', '/') + ".class");
        if (input == null) throw new ClassNotFoundException(name);
        byte[] bytes;
        try {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int count; (count = input.read(buffer)) > 0; ) output.write(buffer, 0, count);
            input.close();
            bytes = output.toByteArray();
        } catch (Exception e) { throw new ClassNotFoundException(name, e); }
        for (IClassTransformer transformer : transformers) bytes = transformer.transform(name, name, bytes);
        return defineClass(name, bytes, 0, bytes.length);
    }
}
