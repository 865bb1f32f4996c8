/*
 * Static hooks for tracking block entities per level: track one entity, scan a whole chunk,
 * untrack or forget a position, and clear a level. They hold no state, so calling them in any
 * order leaves nothing behind.
 */
package me.cortex.voxy.compat.core.impl;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;

public final class DynamicBlockEntityOverlay {
    private DynamicBlockEntityOverlay() {
    }

    // All hooks below are currently no-ops.
    public static void track(Level level, BlockEntity blockEntity) {
    }

    public static void scanChunk(Level level, LevelChunk chunk) {
    }

    public static void untrack(Level level, BlockPos pos) {
    }

    public static void forget(Level level, BlockPos pos) {
    }

    public static void clear(Level level) {
    }
}
