/* Stand-in for Minecraft's BakedQuad: four vertices with texture coordinates, a face and a material. */
package net.minecraft.client.resources.model.geometry;

import net.minecraft.client.model.geom.builders.UVPair;
import net.minecraft.client.renderer.chunk.ChunkSectionLayer;
import net.minecraft.core.Direction;

import org.joml.Vector3f;
import org.joml.Vector3fc;

/**
 * Has no tint index or texture sprite, both of which Minecraft's baked quads carry.
 */
public record BakedQuad(Vector3fc[] positions, long[] packedUVs, Direction direction, MaterialInfo materialInfo) {
    public Vector3fc position(int vertex) {
        return positions[vertex];
    }

    public long packedUV(int vertex) {
        return packedUVs[vertex];
    }

    /** The full face of the unit cube on that side, textured with the atlas area (u0, v0) to (u1, v1). */
    public static BakedQuad cubeFace(Direction face, float u0, float v0, float u1, float v1, ChunkSectionLayer layer) {
        float[][] corners = switch (face) {
            case DOWN -> new float[][] {{0, 0, 1}, {0, 0, 0}, {1, 0, 0}, {1, 0, 1}};
            case UP -> new float[][] {{0, 1, 0}, {0, 1, 1}, {1, 1, 1}, {1, 1, 0}};
            case NORTH -> new float[][] {{1, 1, 0}, {1, 0, 0}, {0, 0, 0}, {0, 1, 0}};
            case SOUTH -> new float[][] {{0, 1, 1}, {0, 0, 1}, {1, 0, 1}, {1, 1, 1}};
            case WEST -> new float[][] {{0, 1, 0}, {0, 0, 0}, {0, 0, 1}, {0, 1, 1}};
            case EAST -> new float[][] {{1, 1, 1}, {1, 0, 1}, {1, 0, 0}, {1, 1, 0}};
        };
        Vector3fc[] positions = new Vector3fc[4];
        for (int i = 0; i < 4; i++) {
            positions[i] = new Vector3f(corners[i][0], corners[i][1], corners[i][2]);
        }
        long[] uvs = {UVPair.pack(u0, v0), UVPair.pack(u0, v1), UVPair.pack(u1, v1), UVPair.pack(u1, v0)};
        return new BakedQuad(positions, uvs, face, new MaterialInfo(layer, true));
    }

    public record MaterialInfo(ChunkSectionLayer layer, boolean shade) {
    }
}
