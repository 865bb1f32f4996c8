/* Stand-in for Blaze3D's GpuBufferSlice: a slice of a GPU buffer (the fog uniforms of a pass). */
package com.mojang.blaze3d.buffers;

public record GpuBufferSlice(int offset, int length) {
}
