/* Stand-in for DuraDisplay: only what GregTechBridge calls. */
package com.caedis.duradisplay.overlay;

/** Only named as a mixin target. */
public class OverlayDurabilityLike {
}
