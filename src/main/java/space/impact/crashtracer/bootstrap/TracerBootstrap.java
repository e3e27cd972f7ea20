/*
 * Records one crash-tracing session on disk and in memory. initialize must run first: it creates a
 * locked session directory under crash-tracer/sessions, installs a default uncaught-exception
 * handler and a shutdown hook, and until it succeeds, session stays null and nothing is written.
 * event keeps a bounded in-memory log and appends it to events.jsonl. capture turns a Throwable
 * into an incident directory under crash-tracer/reports, links repeats of the same exception graph
 * to the first incident, and then hands off to an installed Sink. All file output goes through
 * write, which stages a .partial file, enforces the per-incident byte quota and moves the result
 * into place. Shared state is guarded by the class monitor, except the event queues, which use
 * eventLock.
 */
package space.impact.crashtracer.bootstrap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.ref.WeakReference;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;

public final class TracerBootstrap {
    /**
     * Invoked while the class monitor and the capturing flag are held, after emergency.txt and
     * early.json exist in directory; a thrown exception is recorded as collector-failure.txt.
     */
    public interface Sink { void capture(File directory, String description, Throwable error, String source) throws Exception; }

    /**
     * Maps one Throwable in an exception graph to its incident. All entries created for one
     * incident share the same sources set, so a source added through any of them counts for the
     * whole incident.
     */
    private static final class SeenError {
        final WeakReference<Throwable> error;
        final File incident;
        final Set<String> sources;
        SeenError(Throwable error, File incident, Set<String> sources) {
            this.error = new WeakReference<Throwable>(error);
            this.incident = incident;
            this.sources = sources;
        }
    }
    /**
     * Null until initialize has written session.json; capture and on-disk event logging do nothing
     * while it is null.
     */
    private static File session;
    private static Sink sink;
    /**
     * Set while an incident is being built, so that a capture reached again on the same thread,
     * which the reentrant monitor would allow, returns at once.
     */
    private static boolean capturing;
    private static final List<SeenError> seen = new ArrayList<SeenError>();
    private static final String SESSION_ID = "session-" + UUID.randomUUID();
    private static EarlyOptions options = new EarlyOptions();
    private static final ArrayDeque<String[]> events = new ArrayDeque<String[]>();
    /**
     * Failure events are also kept here, up to 128, so that eviction from events cannot push them
     * out of events().
     */
    private static final ArrayDeque<String[]> criticalEvents = new ArrayDeque<String[]>();
    private static final Map<String, String> coremods = new LinkedHashMap<String, String>();
    private static final Set<String> tweakers = new LinkedHashSet<String>();
    private static String phase = "BOOTSTRAP";
    private static int persistedEvents;
    private static final AtomicLong droppedEvents = new AtomicLong();
    private static final ReentrantLock eventLock = new ReentrantLock();
    /**
     * Dropped when an OutOfMemoryError is captured, freeing this 128 KiB for the capture work.
     */
    private static byte[] reserve = new byte[128 * 1024];
    private static FileOutputStream sessionLock;
    private static FileLock activeSessionLock;
    private static int incidents;

    private TracerBootstrap() { }

