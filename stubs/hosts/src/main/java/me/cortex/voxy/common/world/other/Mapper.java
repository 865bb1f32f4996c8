/*
 * Stand-in for Voxy's Mapper: numbers block states for a world (air is 0) and packs a voxel as
 * light (top 8 bits), block id (20 bits from bit 27) and biome id.
 */
package me.cortex.voxy.common.world.other;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class Mapper {
    private final Map<BlockState, Integer> ids = new IdentityHashMap<>();
    private final List<BlockState> states = new ArrayList<>(List.of(Blocks.AIR.defaultBlockState()));

    public static long composeMappingId(int light, int blockId, int biomeId) {
        return (long) (light & 0xFF) << 56 | (long) blockId << 27 | biomeId;
    }

    public static int getBlockId(long id) {
        return (int) (id >>> 27 & 0xFFFFF);
    }

    public static boolean isAir(long id) {
        return getBlockId(id) == 0;
    }

    public synchronized int getIdForBlockState(BlockState state) {
        return state.isAir() ? 0 : ids.computeIfAbsent(state, key -> {
            states.add(key);
            return states.size() - 1;
        });
    }

    public synchronized BlockState getBlockStateFromBlockId(int blockId) {
        return states.get(blockId);
    }
}
