/* Stand-in for Applied Energistics 2: only what GregTechBridge calls. */
package appeng.api.util;

public enum AEColor {
    White, Orange, Magenta, LightBlue, Yellow, Lime, Pink, Gray, LightGray, Cyan, Purple, Blue, Brown, Green, Red, Black, Transparent
}
