/*
 * Collects bake providers and runs them against a single bake context.
 */
package me.cortex.voxy.compat.core.api;

public interface ModelBakeRegistry {
    void registerProvider(ModelBakeProvider provider);

    boolean bake(ModelBakeContext context);
}
