/* Stand-in for Blaze3D's ByteBufferBuilder: the memory that vertex builders write into. */
package com.mojang.blaze3d.vertex;

public class ByteBufferBuilder implements AutoCloseable {
    private boolean closed;

    public ByteBufferBuilder(int capacity) {
    }

    public boolean isClosed() {
        return closed;
    }

    @Override
    public void close() {
        closed = true;
    }
}
