/* Stand-in for Minecraft 1.7.10 (SRG names as the game has them at run time): only what the mods call. */
package net.minecraft.init;

import net.minecraft.block.Block;

public class Blocks {
    public static final Block field_150359_w = new Block();
    public static final Block field_150399_cn = new Block();
    public static final Block field_150410_aZ = new Block();
    public static final Block field_150397_co = new Block();
    public static final Block field_150405_ch = new Block();
    public static final Block field_150406_ce = new Block();
}
