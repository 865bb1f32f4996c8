/*
 * Bundles everything a model bake provider receives: the block state, the chunk section layer, an
 * untyped model object, the world view and position, an optional bake context that may be null,
 * and separate reusable vertex consumers for opaque and translucent output.
 */
package me.cortex.voxy.compat.core.api;

import me.cortex.voxy.client.core.model.bakery.ReuseVertexConsumer;

import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.client.renderer.chunk.ChunkSectionLayer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public record ModelBakeContext(BlockState state,
                               ChunkSectionLayer layer,
                               Object model,
                               BlockAndTintGetter level,
                               BlockPos pos,
                               @Nullable BakeContext bakeContext,
                               ReuseVertexConsumer opaqueConsumer,
                               ReuseVertexConsumer translucentConsumer) {
}
