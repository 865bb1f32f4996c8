/* Stand-in for Minecraft's ChunkSectionsToRender: the terrain sections drawn in a frame. */
package net.minecraft.client.renderer.chunk;

public record ChunkSectionsToRender(int sectionCount) {
}
