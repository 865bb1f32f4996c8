/*
 * Raises the camera's far depth each tick so the level projection reaches far past its normal
 * range. The hook runs right after tick writes depthFar and keeps the larger of that value and a
 * configured floor; a system property can turn it off.
 */
package me.cortex.voxy.compat.core.mixin;

import net.minecraft.client.Camera;

import org.objectweb.asm.Opcodes;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Camera.class)
public abstract class CameraDepthFarMixin {
    @Unique
    private static final boolean VOXY_COMPAT_EXTEND_LEVEL_PROJECTION = Boolean.parseBoolean(
            System.getProperty("voxy.compat.overlay.extendLevelProjection", "true"));

    /**
     * The floor never drops below 1024 blocks: the default gives 65536, while a property value of
     * 512 still yields 1024.
     */
    @Unique
    private static final float VOXY_COMPAT_LEVEL_PROJECTION_FAR_BLOCKS = Math.max(
            1024.0F,
            Integer.getInteger("voxy.compat.overlay.projectionFarBlocks", 65536).floatValue());

    @Shadow
    private float depthFar;

    /**
     * Shifting after the PUTFIELD makes this run after vanilla's own assignment, so that write
     * cannot overwrite the raised value.
     */
    @Inject(
            method = "tick",
            at = @At(value = "FIELD", target = "Lnet/minecraft/client/Camera;depthFar:F", opcode = Opcodes.PUTFIELD, shift = At.Shift.AFTER))
    private void voxyCompat$extendDepthFar(CallbackInfo ci) {
        if (VOXY_COMPAT_EXTEND_LEVEL_PROJECTION) {
            // Math.max keeps vanilla's value whenever it is already larger than the floor.
            this.depthFar = Math.max(this.depthFar, VOXY_COMPAT_LEVEL_PROJECTION_FAR_BLOCKS);
        }
    }
}
