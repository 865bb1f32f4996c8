/*
 * Stand-in for Minecraft's MultiBufferSource: a vertex consumer per render type. The immediate
 * source keeps what is drawn until endBatch draws it.
 */
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.renderer.rendertype.RenderType;

public interface MultiBufferSource {
    VertexConsumer getBuffer(RenderType renderType);

    static BufferSource immediate(ByteBufferBuilder buffer) {
        return new BufferSource(buffer);
    }

    class BufferSource implements MultiBufferSource {
        private final ByteBufferBuilder buffer;
        private final Map<RenderType, BufferBuilder> builders = new LinkedHashMap<>();

        BufferSource(ByteBufferBuilder buffer) {
            this.buffer = buffer;
        }

        @Override
        public VertexConsumer getBuffer(RenderType renderType) {
            if (buffer.isClosed()) {
                throw new IllegalStateException("buffer closed");
            }
            return builders.computeIfAbsent(renderType, type -> new BufferBuilder());
        }

        public void endBatch() {
            builders.forEach((type, builder) -> type.draw(builder.vertices));
            builders.clear();
        }
    }

    /** Counts the vertices it is given. */
    class BufferBuilder implements VertexConsumer {
        /**
         * Only counts vertices, unlike Minecraft's BufferBuilder, which writes each vertex's
         * position, colour, UV, overlay, light and normal into memory; the setters below drop
         * their arguments.
         */
        int vertices;

        @Override
        public VertexConsumer addVertex(PoseStack.Pose pose, float x, float y, float z) {
            vertices++;
            return this;
        }

        @Override public VertexConsumer setColor(int argb) { return this; }
        @Override public VertexConsumer setUv(float u, float v) { return this; }
        @Override public VertexConsumer setOverlay(int overlay) { return this; }
        @Override public VertexConsumer setLight(int light) { return this; }
        @Override public VertexConsumer setNormal(PoseStack.Pose pose, float x, float y, float z) { return this; }
    }
}
