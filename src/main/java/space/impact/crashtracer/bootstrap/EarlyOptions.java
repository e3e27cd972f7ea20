/*
 * The tracer's limits as the coremod phase sees them, before Kotlin and Gson can load. load reads the
 * same crash-tracer/config.json that TracerConfig reads, with the same keys and defaults, and writes
 * nothing; TracerRuntime.initialize later overwrites these fields with the clamped config.
 */
package space.impact.crashtracer.bootstrap;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class EarlyOptions {
    public boolean enabled = true;
    public int eventCapacity = 512;
    public int maxEventsOnDisk = 10000;
    public int maxReportBytes = 16 * 1024 * 1024;
    public int maxExceptionNodes = 64;
    public int maxFramesPerException = 256;
    public int maxIncidentsPerSession = 32;
    public boolean bytecodeExport;
    public boolean experimentalTransformers;

    /**
     * A missing file, one over 64 KiB, one that is not a JSON object or a schemaVersion other than 1
     * gives the defaults. A key that is absent keeps its default, and a number out of range is
     * clamped to the bounds that TracerConfig.bounded() applies.
     */
    public static EarlyOptions load(File file) {
        EarlyOptions options = new EarlyOptions();
        try {
            if (!file.isFile() || file.length() > 64 * 1024) return options;
            String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim();
            if (!text.startsWith("{") || !text.endsWith("}")) return options;
            Map<String, String> values = new HashMap<String, String>();
            Matcher matcher = Pattern.compile("\"(\\w+)\"\\s*:\\s*(true|false|-?\\d+)").matcher(text);
            while (matcher.find()) values.put(matcher.group(1), matcher.group(2));
            if (values.containsKey("schemaVersion") && !"1".equals(values.get("schemaVersion"))) return options;
            EarlyOptions loaded = new EarlyOptions();
            loaded.enabled = flag(values, "enabled", loaded.enabled);
            loaded.eventCapacity = number(values, "eventCapacity", loaded.eventCapacity, 16, 8192);
            loaded.maxEventsOnDisk = number(values, "maxEventsOnDisk", loaded.maxEventsOnDisk, 0, 100000);
            loaded.maxReportBytes = number(values, "maxReportBytes", loaded.maxReportBytes, 1 << 20, 64 << 20);
            loaded.maxExceptionNodes = number(values, "maxExceptionNodes", loaded.maxExceptionNodes, 1, 128);
            loaded.maxFramesPerException = number(values, "maxFramesPerException", loaded.maxFramesPerException, 1, 512);
            loaded.maxIncidentsPerSession = number(values, "maxIncidentsPerSession", loaded.maxIncidentsPerSession, 1, 256);
            loaded.bytecodeExport = flag(values, "bytecodeExport", loaded.bytecodeExport);
            loaded.experimentalTransformers = flag(values, "experimentalTransformers", loaded.experimentalTransformers);
            return loaded;
        } catch (Exception unreadable) {
            return options;
        }
    }

    private static boolean flag(Map<String, String> values, String key, boolean fallback) {
        String value = values.get(key);
        if (value == null) return fallback;
        if (!"true".equals(value) && !"false".equals(value)) throw new IllegalArgumentException(key);
        return Boolean.parseBoolean(value);
    }

    private static int number(Map<String, String> values, String key, int fallback, int min, int max) {
        String value = values.get(key);
        return value == null ? fallback : Math.max(min, Math.min(max, Integer.parseInt(value)));
    }
}
