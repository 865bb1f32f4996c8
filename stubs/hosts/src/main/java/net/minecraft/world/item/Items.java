/* Stand-in for Minecraft's Items: the vanilla items this project and its examples use. */
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

/**
 * Registers only five items, unlike Minecraft's full vanilla list.
 */
public final class Items {
    public static final Item AIR = registerBlock(Blocks.AIR);
    public static final Item STONE = registerBlock(Blocks.STONE);
    public static final Item DIRT = registerBlock(Blocks.DIRT);
    public static final Item WHEAT_SEEDS = registerItem("minecraft:wheat_seeds", new Item());
    public static final Item WHEAT = registerItem("minecraft:wheat", new Item());

    private Items() {
    }

    public static Item registerBlock(Block block) {
        return registerItem(BuiltInRegistries.BLOCK.getKey(block), new BlockItem(block));
    }

    public static <T extends Item> T registerItem(String id, T item) {
        return Registry.register(BuiltInRegistries.ITEM, id, item);
    }
}
