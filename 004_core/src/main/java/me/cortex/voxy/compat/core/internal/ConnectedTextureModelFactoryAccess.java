package me.cortex.voxy.compat.core.internal;

import net.minecraft.world.level.block.state.BlockState;

/**
 * Lookup hooks keyed by Voxy's integer block ids.
 */
public interface ConnectedTextureModelFactoryAccess {
    BlockState voxyCompat$getBlockState(int blockId);

    boolean voxyCompat$hasConnectedTextureRule(int blockId);

    boolean voxyCompat$connectedTextureMatches(int blockId, int neighbourBlockId);

    /**
     * Returns the model id of the block's connected-texture variant at globalX, globalY, globalZ,
     * given its connection mask and the block ids of its 3x3x3 neighbourhood.
     */
    int voxyCompat$getConnectedTextureBlockModelId(int blockId, int connectionMask, int globalX, int globalY, int globalZ, int[] neighbourhoodBlockIds);
}
