/*
 * The latest tick of each named loop ("server", "client"): which thread began it, when, and whether it
 * has ended. The watchdog reads these to find a tick that runs too long.
 */
package space.impact.crashtracer.bootstrap;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public final class Heartbeats {
    public static final class Beat {
        public final Thread thread;
        public final boolean active;
        /** System.nanoTime() at begin. */
        public final long startedAt;

        Beat(Thread thread, boolean active, long startedAt) {
            this.thread = thread;
            this.active = active;
            this.startedAt = startedAt;
        }
    }

    private static final ConcurrentHashMap<String, Beat> beats = new ConcurrentHashMap<String, Beat>();

    private Heartbeats() { }

    public static void begin(String name) { beats.put(name, new Beat(Thread.currentThread(), true, System.nanoTime())); }

    /**
     * Ending a name that never began does nothing.
     */
    public static void end(String name) {
        Beat beat = beats.get(name);
        if (beat != null) beats.replace(name, beat, new Beat(beat.thread, false, beat.startedAt));
    }

    public static List<Beat> snapshot() { return new ArrayList<Beat>(beats.values()); }
}
