/* Stand-in for NotEnoughItems: whether NEI pauses item-damage sounds. */
package codechicken.nei.recipe;

public class StackInfo {
    public static boolean pausedItemDamageSound;

    public static boolean isPausedItemDamageSound() { return pausedItemDamageSound; }
}
