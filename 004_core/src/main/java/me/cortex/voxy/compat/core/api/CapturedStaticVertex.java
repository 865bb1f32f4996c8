package me.cortex.voxy.compat.core.api;

/**
 * One vertex of a captured mesh, relative to its block: position, color, texture coordinates,
 * overlay, packed light (0 when the mesh is relit at draw time) and normal.
 */
public record CapturedStaticVertex(float x, float y, float z,
                                   int color,
                                   float u, float v,
                                   int overlay,
                                   int light,
                                   float normalX, float normalY, float normalZ) {
}
