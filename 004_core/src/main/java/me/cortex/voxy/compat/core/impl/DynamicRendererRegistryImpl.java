/*
 * Decides whether a block state counts as dynamic. It first looks up the state's Block by identity
 * in a set, then tries the registered predicates in order, stopping at the first true. Null and
 * air are never dynamic.
 */
package me.cortex.voxy.compat.core.impl;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import me.cortex.voxy.compat.core.api.DynamicRendererRegistry;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public final class DynamicRendererRegistryImpl implements DynamicRendererRegistry {
    /**
     * Block instances are compared with ==, not equals, and the synchronized wrapper serializes
     * concurrent add and contains calls.
     */
    private final Set<Block> blocks = Collections.synchronizedSet(Collections.newSetFromMap(new IdentityHashMap<>()));
    private final CopyOnWriteArrayList<Predicate<BlockState>> predicates = new CopyOnWriteArrayList<>();

    @Override
    public void protect(Block block) {
        if (block != null) {
            this.blocks.add(block);
        }
    }

    @Override
    public void protect(Predicate<BlockState> predicate) {
        if (predicate != null) {
            this.predicates.add(predicate);
        }
    }

    @Override
    public boolean isDynamic(BlockState state) {
        if (state == null || state.isAir()) {
            return false;
        }
        // The set lookup is tried before any predicate, so an exact-block registration returns
        // true without running predicate code.
        if (this.blocks.contains(state.getBlock())) {
            return true;
        }
        for (Predicate<BlockState> predicate : this.predicates) {
            // A predicate that throws counts as false, and the scan goes on to the next predicate.
            try {
                if (predicate.test(state)) {
                    return true;
                }
            } catch (Throwable ignored) {
            }
        }
        return false;
    }
}
