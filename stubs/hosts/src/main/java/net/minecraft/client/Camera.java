/* Stand-in for Minecraft's Camera: its position, and the far plane that tick sets from the render distance. */
package net.minecraft.client;

import net.minecraft.world.phys.Vec3;

public class Camera {
    private Vec3 position = Vec3.ZERO;
    private float depthFar;

    public void tick() {
        this.depthFar = Minecraft.getInstance().options.getEffectiveRenderDistance() * 16 * 4.0F;
    }

    public float getDepthFar() {
        return depthFar;
    }

    public Vec3 position() {
        return position;
    }

    public void setPosition(Vec3 position) {
        this.position = position;
    }
}
