package com.talmelia.bg2compat.api;

import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The captured representation of one copied block, produced by a {@link BlockCopyHandler}.
 *
 * @param blockState    the state to place on paste
 * @param restoreNbt    the block-entity NBT to apply after placement
 * @param requiredItems items required when placing this block
 */
public record CaptureResult(BlockState blockState, CompoundTag restoreNbt, List<ItemStack> requiredItems) {
}
