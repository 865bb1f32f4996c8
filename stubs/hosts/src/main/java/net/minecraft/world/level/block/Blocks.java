/* Stand-in for Minecraft's Blocks: the vanilla blocks this project and its examples use. */
package net.minecraft.world.level.block;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;

/**
 * Registers only three blocks, unlike Minecraft's full vanilla list.
 */
public final class Blocks {
    public static final Block AIR = register("minecraft:air", new Block(Block.Properties.of().air()));
    public static final Block STONE = register("minecraft:stone", new Block(Block.Properties.of()));
    public static final Block DIRT = register("minecraft:dirt", new Block(Block.Properties.of()));

    private Blocks() {
    }

    public static <T extends Block> T register(String id, T block) {
        return Registry.register(BuiltInRegistries.BLOCK, id, block);
    }
}
