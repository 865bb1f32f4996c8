/* Stand-in for Minecraft's RenderTypes: the moving-block render types. */
package net.minecraft.client.renderer.rendertype;

public final class RenderTypes {
    /**
     * Name-only types with no shader, blend or buffer setup, unlike Minecraft's.
     */
    private static final RenderType SOLID = new RenderType("solid_moving_block");
    private static final RenderType CUTOUT = new RenderType("cutout_moving_block");
    private static final RenderType TRANSLUCENT = new RenderType("translucent_moving_block");

    private RenderTypes() {
    }

    public static RenderType solidMovingBlock() { return SOLID; }
    public static RenderType cutoutMovingBlock() { return CUTOUT; }
    public static RenderType translucentMovingBlock() { return TRANSLUCENT; }
}
