/*
 * Pairs a block-and-tint view of the world with one block position.
 */
package me.cortex.voxy.compat.core.api;

import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.core.BlockPos;

public record BakeContext(BlockAndTintGetter level, BlockPos pos) {
}
