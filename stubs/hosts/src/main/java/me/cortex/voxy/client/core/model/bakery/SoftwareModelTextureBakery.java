/*
 * Stand-in for Voxy's SoftwareModelTextureBakery: renders a block state's model into six 16x16
 * faces, each pixel a long (colour low, depth high). The block atlas stands in as colours made
 * from the texture coordinates, so each atlas area has its own colours.
 */
package me.cortex.voxy.client.core.model.bakery;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.builders.UVPair;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.renderer.chunk.ChunkSectionLayer;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.SingleThreadedRandomSource;

import org.lwjgl.system.MemoryUtil;

public class SoftwareModelTextureBakery {
    private boolean textureReady;

    public void setupTexture() {
        textureReady = true;
    }

    /** Returns flags: 1 shaded, 2 darkened textures, 4 translucent, 8 cutout. */
    public int renderToOutput(BlockState state, long address) {
        if (!textureReady) {
            throw new IllegalStateException("block atlas not set up");
        }
        MemoryUtil.memSet(address, 0, 6 * 256 * 8L);
        List<BlockStateModelPart> parts = new ArrayList<>();
        Minecraft.getInstance().getModelManager().getBlockStateModelSet().get(state).collectParts(new SingleThreadedRandomSource(42L), parts);
        int flags = 0;
        for (BlockStateModelPart part : parts) {
            for (Direction face : Direction.values()) {
                for (BakedQuad quad : part.getQuads(face)) {
                    ChunkSectionLayer layer = quad.materialInfo().layer();
                    flags |= (quad.materialInfo().shade() ? 1 : 0) | (layer == ChunkSectionLayer.TRANSLUCENT ? 4 : layer == ChunkSectionLayer.CUTOUT ? 8 : 0);
                    float u0 = UVPair.unpackU(quad.packedUV(0));
                    float v0 = UVPair.unpackV(quad.packedUV(0));
                    float u1 = UVPair.unpackU(quad.packedUV(2));
                    float v1 = UVPair.unpackV(quad.packedUV(2));
                    for (int pixel = 0; pixel < 256; pixel++) {
                        float u = u0 + (u1 - u0) * ((pixel & 15) + 0.5F) / 16;
                        float v = v0 + (v1 - v0) * ((pixel >> 4) + 0.5F) / 16;
                        int colour = 0xFF000000 | (int) (u * 255) << 16 | (int) (v * 255) << 8;
                        // Every quad fills the whole 16x16 face with depth 1 whatever its shape,
                        // unlike Voxy's bakery, which renders the model's geometry.
                        MemoryUtil.memPutLong(address + (face.ordinal() * 256L + pixel) * 8, 1L << 32 | colour & 0xFFFFFFFFL);
                    }
                }
            }
        }
        return flags;
    }

    public void free() {
        textureReady = false;
    }
}
