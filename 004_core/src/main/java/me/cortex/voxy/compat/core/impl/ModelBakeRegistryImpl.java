/*
 * Runs the registered bake providers in registration order and stops at the first one that returns
 * true. bake returns true only if some provider claims the context. A provider that throws is
 * treated like one that returned false: with providers A, which throws, and B, which returns true,
 * bake returns true through B.
 */
package me.cortex.voxy.compat.core.impl;

import java.util.concurrent.CopyOnWriteArrayList;

import me.cortex.voxy.compat.core.api.ModelBakeContext;
import me.cortex.voxy.compat.core.api.ModelBakeProvider;
import me.cortex.voxy.compat.core.api.ModelBakeRegistry;

public final class ModelBakeRegistryImpl implements ModelBakeRegistry {
    private final CopyOnWriteArrayList<ModelBakeProvider> providers = new CopyOnWriteArrayList<>();

    @Override
    public void registerProvider(ModelBakeProvider provider) {
        if (provider != null) {
            this.providers.add(provider);
        }
    }

    @Override
    public boolean bake(ModelBakeContext context) {
        for (ModelBakeProvider provider : this.providers) {
            try {
                if (provider.bake(context)) {
                    return true;
                }
            } catch (Throwable ignored) {
            }
        }
        return false;
    }
}
