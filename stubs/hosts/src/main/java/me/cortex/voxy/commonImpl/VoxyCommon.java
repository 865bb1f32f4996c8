/* Stand-in for Voxy's running instance: its worlds by identifier. Null until Voxy starts. */
package me.cortex.voxy.commonImpl;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import me.cortex.voxy.common.world.WorldEngine;

public class VoxyCommon {
    private static VoxyCommon instance;
    private final Map<WorldIdentifier, WorldEngine> worlds = new ConcurrentHashMap<>();

    public static VoxyCommon getInstance() {
        return instance;
    }

    public static VoxyCommon start() {
        instance = new VoxyCommon();
        return instance;
    }

    public WorldEngine getOrCreate(WorldIdentifier id) {
        return worlds.computeIfAbsent(id, key -> new WorldEngine());
    }
}
