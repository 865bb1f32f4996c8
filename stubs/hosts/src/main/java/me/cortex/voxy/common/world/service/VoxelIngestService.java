/*
 * Stand-in for Voxy's VoxelIngestService: writes a Minecraft chunk section, with its block and sky
 * light, into the level-0 LOD section of the world that holds it.
 */
package me.cortex.voxy.common.world.service;

import me.cortex.voxy.common.world.WorldEngine;
import me.cortex.voxy.common.world.WorldSection;
import me.cortex.voxy.common.world.other.Mapper;
import me.cortex.voxy.commonImpl.VoxyCommon;
import me.cortex.voxy.commonImpl.WorldIdentifier;

import net.minecraft.world.level.chunk.DataLayer;
import net.minecraft.world.level.chunk.LevelChunkSection;

public final class VoxelIngestService {
    private VoxelIngestService() {
    }

    public static boolean rawIngest(WorldIdentifier worldId, LevelChunkSection section, int x, int y, int z,
                                    DataLayer blockLight, DataLayer skyLight) {
        WorldEngine world = VoxyCommon.getInstance().getOrCreate(worldId);
        WorldSection target = world.acquire(0, x >> 1, y >> 1, z >> 1);
        try {
            long[] data = target._unsafeGetRawDataArray();
            for (int i = 0; i < 4096; i++) {
                int lx = i & 15;
                int ly = i >> 8;
                int lz = i >> 4 & 15;
                int light = (skyLight == null ? 0 : skyLight.get(lx, ly, lz)) << 4 | (blockLight == null ? 0 : blockLight.get(lx, ly, lz));
                int blockId = world.getMapper().getIdForBlockState(section.getBlockState(lx, ly, lz));
                data[WorldSection.getIndex((x & 1) << 4 | lx, (y & 1) << 4 | ly, (z & 1) << 4 | lz)] = Mapper.composeMappingId(light, blockId, 0);
            }
        } finally {
            target.release(WorldSection.RELEASE_HINT_POSSIBLE_REUSE);
        }
        return true;
    }
}
