/*
 * Wraps each LaunchWrapper class transformer in a tracing adapter by replacing LaunchClassLoader's
 * private transformer list through reflection. Each traced call clones the input, runs the wrapped
 * transformer, and on an exception logs an event, captures an incident and rethrows. When the
 * output differs from the input, it logs SHA-256 hashes of both, scans for Mixin merge annotations
 * and can export the new class file into the session directory. A thread-local flag and a package
 * check send nested calls and Crash Tracer's own classes straight to the delegate. The
 * legacy-transformer methods let Mixin's service call through the same wrapper.
 */
package space.impact.crashtracer.bootstrap;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.launchwrapper.IClassNameTransformer;
import net.minecraft.launchwrapper.IClassTransformer;
import net.minecraft.launchwrapper.Launch;
import net.minecraft.launchwrapper.LaunchClassLoader;

import org.spongepowered.asm.service.ILegacyClassTransformer;
import org.spongepowered.asm.service.ITransformer;

public final class TransformerTrace implements IClassTransformer, ILegacyClassTransformer {
    private final IClassTransformer delegate;
    private static final ThreadLocal<Boolean> inside = new ThreadLocal<Boolean>();
    private static int exports;
    private static int maxExports = 64;
    private static int maxBytes = 4 * 1024 * 1024;

    private TransformerTrace(IClassTransformer delegate) { this.delegate = delegate; }

    /**
     * Limits are set before the list is swapped. On failure an UNAVAILABLE event is logged, and
     * the loader keeps its original list if the swap never happened.
     */
    public static void install(int exportLimit, int byteLimit) {
        try {
            maxExports = exportLimit;
            maxBytes = byteLimit;
            Field field = LaunchClassLoader.class.getDeclaredField("transformers");
            field.setAccessible(true);
            List<IClassTransformer> original = (List<IClassTransformer>) field.get(Launch.classLoader);
            List<IClassTransformer> traced = new ArrayList<IClassTransformer>();
            // The new list keeps the original order, so transformers still run in the same
            // sequence.
            for (IClassTransformer transformer : original) traced.add(adapt(transformer));
            field.set(Launch.classLoader, traced);
            TracerBootstrap.event("ADAPTER", "transformers", Integer.toString(traced.size()), "ENABLED");
        } catch (Throwable error) {
            TracerBootstrap.event("ADAPTER", "transformers", error.getClass().getName(), "UNAVAILABLE");
        }
    }
    static IClassTransformer adapt(IClassTransformer transformer) {
        // Name transformers and Mixin's own transformers are never wrapped, nor are classes
        // bearing an annotation named javax.annotation.Resource, matched by name.
        if (transformer instanceof IClassNameTransformer || transformer instanceof ITransformer) return transformer;
        for (Annotation annotation : transformer.getClass().getAnnotations())
            if ("javax.annotation.Resource".equals(annotation.annotationType().getName())) return transformer;
        if (usesTransformerRegistry(transformer.getClass())) {
            // These dispatch through LaunchClassLoader.getTransformers() and are left unwrapped.
            TracerBootstrap.event("ADAPTER", transformer.getClass().getName(), "Transformer registry dispatcher; identity retained", "SKIPPED");
            return transformer;
        }
        return new TransformerTrace(transformer);
    }
    /**
     * Walks the class and its superclasses up to Object and scans each class file for a call to
     * LaunchClassLoader.getTransformers. A class file that cannot be found or parsed counts as a
     * match, which leaves the transformer unwrapped.
     */
    private static boolean usesTransformerRegistry(Class<?> type) {
        for (Class<?> current = type; current != null && current != Object.class; current = current.getSuperclass()) {
            String resource = "/" + current.getName().replace('.', '/') + ".class";
            try {
                java.io.InputStream input = current.getResourceAsStream(resource);
                if (input == null) return true;
                try {
                    org.spongepowered.asm.lib.tree.ClassNode node = new org.spongepowered.asm.lib.tree.ClassNode();
                    new org.spongepowered.asm.lib.ClassReader(input).accept(node, org.spongepowered.asm.lib.ClassReader.SKIP_FRAMES | org.spongepowered.asm.lib.ClassReader.SKIP_DEBUG);
                    for (org.spongepowered.asm.lib.tree.MethodNode method : node.methods) {
                        for (org.spongepowered.asm.lib.tree.AbstractInsnNode instruction : method.instructions.toArray()) {
                            if (instruction instanceof org.spongepowered.asm.lib.tree.MethodInsnNode) {
                                org.spongepowered.asm.lib.tree.MethodInsnNode call = (org.spongepowered.asm.lib.tree.MethodInsnNode) instruction;
                                if ("net/minecraft/launchwrapper/LaunchClassLoader".equals(call.owner) && "getTransformers".equals(call.name)) return true;
                            }
                        }
                    }
                } finally { input.close(); }
            } catch (Exception | LinkageError unavailable) { return true; }
        }
        return false;
    }

    public String getName() { return delegate.getClass().getName(); }
    public boolean isDelegationExcluded() { return false; }
    /**
     * Calls the wrapped transformer directly, without the tracing that transform adds.
     */
    public byte[] transformClassBytes(String name, String transformedName, byte[] bytes) { return delegate.transform(name, transformedName, bytes); }

