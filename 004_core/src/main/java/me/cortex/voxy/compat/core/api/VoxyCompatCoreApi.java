/*
 * A single access point that exposes the five compat registries, reached through
 * VoxyCompatCore.api().
 */
package me.cortex.voxy.compat.core.api;

public interface VoxyCompatCoreApi {
    ProtectedModelRegistry protectedModels();

    ConnectedTextureRegistry connectedTextures();

    CapturedMeshRegistry capturedMeshes();

    DynamicRendererRegistry dynamicRenderers();

    ModelBakeRegistry modelBakeProviders();
}
