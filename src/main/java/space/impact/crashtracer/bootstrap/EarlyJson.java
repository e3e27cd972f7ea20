/*
 * The JSON that TracerBootstrap writes before Kotlin and Gson can load: string literals, and the
 * exception graph in the shape PendingAnalysis reads back as ExceptionSnapshot, built by the rules of
 * diagnostics/ExceptionCollector.
 */
package space.impact.crashtracer.bootstrap;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class EarlyJson {
    private EarlyJson() { }

    /**
     * Quote, backslash and control characters are escaped; null gives an empty string literal.
     */
    public static String quote(String value) {
        if (value == null) return "\"\"";
        StringBuilder out = new StringBuilder(value.length() + 2).append('"');
        for (int index = 0; index < value.length(); index++) {
            char character = value.charAt(index);
            if (character == '"' || character == '\\') out.append('\\').append(character);
            else if (character < 0x20) out.append(String.format("\\u%04x", (int) character));
            else out.append(character);
        }
        return out.append('"').toString();
    }

    /**
     * Breadth-first over causes and suppressed exceptions by identity, so a node's id is its list
     * position. Nodes, frames (2048 characters each) and messages (4096 characters) are capped, and
     * any cut sets truncated. rootCause is null when the cause chain loops or was cut.
     */
    public static String graph(Throwable error, EarlyOptions options) {
        int maxNodes = options.maxExceptionNodes;
        int maxFrames = options.maxFramesPerException;
        List<Throwable> queue = new ArrayList<Throwable>();
        Map<Throwable, Integer> ids = new IdentityHashMap<Throwable, Integer>();
        List<Integer> causes = new ArrayList<Integer>();
        boolean truncated = false;
        register(error, queue, ids, maxNodes);
        StringBuilder nodes = new StringBuilder();
        for (int cursor = 0; cursor < queue.size(); cursor++) {
            Throwable current = queue.get(cursor);
            Integer cause = register(current.getCause(), queue, ids, maxNodes);
            if (current.getCause() != null && cause == null) truncated = true;
            Throwable[] suppressed = current.getSuppressed();
            if (suppressed.length > maxNodes) truncated = true;
            StringBuilder suppressedIds = new StringBuilder();
            for (int index = 0; index < Math.min(suppressed.length, maxNodes); index++) {
                Integer id = register(suppressed[index], queue, ids, maxNodes);
                if (id == null) truncated = true;
                else suppressedIds.append(suppressedIds.length() == 0 ? "" : ",").append(id);
            }
            String message = current.getMessage();
            if (message != null && message.length() > 4096) { message = message.substring(0, 4096); truncated = true; }
            StackTraceElement[] frames = current.getStackTrace();
            if (frames.length > maxFrames) truncated = true;
            StringBuilder frameList = new StringBuilder();
            for (int index = 0; index < Math.min(frames.length, maxFrames); index++) {
                String frame = String.valueOf(frames[index]);
                frameList.append(index == 0 ? "" : ",").append(quote(frame.substring(0, Math.min(frame.length(), 2048))));
            }
            nodes.append(cursor == 0 ? "" : ",").append("{\"id\":").append(cursor).append(",\"type\":").append(quote(current.getClass().getName()))
                .append(",\"message\":").append(message == null ? "null" : quote(message)).append(",\"frames\":[").append(frameList)
                .append("],\"cause\":").append(cause).append(",\"suppressed\":[").append(suppressedIds).append("]}");
            causes.add(cause);
        }
        Integer rootCause = null;
        Set<Integer> visited = new HashSet<Integer>();
        for (int id = 0; visited.add(id); id = causes.get(id)) {
            if (causes.get(id) == null) {
                // A cause that was dropped by the node limit leaves no root cause.
                if (queue.get(id).getCause() == null) rootCause = id;
                break;
            }
        }
        return "{\"root\":0,\"rootCause\":" + rootCause + ",\"nodes\":[" + nodes + "],\"truncated\":" + truncated + "}";
    }

    /**
     * Returns the throwable's id, giving it the next one when it is new; null for null, and for a
     * new throwable once maxNodes are taken.
     */
    private static Integer register(Throwable value, List<Throwable> queue, Map<Throwable, Integer> ids, int maxNodes) {
        if (value == null) return null;
        Integer existing = ids.get(value);
        if (existing != null || queue.size() >= maxNodes) return existing;
        ids.put(value, queue.size());
        queue.add(value);
        return queue.size() - 1;
    }
}
