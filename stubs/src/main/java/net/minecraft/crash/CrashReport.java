/* Stand-in for Minecraft 1.7.10 (SRG names as the game has them at run time): only what the mods call. */
package net.minecraft.crash;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;

public class CrashReport {
    private final String description;
    private final Throwable cause;
    private File file;

    public CrashReport(String description, Throwable cause) { this.description = description; this.cause = cause; }

    public String func_71501_a() { return description; }
    public Throwable func_71505_b() { return cause; }
    public File func_71497_f() { return file; }

    /**
     * Writes only a header, the description and the stack trace, unlike Minecraft, which writes
     * the full report with system details.
     */
    public boolean func_147149_a(File target) {
        if (file != null) return false;
        target.getParentFile().mkdirs();
        try (PrintWriter writer = new PrintWriter(new FileWriter(target))) {
            writer.println("---- Minecraft Crash Report ----");
            writer.println("Description: " + description);
            cause.printStackTrace(writer);
        } catch (Exception e) { return false; }
        file = target;
        return true;
    }
}
