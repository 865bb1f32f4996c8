/* Stand-in for Blaze3D's ResourceHandle: a render target handed to a frame pass. */
package com.mojang.blaze3d.resource;

public record ResourceHandle<T>(T value) {
}
