/*
 * Defines a connected-texture plug-in. applies selects the states a provider handles, matches
 * compares a state with a neighbor, and createRequest may return null instead of a request.
 */
package me.cortex.voxy.compat.core.api;

import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public interface ConnectedTextureProvider {
    boolean applies(BlockState state);

    boolean matches(BlockState source, BlockState neighbor);

    @Nullable
    ConnectedTextureBakeRequest createRequest(BlockState state, int connectionMask, int globalX, int globalY, int globalZ, BlockState[] neighborhoodStates, int[] neighborhoodBlockIds);
}
