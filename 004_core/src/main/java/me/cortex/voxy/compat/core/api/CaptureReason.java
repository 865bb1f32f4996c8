/*
 * Names the reason a mesh capture was requested, as passed to CapturedMeshRegistry.capture.
 */
package me.cortex.voxy.compat.core.api;

public enum CaptureReason {
    LOADED_CHUNK_SCAN,
    BLOCK_UPDATE,
    VOXY_LOD_SCAN,
    EXPLICIT
}
