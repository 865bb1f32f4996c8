/*
 * A bake hook; returning true makes ModelBakeRegistryImpl stop trying later providers.
 */
package me.cortex.voxy.compat.core.api;

public interface ModelBakeProvider {
    boolean bake(ModelBakeContext context);
}
