/* Stand-in for DuraDisplay: only what GregTechBridge calls. */
package com.caedis.duradisplay.utils;

public class DurabilityLikeInfo {
    public final double current;
    public final double max;

    private DurabilityLikeInfo(double current, double max) { this.current = current; this.max = max; }

    public static DurabilityLikeInfo of(double current, double max) { return new DurabilityLikeInfo(current, max); }
}
