/* Stand-in for Voxy's ColourDepthTextureData: one baked face, colour and depth per pixel. */
package me.cortex.voxy.client.core.model;

public record ColourDepthTextureData(int[] colour, int[] depth, int width, int height) {
}