    @Override
    public byte[] transform(String name, String transformedName, byte[] bytes) {
        // Tracing is skipped for nested calls on the same thread and for Crash Tracer's own
        // classes, which go straight to the delegate below.
        if (!Boolean.TRUE.equals(inside.get()) && (transformedName == null || !transformedName.startsWith("space.impact.crashtracer."))) {
            inside.set(true);
            byte[] input = bytes;
            // Null input counts as comparable. Otherwise input is compared only when it can be
            // cloned within maxBytes; a delegate that edits the array in place would make a
            // comparison against the original reference look unchanged.
            boolean valid = bytes == null;
            try {
                try { if (bytes != null && bytes.length <= maxBytes) { input = bytes.clone(); valid = true; } } catch (Throwable ignored) { }
                byte[] output;
                try { output = delegate.transform(name, transformedName, bytes); }
                catch (RuntimeException | Error error) {
                    TracerBootstrap.event("TRANSFORM", transformedName, delegate.getClass().getName(), "FAILED:" + error.getClass().getName());
                    try { TracerBootstrap.capture("Transformer " + delegate.getClass().getName() + " failed on " + transformedName, error, "asm-transformer"); } catch (Throwable ignoredCapture) { }
                    // The original error is rethrown so class loading fails just as it would
                    // without the wrapper.
                    throw error;
                }
                try {
                    if (valid && !java.util.Arrays.equals(input, output)) {
                        TracerBootstrap.event("TRANSFORM", transformedName, delegate.getClass().getName(), "CHANGED:" + hash(input) + "->" + hash(output));
                        inspect(transformedName, output);
                        if (TracerBootstrap.getOptions().bytecodeExport) export(transformedName, output);
                    }
                } catch (Throwable ignored) { }
                return output;
            } finally { inside.remove(); }
        }
        return delegate.transform(name, transformedName, bytes);
    }
    public String describe() {
        String source = "unknown";
        try { source = String.valueOf(delegate.getClass().getProtectionDomain().getCodeSource().getLocation()); } catch (Throwable ignored) { }
        return delegate.getClass().getName() + " @ " + source;
    }
    /**
     * Returns 64 lowercase hex characters, or "null" for a null array.
     */
    private static String hash(byte[] bytes) throws Exception {
        if (bytes == null) return "null";
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(bytes);
        StringBuilder value = new StringBuilder();
        for (byte item : digest) value.append(String.format("%02x", item & 255));
        return value.toString();
    }
    private static void inspect(String transformedName, byte[] bytes) {
        if (bytes == null) return;
        org.spongepowered.asm.lib.tree.ClassNode node = new org.spongepowered.asm.lib.tree.ClassNode();
        // Code is skipped; only method declarations and their annotations are read.
        new org.spongepowered.asm.lib.ClassReader(bytes).accept(node, org.spongepowered.asm.lib.ClassReader.SKIP_CODE | org.spongepowered.asm.lib.ClassReader.SKIP_DEBUG | org.spongepowered.asm.lib.ClassReader.SKIP_FRAMES);
        for (org.spongepowered.asm.lib.tree.MethodNode method : node.methods) {
            List<org.spongepowered.asm.lib.tree.AnnotationNode> annotations = new ArrayList<org.spongepowered.asm.lib.tree.AnnotationNode>();
            if (method.visibleAnnotations != null) annotations.addAll(method.visibleAnnotations);
            if (method.invisibleAnnotations != null) annotations.addAll(method.invisibleAnnotations);
            for (org.spongepowered.asm.lib.tree.AnnotationNode annotation : annotations) {
                if ("Lorg/spongepowered/asm/mixin/transformer/meta/MixinMerged;".equals(annotation.desc) && annotation.values != null) {
                    // Annotation values alternate name and value, so [mixin, a.B, priority, 1000]
                    // logs one event naming a.B.
                    for (int index = 0; index + 1 < annotation.values.size(); index += 2) {
                        if ("mixin".equals(annotation.values.get(index))) TracerBootstrap.event("MIXIN", transformedName, String.valueOf(annotation.values.get(index + 1)), "MERGED_METHOD:" + method.name);
                    }
                }
            }
        }
    }
    /**
     * Synchronized so that exports is counted correctly; once maxExports files are written,
     * further calls return at once.
     */
    private static synchronized void export(String name, byte[] bytes) throws Exception {
        if (bytes == null || bytes.length > maxBytes || exports >= maxExports) return;
        File root = TracerBootstrap.getSessionDirectory(); if (root == null) return;
        File directory = new File(root, "bytecode"); if (!directory.mkdirs() && !directory.isDirectory()) return;
        // Characters outside letters, digits, underscore, dot and dash become underscores, so
        // net.minecraft.A$B becomes net.minecraft.A_B; names are cut to 160 characters.
        String safe = String.valueOf(name).replaceAll("[^a-zA-Z0-9_.-]", "_"); if (safe.length() > 160) safe = safe.substring(0, 160);
        // The increasing prefix keeps file names unique and shows export order.
        FileOutputStream output = new FileOutputStream(new File(directory, ++exports + "-" + safe + ".class"));
        try { output.write(bytes); } finally { output.close(); }
    }
}
