/* Stand-in for Minecraft's HolderGetter: looks a registered value up by its id. */
package net.minecraft.core;

import java.util.Optional;

public interface HolderGetter<T> {
    Optional<T> get(String id);
}
