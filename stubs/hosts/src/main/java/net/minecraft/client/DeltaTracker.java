/* Stand-in for Minecraft's DeltaTracker: the partial tick of a frame. */
package net.minecraft.client;

public record DeltaTracker(float partialTick) {
}
