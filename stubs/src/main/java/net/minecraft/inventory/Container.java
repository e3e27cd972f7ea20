/* Stand-in for Minecraft 1.7.10 (SRG names as the game has them at run time): only what the mods call. */
package net.minecraft.inventory;

import java.util.ArrayList;
import java.util.List;

public class Container {
    public List field_75151_b = new ArrayList();
    public int field_75152_c;
}
