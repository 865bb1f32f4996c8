/* Stand-in for Minecraft's BlockAndTintGetter: what a model bake may read of the level around a block. */
package net.minecraft.client.renderer.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public interface BlockAndTintGetter {
    BlockState getBlockState(BlockPos pos);
}
