package com.talmelia.bg2compat.data;

import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

/**
 * One stored capture: the state to place, the block-entity NBT to restore and the items a paste
 * charges.
 */
public record CaptureEntry(BlockState blockState, CompoundTag restoreNbt, List<ItemStack> items) {
    /**
     * Copies of the stored stacks, so checking or taking items never changes what is stored.
     */
    public List<ItemStack> freshItems() {
        return items.stream().map(ItemStack::copy).toList();
    }
}
