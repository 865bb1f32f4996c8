/*
 * Marks blocks as dynamic either by exact Block or by a state predicate; isDynamic checks both
 * kinds.
 */
package me.cortex.voxy.compat.core.api;

import java.util.function.Predicate;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public interface DynamicRendererRegistry {
    void protect(Block block);

    void protect(Predicate<BlockState> predicate);

    boolean isDynamic(BlockState state);
}
