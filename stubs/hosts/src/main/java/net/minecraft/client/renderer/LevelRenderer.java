/*
 * Stand-in for Minecraft's LevelRenderer. renderLevel runs a frame: extractLevel gathers the camera
 * into the render state, then the main pass (the frame-graph lambda that draws terrain, entities
 * and block entities) runs and checks that every pushed pose was popped.
 */
package net.minecraft.client.renderer;

import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.resource.ResourceHandle;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.chunk.ChunkSectionsToRender;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;

public class LevelRenderer implements AutoCloseable {
    private final Minecraft minecraft;
    private final LevelRenderState levelRenderState = new LevelRenderState();

    public LevelRenderer(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /** Packed light: sky light in the high half, block light in the low half. */
    public static int getLightCoords(Level level, BlockPos pos) {
        return level.getLightEngine().getRawBrightness(LightLayer.SKY, pos) << 20
                | level.getLightEngine().getRawBrightness(LightLayer.BLOCK, pos) << 4;
    }

    public void renderLevel(DeltaTracker deltaTracker, Camera camera) {
        extractLevel(deltaTracker, camera, deltaTracker.partialTick());
        ResourceHandle<Object> target = new ResourceHandle<>(null);
        lambda$addMainPass$0(new GpuBufferSlice(0, 0), levelRenderState, ProfilerFiller.INACTIVE, new ChunkSectionsToRender(0),
                target, target, target, target, target, false, new Matrix4f());
        RenderSystem.executePendingTasks();
    }

    public void extractLevel(DeltaTracker deltaTracker, Camera camera, float partialTick) {
        levelRenderState.cameraRenderState.pos = camera.position();
    }

    private void lambda$addMainPass$0(GpuBufferSlice fogBuffer, LevelRenderState levelRenderState, ProfilerFiller profiler,
                                      ChunkSectionsToRender chunkSectionsToRender, ResourceHandle colorTarget,
                                      ResourceHandle entityTarget, ResourceHandle translucentTarget,
                                      ResourceHandle itemEntityTarget, ResourceHandle weatherTarget,
                                      boolean renderBlockOutline, Matrix4fc projectionMatrix) {
        PoseStack poseStack = new PoseStack();
        // Terrain, entities and block entities would be drawn here with poseStack.
        checkPoseStack(poseStack);
    }

    private void checkPoseStack(PoseStack poseStack) {
        if (!poseStack.isEmpty()) {
            throw new IllegalStateException("Pose stack not empty");
        }
    }

    @Override
    public void close() {
    }
}