    /**
     * Every failure is swallowed; if any step before session is assigned fails, the tracer stays
     * inactive, though options may already have been loaded.
     */
    public static synchronized void initialize(File root) {
        if (session != null) return;
        try {
            options = EarlyOptions.load(new File(root, "crash-tracer/config.json"));
            if (!options.enabled) return;
            File value = new File(root, "crash-tracer/sessions/" + SESSION_ID);
            // mkdirs returns false when the directory already exists, so isDirectory separates
            // that case from a real failure.
            if (!value.mkdirs() && !value.isDirectory()) return;
            sessionLock = new FileOutputStream(new File(value, ".lock"));
            // The lock is held for the life of the JVM and released only by the shutdown hook.
            activeSessionLock = sessionLock.getChannel().lock();
            write(new File(value, "session.json"), "{\"schemaVersion\":1,\"sessionId\":\"" + SESSION_ID + "\",\"startedAt\":" + System.currentTimeMillis() + ",\"phase\":\"BOOTSTRAP\"}");
            session = value;
            final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                public void uncaughtException(Thread thread, Throwable error) {
                    try {
                        Throwable original = lastLaunchFailure == null ? null : lastLaunchFailure.get();
                        // When FML traps an exit after a recorded launch failure, the launch
                        // failure is captured instead of the trap exception, because it carries
                        // the real cause.
                        boolean trappedExit = "cpw.mods.fml.relauncher.FMLSecurityManager$ExitTrappedException".equals(error.getClass().getName());
                        capture("Uncaught exception in " + thread.getName(), trappedExit && original != null ? original : error, "uncaught-exception");
                    } finally {
                        // Delegation runs in finally so that the earlier handler, or the default
                        // printout, still runs if capture throws; ThreadDeath is printed by
                        // neither.
                        if (previous != null) previous.uncaughtException(thread, error);
                        else if (!(error instanceof ThreadDeath)) {
                            System.err.println("Exception in thread \"" + thread.getName() + "\"");
                            error.printStackTrace(System.err);
                        }
                    }
                }
            });
            Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() { public void run() {
                try { write(new File(session, "closed.json"), "{\"closedAt\":" + System.currentTimeMillis() + "}"); } catch (Throwable ignored) { }
                try { activeSessionLock.release(); sessionLock.close(); } catch (Throwable ignored) { }
            } }, "CrashTracer-shutdown"));
            event("SESSION", SESSION_ID, "", "STARTED");
        } catch (Throwable ignored) {
            // A failure before session is assigned closes the lock file, which releases its lock, so
            // a later initialize can take it again.
            if (session == null && sessionLock != null) try { sessionLock.close(); } catch (Throwable alsoIgnored) { }
        }
    }

    public static synchronized File getSessionDirectory() { return session; }
    public static synchronized void install(Sink value) { sink = value; }

    /**
     * Matches by identity over the cause and suppressed graph of error, and skips incidents whose
     * directory was deleted.
     */
    public static synchronized File incidentFor(Throwable error) {
        if (error == null) return null;
        for (Throwable value : related(error)) {
            for (SeenError recorded : seen) if (recorded.error.get() == value && recorded.incident.isDirectory()) return recorded.incident;
        }
        return null;
    }

    public static synchronized void linkMinecraftReport(Throwable error, File report) {
        try {
            File incident = incidentFor(error);
            if (incident == null || report == null || !report.isFile() || Files.isSymbolicLink(report.toPath())) return;
            // Three levels up from the session directory is the root passed to initialize, so
            // expected is root/crash-reports.
            File expected = new File(session.getParentFile().getParentFile().getParentFile(), "crash-reports");
            // Only a regular, non-symlink file whose canonical parent is that folder and whose
            // name is at most 200 characters is linked, and only its name is stored.
            if (!report.getCanonicalFile().getParentFile().equals(expected.getCanonicalFile()) || report.getName().length() > 200) return;
            write(new File(incident, "minecraft-report-name.txt"), report.getName());
        } catch (Throwable ignored) { }
    }

    private static volatile WeakReference<Throwable> lastLaunchFailure;
    public static synchronized void launchFailure(Throwable error) {
        if (error == null) return;
        // Read by the uncaught-exception handler to replace FML's exit-trap exception with this
        // failure.
        lastLaunchFailure = new WeakReference<Throwable>(error);
        event("LAUNCH", "LaunchWrapper", error.getClass().getName(), "FAILED");
        capture("LaunchWrapper could not launch the game", error, "launchwrapper-failure");
    }

    public static synchronized EarlyOptions getOptions() { return options; }
    public static synchronized String getPhase() { return phase; }
    public static long getDroppedEvents() { return droppedEvents.get(); }
    public static synchronized void phase(String value) { phase = clip(value); event("PHASE", phase, "", "ENTER"); }
    public static List<String[]> events() {
        // Never blocks; while another thread holds the lock, callers get an empty list.
        if (!eventLock.tryLock()) return new ArrayList<String[]>();
        try {
            List<String[]> snapshot = new ArrayList<String[]>(criticalEvents);
            // contains on arrays compares references, so this removes only the critical entries
            // that are still in events.
            for (String[] value : events) if (!snapshot.contains(value)) snapshot.add(value);
            return snapshot;
        } finally { eventLock.unlock(); }
    }
    public static synchronized void coremod(String name, String source) {
        // Capped at 512 names; a known name keeps its recorded source when the new source is
        // "unknown". The event is logged even when the map is full.
        if (coremods.size() < 512 && (!coremods.containsKey(name) || !"unknown".equals(source))) coremods.put(clip(name), clip(source));
        event("COREMOD", name, source, "DISCOVERED");
    }
    public static synchronized Map<String, String> coremods() { return new LinkedHashMap<String, String>(coremods); }
    public static synchronized void tweaker(String value) {
        // The set drops duplicates, and at most 256 entries are kept.
        if (tweakers.size() < 256) tweakers.add(clip(value));
        event("TWEAKER", value, "", "DISCOVERED");
    }
    public static synchronized List<String> tweakers() { return new ArrayList<String>(tweakers); }

    private static final ThreadLocal<Boolean> recording = new ThreadLocal<Boolean>();
    public static void event(String kind, String target, String detail, String status) {
        // The recording flag makes a nested event on the same thread return instead of deadlocking
        // or recursing through the lock.
        if (Boolean.TRUE.equals(recording.get()) || !options.enabled) return;
        // tryLock keeps callers from waiting on disk I/O; a contended event is counted in
        // droppedEvents rather than queued.
        if (!eventLock.tryLock()) { droppedEvents.incrementAndGet(); return; }
        recording.set(true);
        try {
            String[] value = new String[]{Long.toString(System.currentTimeMillis()), clip(kind), clip(target), clip(detail), clip(status)};
            // Evicts the oldest entries so at most eventCapacity remain, counting each as dropped.
            while (events.size() >= options.eventCapacity) { events.removeFirst(); droppedEvents.incrementAndGet(); }
            events.addLast(value);
            // A status containing FAILED, a DEADLOCK status or an FML_ERROR kind marks the event
            // as critical.
            if (status != null && (status.contains("FAILED") || "FML_ERROR".equals(kind) || "DEADLOCK".equals(status))) {
                while (criticalEvents.size() >= 128) criticalEvents.removeFirst();
                criticalEvents.addLast(value);
            }
            // The events.jsonl line count is capped by maxEventsOnDisk, and the counter grows only
            // after a successful write.
            if (session != null && persistedEvents < options.maxEventsOnDisk) {
                StringBuilder json = new StringBuilder("{\"schemaVersion\":1,\"timestamp\":").append(value[0]);
                String[] keys = new String[]{"timestamp", "kind", "target", "detail", "status"};
                // keys[0] is skipped because the timestamp is written unquoted as a number above.
                for (int i = 1; i < value.length; i++) json.append(',').append(EarlyJson.quote(keys[i])).append(':').append(EarlyJson.quote(value[i]));
                Writer writer = new OutputStreamWriter(new FileOutputStream(new File(session, "events.jsonl"), true), "UTF-8");
                try { writer.write(json.append("}\n").toString()); persistedEvents++; } finally { writer.close(); }
            }
        } catch (Throwable ignored) { } finally { recording.remove(); eventLock.unlock(); }
    }

    public static synchronized void capture(String description, Throwable error, String source) {
        try { captureInternal(description, error, source); }
        catch (Throwable ignored) { capturing = false; }
    }
    private static void captureInternal(String description, Throwable error, String source) {
        if (session == null || error == null || capturing) return;
        if (error instanceof OutOfMemoryError) reserve = null;
        List<Throwable> related = related(error);
        java.util.Iterator<SeenError> iterator = seen.iterator();
        while (iterator.hasNext()) {
            SeenError recorded = iterator.next();
            Throwable existing = recorded.error.get();
            // Entries whose Throwable has been collected or whose incident directory was removed
            // are pruned during the scan.
            if (existing == null || !recorded.incident.isDirectory()) { iterator.remove(); continue; }
            if (related.stream().anyMatch(current -> current == existing)) {
                event("DUPLICATE", recorded.incident.getName(), source, "LINKED");
                // Each new source is appended to sources.jsonl, at most 16 per incident, unless a
                // share zip already exists or the line would exceed maxReportBytes.
                if (recorded.sources.size() < 16 && recorded.sources.add(source)) {
                    if (new File(recorded.incident, "share/crashtracer-" + recorded.incident.getName() + ".zip").isFile()) return;
                    String observation = "{\"source\":" + EarlyJson.quote(source) + ",\"timestamp\":" + System.currentTimeMillis() + "}\n";
                    if (usedBytes(recorded.incident) + observation.getBytes(StandardCharsets.UTF_8).length > options.maxReportBytes) return;
                    try {
                        Writer writer = new OutputStreamWriter(new FileOutputStream(new File(recorded.incident, "sources.jsonl"), true), "UTF-8");
                        try { writer.write(observation); } finally { writer.close(); }
                    } catch (Throwable ignored) { }
                }
                // A match always ends the capture here, so one exception graph never produces a
                // second incident.
                return;
            }
        }
        if (incidents >= options.maxIncidentsPerSession) return;
        capturing = true;
        FileOutputStream incidentLock = null;
        try {
            if (error instanceof OutOfMemoryError) reserve = null;
            File reports = new File(session.getParentFile().getParentFile(), "reports");
            File directory = new File(reports, System.currentTimeMillis() + "-" + UUID.randomUUID());
            // The directory name is a timestamp plus a random UUID, so mkdirs returning false
            // means it could not be created and no incident is made.
            if (!directory.mkdirs()) return;
            incidentLock = new FileOutputStream(new File(directory, ".lock"));
            incidentLock.getChannel().lock();
            // emergency.txt is written first, before the exception graph is serialized, so a
            // minimal record exists even if early.json later fails.
            write(new File(directory, "emergency.txt"), minimal(description, error, source));
            // The incident counts toward maxIncidentsPerSession only after its emergency record is
            // on disk.
            incidents++;
            Set<String> sources = new LinkedHashSet<String>();
            sources.add(source);
            // Every Throwable in the graph is registered, so a later capture of a cause or
            // suppressed exception links to this incident.
            for (Throwable value : related) seen.add(new SeenError(value, directory, sources));
            try {
                write(new File(directory, "early.json"), "{\"schemaVersion\":1,\"sessionId\":" + EarlyJson.quote(SESSION_ID) + ",\"capturedAt\":" + System.currentTimeMillis() + ",\"source\":" + EarlyJson.quote(source) + ",\"description\":" + EarlyJson.quote(description) + ",\"phase\":" + EarlyJson.quote(phase) + ",\"thread\":" + EarlyJson.quote(Thread.currentThread().getName()) + ",\"exceptions\":" + EarlyJson.graph(error, options) + "}");
            } catch (Throwable ignored) { }
            event("INCIDENT", directory.getName(), error.getClass().getName(), source);
            // The sink is skipped after an OutOfMemoryError and only the early records are kept.
            if (sink != null && !(error instanceof OutOfMemoryError)) {
                try { sink.capture(directory, description, error, source); }
                catch (Throwable failure) { write(new File(directory, "collector-failure.txt"), failure.getClass().getName()); }
            }
        } catch (Throwable ignored) { }
        finally {
            // Closing the stream releases the FileLock taken on the incident's .lock file.
            try { if (incidentLock != null) incidentLock.close(); } catch (Throwable ignored) { }
            capturing = false;
        }
    }

    /**
     * Breadth-first walk of causes and suppressed exceptions, deduplicated by identity so cycles
     * end. Root is always included; at most maxExceptionNodes are collected. Example: root with
     * cause c and suppressed s gives [root, c, s].
     */
    private static List<Throwable> related(Throwable root) {
        List<Throwable> values = new ArrayList<Throwable>();
        IdentityHashMap<Throwable, Boolean> identity = new IdentityHashMap<Throwable, Boolean>();
        values.add(root); identity.put(root, true);
        for (int index = 0; index < values.size(); index++) {
            Throwable current = values.get(index);
            Throwable cause = current.getCause();
            if (cause != null && !identity.containsKey(cause) && values.size() < options.maxExceptionNodes) { values.add(cause); identity.put(cause, true); }
            for (Throwable suppressed : current.getSuppressed()) if (values.size() >= options.maxExceptionNodes) break; else if (!identity.containsKey(suppressed)) { values.add(suppressed); identity.put(suppressed, true); }
        }
        return values;
    }
    private static String minimal(String description, Throwable error, String source) {
        StringBuilder text = new StringBuilder(4096);
        // Only the exception class name is recorded here, not its message.
        text.append("Crash Tracer — emergency record\nSource: ").append(clip(source)).append("\nDescription: ").append(clip(description)).append("\nException: ").append(error.getClass().getName()).append('\n');
        StackTraceElement[] frames = error.getStackTrace();
        // At most 64 frames are recorded, from the top of the stack.
        for (int index = 0; index < Math.min(frames.length, 64); index++) text.append("  at ").append(frames[index]).append('\n');
        text.append("Minimal record only; full analysis may be unavailable.\n");
        return text.toString();
    }
    /**
     * Null becomes an empty string; longer values keep their first 1024 characters.
     */
    private static String clip(String value) { return value == null ? "" : value.substring(0, Math.min(value.length(), 1024)); }
    /**
     * Output is staged in name.partial and then moved over the target, so an existing file is
     * replaced only by a complete write. The partial file is always deleted, even when the write
     * fails. Symlinks at either path are refused.
     */
    private static void write(File file, String value) throws Exception {
        File partial = new File(file.getParentFile(), file.getName() + ".partial");
        if (Files.isSymbolicLink(file.toPath()) || Files.isSymbolicLink(partial.toPath())) throw new java.io.IOException("Symbolic link output");
        long remaining = Long.MAX_VALUE;
        // Files inside an incident directory share that incident's byte quota.
        if ("reports".equals(file.getParentFile().getParentFile().getName())) remaining = options.maxReportBytes - usedBytes(file.getParentFile()) + (file.isFile() ? file.length() : 0L);
        try {
            FileOutputStream raw = new FileOutputStream(partial);
            try {
                Writer writer = new OutputStreamWriter(new LimitedOutput(raw, remaining), "UTF-8");
                try { writer.write(value); } finally { writer.close(); }
            } finally { raw.close(); }
            // Falls back to a plain replacing move when the file system cannot move atomically.
            try { Files.move(partial.toPath(), file.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING); }
            catch (AtomicMoveNotSupportedException ignored) { Files.move(partial.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING); }
        } finally { Files.deleteIfExists(partial.toPath()); }
    }
    /**
     * Sums only the regular, non-symlink files directly in the directory, so subdirectories and
     * zip archives do not count toward the quota.
     */
    private static long usedBytes(File directory) {
        long total = 0L; File[] files = directory.listFiles();
        if (files != null) for (File value : files) if (value.isFile() && !value.getName().endsWith(".zip") && !value.getName().endsWith(".zip.partial") && !Files.isSymbolicLink(value.toPath())) total += value.length();
        return total;
    }
    /**
     * Throws once the byte budget would be exceeded. The write then fails, its partial file is
     * deleted and the target keeps its previous content.
     */
    private static final class LimitedOutput extends java.io.FilterOutputStream {
        private long remaining;
        LimitedOutput(OutputStream target, long remaining) { super(target); this.remaining = remaining; }
        public void write(int value) throws java.io.IOException { if (remaining-- <= 0) throw new java.io.IOException("Incident quota reached"); out.write(value); }
        public void write(byte[] value, int offset, int length) throws java.io.IOException { if (length > remaining) throw new java.io.IOException("Incident quota reached"); out.write(value, offset, length); remaining -= length; }
    }
}
