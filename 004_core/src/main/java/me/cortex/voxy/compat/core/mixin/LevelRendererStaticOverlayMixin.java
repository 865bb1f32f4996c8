/*
 * Draws the static block model overlay inside the main level pass. At the start of extractLevel it
 * records the camera position and tells the overlay a new frame begins. In the main-pass lambda,
 * the first checkPoseStack call is replaced by a handler that renders the overlay through an
 * immediate buffer source and then makes the original check. The overlay's byte buffer lives with
 * this renderer and is closed with it. Every injection uses require = 0, so if a target is not
 * found the game runs on without that hook.
 */
package me.cortex.voxy.compat.core.mixin;

import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.resource.ResourceHandle;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;

import me.cortex.voxy.compat.core.impl.StaticBlockModelOverlay;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.chunk.ChunkSectionsToRender;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4fc;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LevelRenderer.class)
public abstract class LevelRendererStaticOverlayMixin {
    @Shadow
    @Final
    private Minecraft minecraft;

    /**
     * The initial capacity is 1024 * 768 = 786432 bytes. One buffer serves every frame and is
     * freed only by the close hook.
     */
    @Unique
    private final ByteBufferBuilder voxyCompat$staticOverlayBuffer = new ByteBufferBuilder(1024 * 768);

    /**
     * This is the fallback camera position. It stays at the origin until the first extractLevel
     * and is used when the frame's render state carries no camera position.
     */
    @Unique
    private Vec3 voxyCompat$cameraPosition = Vec3.ZERO;

    @Shadow
    private void checkPoseStack(PoseStack poseStack) {
    }

    @Inject(method = "extractLevel", at = @At("HEAD"), require = 0)
    private void voxyCompat$beginStaticOverlay(DeltaTracker deltaTracker, Camera camera, float partialTick, CallbackInfo ci) {
        this.voxyCompat$cameraPosition = camera.position();
        StaticBlockModelOverlay.beginLevelRender();
    }

    @Inject(method = "close", at = @At("TAIL"), require = 0)
    private void voxyCompat$closeStaticOverlayBuffer(CallbackInfo ci) {
        this.voxyCompat$staticOverlayBuffer.close();
    }

    /**
     * Ordinal 0 replaces only the first checkPoseStack call in the lambda. The parameters after
     * poseStack are the lambda's own arguments, which Mixin passes to the redirect handler.
     */
    @Redirect(
            method = "lambda$addMainPass$0",
            require = 0,
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/renderer/LevelRenderer;checkPoseStack(Lcom/mojang/blaze3d/vertex/PoseStack;)V", ordinal = 0))
    private void voxyCompat$renderStaticOverlay(LevelRenderer instance,
                                                PoseStack poseStack,
                                                GpuBufferSlice fogBuffer,
                                                LevelRenderState levelRenderState,
                                                ProfilerFiller profiler,
                                                ChunkSectionsToRender chunkSectionsToRender,
                                                ResourceHandle colorTarget,
                                                ResourceHandle entityTarget,
                                                ResourceHandle translucentTarget,
                                                ResourceHandle itemEntityTarget,
                                                ResourceHandle weatherTarget,
                                                boolean renderBlockOutline,
                                                Matrix4fc projectionMatrix) {
        // With no level loaded, drawing is skipped, but the pose stack check below still runs.
        if (this.minecraft.level != null) {
            MultiBufferSource.BufferSource bufferSource = MultiBufferSource.immediate(this.voxyCompat$staticOverlayBuffer);
            try {
                // This frame's extracted camera position is preferred; the position stored at
                // extractLevel is used when any link in that chain is null.
                Vec3 cameraPosition = levelRenderState != null
                        && levelRenderState.cameraRenderState != null
                        && levelRenderState.cameraRenderState.pos != null
                        ? levelRenderState.cameraRenderState.pos
                        : this.voxyCompat$cameraPosition;
                StaticBlockModelOverlay.renderStandalonePass(poseStack, bufferSource, cameraPosition);
            } finally {
                // The finally block flushes the batched overlay geometry even if rendering throws,
                // so nothing is left pending in the shared buffer.
                bufferSource.endBatch();
            }
        }

        // The redirect replaces the original call, so it must be made here; otherwise vanilla's
        // pose stack check would be skipped.
        this.checkPoseStack(poseStack);
    }
}
