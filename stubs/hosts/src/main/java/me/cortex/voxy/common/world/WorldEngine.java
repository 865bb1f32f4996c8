/* Stand-in for Voxy's WorldEngine: a world's LOD sections by level and position, and its mapper. */
package me.cortex.voxy.common.world;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import me.cortex.voxy.common.world.other.Mapper;

public class WorldEngine {
    private final Map<Long, WorldSection> sections = new ConcurrentHashMap<>();
    private final Mapper mapper = new Mapper();

    public static long getWorldSectionId(int lvl, int x, int y, int z) {
        return (long) lvl << 60 | (long) (y & 0xFF) << 52 | (long) (z & 0x3FFFFFF) << 26 | x & 0x3FFFFFFL;
    }

    public Mapper getMapper() {
        return mapper;
    }

    /** The section, created empty when absent. Release it when done. */
    public WorldSection acquire(int lvl, int x, int y, int z) {
        return sections.computeIfAbsent(getWorldSectionId(lvl, x, y, z), key -> new WorldSection(lvl, x, y, z)).acquire();
    }

    /** Null when the section does not exist. */
    public WorldSection acquireIfExists(int lvl, int x, int y, int z) {
        WorldSection section = sections.get(getWorldSectionId(lvl, x, y, z));
        return section == null ? null : section.acquire();
    }
}
