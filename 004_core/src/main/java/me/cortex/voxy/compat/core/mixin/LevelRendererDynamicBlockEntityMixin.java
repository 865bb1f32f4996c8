/*
 * Hooks class_761's renderLevel so two overlay passes run within each level frame. At its start,
 * both overlays reset their per-frame state through beginLevelRender. Every block-entity
 * dispatcher render call in that method is redirected to DynamicBlockEntityOverlay. Before the
 * second checkPoseStack call, the standalone passes draw into a byte buffer owned by this renderer
 * under overridden fog, and then the original check runs. The buffer lives as long as the renderer
 * and is closed after the renderer's own close.
 */
package me.cortex.voxy.compat.core.mixin;

import com.mojang.blaze3d.systems.RenderSystem;

import me.cortex.voxy.compat.core.impl.DynamicBlockEntityOverlay;
import me.cortex.voxy.compat.core.impl.StaticBlockModelOverlay;

import net.minecraft.class_2586;
import net.minecraft.class_310;
import net.minecraft.class_4184;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_757;
import net.minecraft.class_761;
import net.minecraft.class_765;
import net.minecraft.class_824;
import net.minecraft.class_9779;
import net.minecraft.class_9799;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_761.class)
public abstract class LevelRendererDynamicBlockEntityMixin {
    /**
     * Fog start and end are both set to a billion units during the standalone passes, so overlay
     * geometry at ordinary distances is drawn without fog.
     */
    @Unique
    private static final float VOXY_COMPAT_OVERLAY_FOG_DISTANCE = 1.0e9F;

    /**
     * Capacity 786432 is 768 × 1024. It is reused every frame by the standalone pass and freed
     * only by the close hook below.
     */
    @Unique
    private final class_9799 voxyCompat$overlayBuffer = new class_9799(786432);

    @Shadow
    @Final
    private class_310 field_4088;

    @Shadow
    @Final
    private class_824 field_27741;

    /**
     * Shadowed so the redirect below can still run the pose-stack check that it replaces.
     */
    @Shadow
    private void method_22979(class_4587 poseStack) {
    }

    @Inject(method = "renderLevel", at = @At("HEAD"))
    private void voxyCompat$beginDynamicBlockEntityOverlay(
            class_9779 deltaTracker,
            boolean renderBlockOutline,
            class_4184 camera,
            class_757 gameRenderer,
            class_765 lightTexture,
            Matrix4f frustumMatrix,
            Matrix4f projectionMatrix,
            CallbackInfo ci
    ) {
        // Runs at HEAD so both overlays are reset before any redirected call later in the same
        // renderLevel invocation.
        DynamicBlockEntityOverlay.beginLevelRender();
        StaticBlockModelOverlay.beginLevelRender();
    }

    @Inject(method = "close", at = @At("TAIL"))
    private void voxyCompat$closeOverlayBuffer(CallbackInfo ci) {
        this.voxyCompat$overlayBuffer.close();
    }

    @Redirect(
            method = "renderLevel",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/client/renderer/blockentity/BlockEntityRenderDispatcher;render(Lnet/minecraft/world/level/block/entity/BlockEntity;FLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;)V"
            )
    )
    private void voxyCompat$renderDynamicBlockEntityOverlay(
            class_824 dispatcher,
            class_2586 blockEntity,
            float partialTick,
            class_4587 poseStack,
            class_4597 multiBufferSource
    ) {
        // The vanilla dispatcher call itself no longer runs here. The dispatcher and all arguments
        // are handed on, so whether vanilla rendering still happens is decided inside
        // renderAfterVanillaBlockEntity.
        DynamicBlockEntityOverlay.renderAfterVanillaBlockEntity(
                dispatcher,
                blockEntity,
                partialTick,
                poseStack,
                multiBufferSource
        );
    }

    // Draws the standalone overlays (when a level is loaded) right before the second pose-stack check.
    @Redirect(
            method = "renderLevel",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/client/renderer/LevelRenderer;checkPoseStack(Lcom/mojang/blaze3d/vertex/PoseStack;)V",
                    ordinal = 1
            )
    )
    private void voxyCompat$renderStandaloneDynamicBlockEntityOverlay(
            class_761 instance,
            class_4587 poseStack,
            class_9779 deltaTracker,
            boolean renderBlockOutline,
            class_4184 camera,
            class_757 gameRenderer,
            class_765 lightTexture,
            Matrix4f frustumMatrix,
            Matrix4f projectionMatrix
    ) {
        if (this.field_4088.field_1687 != null) {
            // A new buffer source is wrapped around the same owned buffer on each frame, so no
            // extra allocation is made per frame.
            class_4597.class_4598 bufferSource = class_4597.method_22991(this.voxyCompat$overlayBuffer);
            // The partial tick is taken from the delta tracker, because the standalone pass has no
            // per-entity tick argument.
            this.voxyCompat$renderStandaloneOverlaysWithExtendedProjection(poseStack, bufferSource, camera, deltaTracker.method_60637(false));
        }
        // Called unconditionally, so the check the redirect replaced still runs even when no level
        // is loaded.
        this.method_22979(poseStack);
    }

    @Unique
    private void voxyCompat$renderStandaloneOverlaysWithExtendedProjection(
            class_4587 poseStack,
            class_4597.class_4598 bufferSource,
            class_4184 camera,
            float partialTick
    ) {
        // The previous fog values are captured so the finally block can restore them. Without
        // that, later rendering in the frame would keep the billion-unit fog.
        float previousFogStart = RenderSystem.getShaderFogStart();
        float previousFogEnd = RenderSystem.getShaderFogEnd();
        try {
            RenderSystem.setShaderFogStart(VOXY_COMPAT_OVERLAY_FOG_DISTANCE);
            RenderSystem.setShaderFogEnd(VOXY_COMPAT_OVERLAY_FOG_DISTANCE);
            StaticBlockModelOverlay.renderStandalonePass(poseStack, bufferSource, camera);
            DynamicBlockEntityOverlay.renderStandalonePass(this.field_27741, partialTick, poseStack, bufferSource, camera);
            // Finishing the buffer source inside the try submits the overlay geometry while the
            // fog override is active. The repeat call in finally covers a pass that throws, so the
            // buffer source is still finished before the fog is restored.
            bufferSource.method_22993();
        } finally {
            bufferSource.method_22993();
            RenderSystem.setShaderFogStart(previousFogStart);
            RenderSystem.setShaderFogEnd(previousFogEnd);
        }
    }
}
