/* Stand-in for DuraDisplay: only what GregTechBridge calls. */
package com.caedis.duradisplay.utils;

/** Only named as a mixin target. */
public class ModSelfDrawnBar {
}
