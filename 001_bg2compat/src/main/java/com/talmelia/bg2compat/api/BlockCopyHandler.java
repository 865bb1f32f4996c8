package com.talmelia.bg2compat.api;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * Handles one block-family encountered by a Building Gadgets copy scan: decides whether it can
 * capture a state + block-entity NBT and produces that capture.
 *
 * <p>Register implementations with {@link CopyHandlerRegistry}.
 */
public interface BlockCopyHandler {

    /** @return true if this handler should capture the given block (state + block entity). */
    boolean matches(BlockState state, @Nullable BlockEntity blockEntity);

    /**
     * Capture the block at {@code pos}. Implementations should extract whatever the block entity
     * needs to be rebuilt.
     *
     * @return the capture, or null if the block should be ignored.
     */
    @Nullable
    CaptureResult capture(ServerLevel level, BlockPos pos, BlockState state,
                          BlockEntity blockEntity, HolderLookup.Provider registries);
}
