/* Stand-in for NeoForge FML's ModList: the ids of the mods the loader found, set up by the loader at start. */
package net.neoforged.fml;

import java.util.List;

public final class ModList {
    private static ModList instance;
    private final List<String> modIds;

    private ModList(List<String> modIds) {
        this.modIds = modIds;
    }

    public static ModList of(String... modIds) {
        instance = new ModList(List.of(modIds));
        return instance;
    }

    public static ModList get() {
        return instance;
    }

    public boolean isLoaded(String modId) {
        return modIds.contains(modId);
    }

    public List<String> getModIds() {
        return modIds;
    }
}
