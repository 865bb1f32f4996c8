/*
 * Front end over connected-texture providers that mirrors the provider methods. hasProvider takes
 * the place of applies, registerProvider adds providers, and createRequest may still return null.
 */
package me.cortex.voxy.compat.core.api;

import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public interface ConnectedTextureRegistry {
    void registerProvider(ConnectedTextureProvider provider);

    boolean hasProvider(BlockState state);

    boolean matches(BlockState source, BlockState neighbor);

    @Nullable
    ConnectedTextureBakeRequest createRequest(BlockState state, int connectionMask, int globalX, int globalY, int globalZ, BlockState[] neighborhoodStates, int[] neighborhoodBlockIds);
}
