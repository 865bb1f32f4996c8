/* Stand-in for Minecraft's ResourceKey: a registry name and a value id. */
package net.minecraft.resources;

public record ResourceKey<T>(String registry, String location) {
    public static <T> ResourceKey<T> create(String registry, String location) {
        return new ResourceKey<>(registry, location);
    }
}
