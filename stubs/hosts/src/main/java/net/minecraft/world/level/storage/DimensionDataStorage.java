/*
 * Stand-in for Minecraft's DimensionDataStorage: saved data by name, loaded from and saved to the
 * world's data folder (here a map of file name to NBT, which outlives the server).
 */
package net.minecraft.world.level.storage;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.saveddata.SavedData;

public class DimensionDataStorage {
    private final Map<String, SavedData> cache = new HashMap<>();
    private final Map<String, CompoundTag> folder;
    private final HolderLookup.Provider registries;

    public DimensionDataStorage(Map<String, CompoundTag> folder, HolderLookup.Provider registries) {
        this.folder = folder;
        this.registries = registries;
    }

    @SuppressWarnings("unchecked")
    public <T extends SavedData> T computeIfAbsent(SavedData.Factory<T> factory, String name) {
        return (T) cache.computeIfAbsent(name, key -> {
            CompoundTag file = folder.get(key);
            return file == null ? factory.constructor().get() : factory.deserializer().apply(file.getCompound("data").copy(), registries);
        });
    }

    public void save() {
        cache.forEach((name, data) -> {
            if (data.isDirty()) {
                CompoundTag file = new CompoundTag();
                file.put("data", data.save(new CompoundTag(), registries));
                folder.put(name, file);
                data.setDirty(false);
            }
        });
    }
}
