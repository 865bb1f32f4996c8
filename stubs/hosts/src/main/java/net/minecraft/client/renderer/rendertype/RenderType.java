/* Stand-in for Minecraft's RenderType: a named draw state; drawing counts what reaches the GPU this frame. */
package net.minecraft.client.renderer.rendertype;

public final class RenderType {
    private static int verticesDrawn;
    private final String name;

    public RenderType(String name) {
        this.name = name;
    }

    public void draw(int vertexCount) {
        verticesDrawn += vertexCount;
    }

    /** The vertices drawn since the last call. */
    public static int takeVerticesDrawn() {
        int drawn = verticesDrawn;
        verticesDrawn = 0;
        return drawn;
    }

    @Override
    public String toString() {
        return name;
    }
}
