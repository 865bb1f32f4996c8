/* Stand-in for Minecraft's LevelRenderState: what extractLevel gathers for the frame's passes. */
package net.minecraft.client.renderer.state.level;

import net.minecraft.world.phys.Vec3;

public class LevelRenderState {
    public final CameraRenderState cameraRenderState = new CameraRenderState();

    public static class CameraRenderState {
        public Vec3 pos;
    }
}
