/* Stand-in for Minecraft's Registry: values by "namespace:path" id and by numeric id, in registration order. */
package net.minecraft.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public class Registry<T> implements HolderGetter<T> {
    private final Map<String, T> byId = new HashMap<>();
    private final Map<T, String> keys = new IdentityHashMap<>();
    private final List<T> byNumber = new ArrayList<>();

    public static <V, T extends V> T register(Registry<V> registry, String id, T value) {
        synchronized (registry) {
            // A repeated id overwrites the lookup and appends the value again; Minecraft's
            // registry throws on a duplicate key.
            registry.byId.put(id, value);
            registry.keys.put(value, id);
            registry.byNumber.add(value);
        }
        return value;
    }

    @Override
    public Optional<T> get(String id) {
        return Optional.ofNullable(byId.get(id));
    }

    public String getKey(T value) {
        return keys.get(value);
    }

    public int getId(T value) {
        return byNumber.indexOf(value);
    }

    public T byId(int id) {
        return byNumber.get(id);
    }

    public HolderGetter<T> asLookup() {
        return this;
    }
}
