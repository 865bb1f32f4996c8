/*
 * Defines per-position mesh capture. capture takes a live Level, a block state and a reason, while
 * get and invalidate address entries only by dimension key and position.
 */
package me.cortex.voxy.compat.core.api;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public interface CapturedMeshRegistry {
    void capture(Level level, BlockPos pos, BlockState state, CaptureReason reason);

    Optional<CapturedStaticMesh> get(ResourceKey<Level> dimension, BlockPos pos);

    void invalidate(ResourceKey<Level> dimension, BlockPos pos);
}
