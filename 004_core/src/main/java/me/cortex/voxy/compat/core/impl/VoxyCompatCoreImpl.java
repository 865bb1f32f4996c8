/*
 * The concrete API owns one instance of each of four registries, created with the object and
 * returned on every call, so all callers of one VoxyCompatCoreImpl share the same registries.
 * Captured meshes are not held here: that getter forwards to
 * StaticBlockModelOverlay.capturedMeshes() on each call.
 */
package me.cortex.voxy.compat.core.impl;

import me.cortex.voxy.compat.core.api.CapturedMeshRegistry;
import me.cortex.voxy.compat.core.api.ConnectedTextureRegistry;
import me.cortex.voxy.compat.core.api.DynamicRendererRegistry;
import me.cortex.voxy.compat.core.api.ModelBakeRegistry;
import me.cortex.voxy.compat.core.api.ProtectedModelRegistry;
import me.cortex.voxy.compat.core.api.VoxyCompatCoreApi;

public final class VoxyCompatCoreImpl implements VoxyCompatCoreApi {
    /**
     * CoreServices casts these getters' results back to the impl types, so replacing a field with
     * another implementation would make those casts fail.
     */
    private final ProtectedModelRegistryImpl protectedModels = new ProtectedModelRegistryImpl();
    private final ConnectedTextureRegistryImpl connectedTextures = new ConnectedTextureRegistryImpl();
    private final DynamicRendererRegistryImpl dynamicRenderers = new DynamicRendererRegistryImpl();
    private final ModelBakeRegistryImpl modelBakeProviders = new ModelBakeRegistryImpl();

    @Override
    public ProtectedModelRegistry protectedModels() {
        return this.protectedModels;
    }

    @Override
    public ConnectedTextureRegistry connectedTextures() {
        return this.connectedTextures;
    }

    @Override
    public CapturedMeshRegistry capturedMeshes() {
        return StaticBlockModelOverlay.capturedMeshes();
    }

    @Override
    public DynamicRendererRegistry dynamicRenderers() {
        return this.dynamicRenderers;
    }

    @Override
    public ModelBakeRegistry modelBakeProviders() {
        return this.modelBakeProviders;
    }
}
