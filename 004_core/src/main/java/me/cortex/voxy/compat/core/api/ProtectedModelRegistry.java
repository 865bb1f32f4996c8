/*
 * Assigns a ProtectionMode to blocks or to state predicates. mode returns the assigned mode or
 * null, and isProtected reports whether a mode exists.
 */
package me.cortex.voxy.compat.core.api;

import java.util.function.Predicate;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public interface ProtectedModelRegistry {
    void protect(Block block, ProtectionMode mode);

    void protect(Predicate<BlockState> predicate, ProtectionMode mode);

    boolean isProtected(BlockState state);

    @Nullable
    ProtectionMode mode(BlockState state);
}
