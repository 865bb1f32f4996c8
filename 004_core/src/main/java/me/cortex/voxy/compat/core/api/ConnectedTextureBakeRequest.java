/*
 * Holds what a connected-texture provider returns: a long key plus the bake context.
 */
package me.cortex.voxy.compat.core.api;

public record ConnectedTextureBakeRequest(long key, BakeContext bakeContext) {
}
