/* Stand-in for Minecraft's BlockTags. */
package net.minecraft.tags;

import net.minecraft.world.level.block.Block;

public final class BlockTags {
    /**
     * Nothing can add values here, so contains is always false, unlike Minecraft's data-pack tags.
     */
    public static final TagKey<Block> LEAVES = new TagKey<>("minecraft:leaves");

    private BlockTags() {
    }
}
