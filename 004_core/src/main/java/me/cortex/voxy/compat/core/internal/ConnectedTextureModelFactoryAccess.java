package me.cortex.voxy.compat.core.internal;

import net.minecraft.world.level.block.state.BlockState;

/**
 * Lookup hooks keyed by integer block and block-state ids.
 */
public interface ConnectedTextureModelFactoryAccess {
    BlockState voxyCompat$getBlockState(int blockStateId);

    boolean voxyCompat$hasConnectedTextureRule(int blockId);

    boolean voxyCompat$connectedTextureMatches(int blockId, int neighbourBlockId);

    /**
     * Returns a model id for one face at x, y, z, given the neighbouring block-state ids.
     */
    int voxyCompat$getConnectedTextureBlockModelId(int blockStateId, int x, int y, int z, int face, int[] neighbourBlockStateIds);
}
