/*
 * Stand-in for Voxy's RenderDataFactory: meshes a LOD section. prepareSectionData packs each voxel's
 * model into the section data and builds the per-row opaque, non-opaque and fluid masks; a voxel
 * whose block has no model yet stops it, and that model's bake is requested.
 */
package me.cortex.voxy.client.core.rendering.building;

import java.util.Arrays;

import me.cortex.voxy.client.core.model.ModelFactory;
import me.cortex.voxy.client.core.model.ModelQueries;
import me.cortex.voxy.common.world.WorldEngine;
import me.cortex.voxy.common.world.WorldSection;
import me.cortex.voxy.common.world.other.Mapper;

public class RenderDataFactory {
    private final WorldEngine world;
    private final ModelFactory modelMan;
    private final long[] sectionData = new long[32 * 32 * 32 * 2];
    private final int[] opaqueMasks = new int[32 * 32];
    private final int[] nonOpaqueMasks = new int[32 * 32];
    private final int[] fluidMasks = new int[32 * 32];

    public RenderDataFactory(WorldEngine world, ModelFactory modelManager) {
        this.world = world;
        this.modelMan = modelManager;
    }

    /** Null when a model was missing; its bake is queued and the section can be meshed again later. */
    public BuiltSection generateMesh(WorldSection section) {
        Arrays.fill(opaqueMasks, 0);
        Arrays.fill(nonOpaqueMasks, 0);
        Arrays.fill(fluidMasks, 0);
        int neighbourMask = prepareSectionData(section._unsafeGetRawDataArray());
        if (neighbourMask < 0) {
            modelMan.requestBlockBake(neighbourMask & Integer.MAX_VALUE);
            return null;
        }
        int[] modelIds = new int[32 * 32 * 32];
        for (int i = 0; i < modelIds.length; i++) {
            if (((opaqueMasks[i >> 5] | nonOpaqueMasks[i >> 5] | fluidMasks[i >> 5]) >>> (i & 31) & 1) != 0) {
                modelIds[i] = (int) (sectionData[i * 2] & 0xFFFFFF);
            }
        }
        return new BuiltSection(section.key, modelIds, neighbourMask);
    }

    /** Returns the neighbour mask (bits 0-5) and bit 6 for any opaque voxel, or the missing block id with the sign bit. */
    private int prepareSectionData(long[] rawSectionData) {
        int[] modelIds = modelMan._unsafeRawAccess();
        int result = 0;
        long notEmpty = 0;
        for (int i = 0; i < rawSectionData.length; i++) {
            long block = rawSectionData[i];
            int modelId = modelIds[Mapper.getBlockId(block)];
            if (modelId == -1) {
                return Mapper.getBlockId(block) | Integer.MIN_VALUE;
            }
            if (modelId == 0) {
                sectionData[i * 2] = (block & ~(-1L >>> 8)) >>> 1;
                sectionData[i * 2 + 1] = 0;
            } else {
                long metadata = modelMan.getModelMetadataFromClientId(modelId);
                sectionData[i * 2] = packPartialQuadData(modelId, block, metadata);
                sectionData[i * 2 + 1] = metadata;
                int[] masks = ModelQueries._isFullyOpaque(metadata) != 0 ? opaqueMasks : nonOpaqueMasks;
                masks[i >> 5] |= 1 << (i & 31);
                fluidMasks[i >> 5] |= ModelQueries._containsFluid(metadata) << (i & 31);
                result |= masks == opaqueMasks ? 1 << 6 : 0;
                notEmpty |= 1L << (i & 63);
            }
            if ((i & 63) == 63) {
                result |= getNeighborMsk(notEmpty, i + 1);
                notEmpty = 0;
            }
        }
        return result;
    }

    /** The model id with the voxel's light byte on top. */
    private static long packPartialQuadData(int modelId, long state, long metadata) {
        return state >>> 56 << 56 | modelId;
    }

    /** For the 64 voxels ending before index i: bits -x, +x, -y, +y, -z, +z for the section faces they touch. */
    private static int getNeighborMsk(long notEmpty, int i) {
        int mask = 0;
        for (int j = 0; j < 64; j++) {
            if ((notEmpty >>> j & 1) != 0) {
                int index = i - 64 + j;
                int x = index & 31;
                int z = index >> 5 & 31;
                int y = index >> 10 & 31;
                mask |= (x == 0 ? 1 : 0) | (x == 31 ? 2 : 0) | (y == 0 ? 4 : 0) | (y == 31 ? 8 : 0) | (z == 0 ? 16 : 0) | (z == 31 ? 32 : 0);
            }
        }
        return mask;
    }
}
