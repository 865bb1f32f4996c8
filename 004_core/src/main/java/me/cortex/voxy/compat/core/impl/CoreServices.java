/*
 * Package-level shortcuts that return the concrete registry implementations from
 * VoxyCompatCore.api(). The casts hold because that API is a VoxyCompatCoreImpl, whose getters
 * return these exact impl fields. Any other API object would make these casts throw
 * ClassCastException.
 */
package me.cortex.voxy.compat.core.impl;

import me.cortex.voxy.compat.core.VoxyCompatCore;

final class CoreServices {
    static ProtectedModelRegistryImpl protectedModels() {
        return (ProtectedModelRegistryImpl) VoxyCompatCore.api().protectedModels();
    }

    static ConnectedTextureRegistryImpl connectedTextures() {
        return (ConnectedTextureRegistryImpl) VoxyCompatCore.api().connectedTextures();
    }

    static DynamicRendererRegistryImpl dynamicRenderers() {
        return (DynamicRendererRegistryImpl) VoxyCompatCore.api().dynamicRenderers();
    }

    static ModelBakeRegistryImpl modelBakeProviders() {
        return (ModelBakeRegistryImpl) VoxyCompatCore.api().modelBakeProviders();
    }

    private CoreServices() {
    }
}
