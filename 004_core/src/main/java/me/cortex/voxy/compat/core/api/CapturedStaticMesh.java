/*
 * Holds a captured mesh as one render layer, its vertex list and a fallback light value; isEmpty
 * is true when there are no vertices.
 */
package me.cortex.voxy.compat.core.api;

import java.util.List;

import net.minecraft.client.renderer.rendertype.RenderType;

public record CapturedStaticMesh(RenderType layer, List<CapturedStaticVertex> vertices, int fallbackLight) {
    public boolean isEmpty() {
        return this.vertices.isEmpty();
    }
}
