/*
 * Holds one process-wide list of copy handlers: add-ons append to it, and copy scans query it for
 * each block entity. Lookup returns the first handler whose matches test accepts the block, so
 * registration order sets priority.
 */
package com.talmelia.bg2compat.api;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/** Static registry of {@link BlockCopyHandler}s. Add-ons register at mod-construct time. */
public final class CopyHandlerRegistry {
    private static final List<BlockCopyHandler> HANDLERS = new ArrayList<>();

    private CopyHandlerRegistry() {}

    public static synchronized void register(BlockCopyHandler handler) {
        HANDLERS.add(handler);
    }

    /**
     * Walks handlers in insertion order and stops at the first match. An empty result, including
     * when nothing is registered, makes callers skip the block.
     */
    public static Optional<BlockCopyHandler> find(BlockState state, @Nullable BlockEntity blockEntity) {
        for (BlockCopyHandler handler : HANDLERS) {
            if (handler.matches(state, blockEntity)) {
                return Optional.of(handler);
            }
        }
        return Optional.empty();
    }
}
