/* Stand-in for Minecraft's MinecraftServer: the overworld over a world save that outlives the server. */
package net.minecraft.server;

import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

public class MinecraftServer {
    /** The world's data folder: file name to NBT. */
    public final Map<String, CompoundTag> worldData;
    private final ServerLevel overworld;

    public MinecraftServer(Map<String, CompoundTag> worldData) {
        this.worldData = worldData;
        this.overworld = new ServerLevel(this, Level.OVERWORLD);
    }

    public ServerLevel overworld() {
        return overworld;
    }

    public void saveEverything() {
        overworld.getDataStorage().save();
    }
}
