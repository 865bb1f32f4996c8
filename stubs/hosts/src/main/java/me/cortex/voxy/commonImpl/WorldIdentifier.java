/* Stand-in for Voxy's WorldIdentifier: names a level's Voxy world by its dimension. */
package me.cortex.voxy.commonImpl;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public record WorldIdentifier(ResourceKey<Level> dimension) {
    public static WorldIdentifier of(Level level) {
        return level == null ? null : new WorldIdentifier(level.dimension());
    }
}
