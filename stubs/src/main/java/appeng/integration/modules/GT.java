/* Stand-in for Applied Energistics 2: only what GregTechBridge calls. */
package appeng.integration.modules;

/** Only named as a mixin target. */
public class GT {
}
