/*
 * Implements the connected-texture registry by handing each call to the first registered provider
 * whose applies accepts the state. Every public query goes through the private provider lookup, so
 * hasProvider, matches and createRequest agree on which provider owns a state. When no provider
 * owns it, matches gives false and createRequest gives null.
 */
package me.cortex.voxy.compat.core.impl;

import java.util.concurrent.CopyOnWriteArrayList;

import me.cortex.voxy.compat.core.api.ConnectedTextureBakeRequest;
import me.cortex.voxy.compat.core.api.ConnectedTextureProvider;
import me.cortex.voxy.compat.core.api.ConnectedTextureRegistry;

import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public final class ConnectedTextureRegistryImpl implements ConnectedTextureRegistry {
    /**
     * A copy-on-write list, so lookups iterate a snapshot without locking while registrations
     * happen; registration order is also lookup priority.
     */
    private final CopyOnWriteArrayList<ConnectedTextureProvider> providers = new CopyOnWriteArrayList<>();

    @Override
    public void registerProvider(ConnectedTextureProvider provider) {
        // A null provider is ignored rather than stored.
        if (provider != null) {
            this.providers.add(provider);
        }
    }

    @Override
    public boolean hasProvider(BlockState state) {
        return this.provider(state) != null;
    }

    @Override
    public boolean matches(BlockState source, BlockState neighbor) {
        ConnectedTextureProvider provider = this.provider(source);
        // Only the source state's provider judges the neighbor; whichever provider would own the
        // neighbor is never consulted.
        return provider != null && provider.matches(source, neighbor);
    }

    @Nullable
    @Override
    public ConnectedTextureBakeRequest createRequest(BlockState state, int connectionMask, int globalX, int globalY, int globalZ, BlockState[] neighborhoodStates, int[] neighborhoodBlockIds) {
        ConnectedTextureProvider provider = this.provider(state);
        return provider == null ? null : provider.createRequest(state, connectionMask, globalX, globalY, globalZ, neighborhoodStates, neighborhoodBlockIds);
    }

    @Nullable
    private ConnectedTextureProvider provider(BlockState state) {
        // Null and air never have a provider, so no provider is asked about them.
        if (state == null || state.isAir()) {
            return null;
        }
        for (ConnectedTextureProvider provider : this.providers) {
            // If one provider's applies throws, the exception is swallowed and the search moves
            // on. For example, if the first provider throws and the second accepts, the second
            // provider wins.
            try {
                if (provider.applies(state)) {
                    return provider;
                }
            } catch (Throwable ignored) {
            }
        }
        return null;
    }
}
