/*
 * Maps block states to a ProtectionMode, checking an identity map of Blocks first and then an
 * ordered list of predicate-mode pairs. isProtected is simply whether mode is non-null.
 * Registering the same Block again replaces its mode, while predicates accumulate and the earliest
 * one that matches wins.
 */
package me.cortex.voxy.compat.core.impl;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import me.cortex.voxy.compat.core.api.ProtectedModelRegistry;
import me.cortex.voxy.compat.core.api.ProtectionMode;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public final class ProtectedModelRegistryImpl implements ProtectedModelRegistry {
    /**
     * Keys compare by identity, and the synchronized wrapper serializes put and get across
     * threads.
     */
    private final Map<Block, ProtectionMode> blocks = Collections.synchronizedMap(new IdentityHashMap<>());
    private final CopyOnWriteArrayList<Entry> predicates = new CopyOnWriteArrayList<>();

    @Override
    public void protect(Block block, ProtectionMode mode) {
        // The call is ignored unless both arguments are non-null, which keeps null out of the map,
        // so a null from get always means the block is unregistered.
        if (block != null && mode != null) {
            this.blocks.put(block, mode);
        }
    }

    @Override
    public void protect(Predicate<BlockState> predicate, ProtectionMode mode) {
        if (predicate != null && mode != null) {
            this.predicates.add(new Entry(predicate, mode));
        }
    }

    @Override
    public boolean isProtected(BlockState state) {
        return this.mode(state) != null;
    }

    @Nullable
    @Override
    public ProtectionMode mode(BlockState state) {
        if (state == null || state.isAir()) {
            return null;
        }
        // A direct Block entry beats any predicate. If a block is mapped to NEVER_SIMPLIFY and a
        // predicate that matches it gives CONNECTED_MODEL, the result is NEVER_SIMPLIFY.
        ProtectionMode direct = this.blocks.get(state.getBlock());
        if (direct != null) {
            return direct;
        }
        for (Entry entry : this.predicates) {
            // An exception from a predicate is swallowed and treated as no match.
            try {
                if (entry.predicate.test(state)) {
                    return entry.mode;
                }
            } catch (Throwable ignored) {
            }
        }
        return null;
    }

    private record Entry(Predicate<BlockState> predicate, ProtectionMode mode) {
    }
}
