/* Stand-in for Minecraft's TagKey: a named tag with the values bound to it. */
package net.minecraft.tags;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class TagKey<T> {
    private final String location;
    private final Set<T> values = ConcurrentHashMap.newKeySet();

    public TagKey(String location) {
        this.location = location;
    }

    public boolean contains(T value) {
        return values.contains(value);
    }

    @Override
    public String toString() {
        return "#" + location;
    }
}
