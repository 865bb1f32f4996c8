/* Stand-in for Minecraft's Item. */
package net.minecraft.world.item;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Block;

public class Item implements ItemLike {
    public static final Map<Block, Item> BY_BLOCK = new ConcurrentHashMap<>();

    @Override
    public Item asItem() {
        return this;
    }

    public String getDescriptionId() {
        return "item." + BuiltInRegistries.ITEM.getKey(this).replace(':', '.');
    }
}
