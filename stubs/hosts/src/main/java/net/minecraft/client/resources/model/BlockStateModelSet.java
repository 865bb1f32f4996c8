/*
 * Stand-in for Minecraft's baked block-state models. A block without a registered model is a unit
 * cube textured with its own 1/16 square of the block atlas (picked by its numeric id); air and
 * invisible blocks have no quads.
 */
package net.minecraft.client.resources.model;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.chunk.ChunkSectionLayer;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;

public class BlockStateModelSet {
    private final Map<Block, BlockStateModel> models = new ConcurrentHashMap<>();

    public void register(Block block, BlockStateModel model) {
        models.put(block, model);
    }

    public BlockStateModel get(BlockState state) {
        BlockStateModel model = models.get(state.getBlock());
        if (model != null) {
            return model;
        }
        if (state.getRenderShape() != RenderShape.MODEL) {
            return (random, parts) -> { };
        }
        int id = BuiltInRegistries.BLOCK.getId(state.getBlock());
        float u = (id % 16) / 16f;
        float v = (id / 16 % 16) / 16f;
        return (random, parts) -> parts.add(side -> side == null ? List.of()
                : List.of(BakedQuad.cubeFace(side, u, v, u + 1 / 16f, v + 1 / 16f, ChunkSectionLayer.SOLID)));
    }
}
