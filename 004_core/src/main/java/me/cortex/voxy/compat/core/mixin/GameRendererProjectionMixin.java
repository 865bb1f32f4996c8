/*
 * Pushes the far distance returned by getDepthFar out to a configurable minimum so distant overlay
 * geometry is not clipped; both system properties are read once at class load, and the hook leaves
 * the value untouched when disabled.
 */
package me.cortex.voxy.compat.core.mixin;

import net.minecraft.class_757;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_757.class)
public abstract class GameRendererProjectionMixin {
    @Unique
    private static final boolean VOXY_COMPAT_EXTEND_LEVEL_PROJECTION =
            Boolean.parseBoolean(System.getProperty("voxy.compat.overlay.extendLevelProjection", "true"));

    /**
     * Clamped below at 1024, so a property of 500 yields 1024.0; if the property is absent the
     * value is 65536.0.
     */
    @Unique
    private static final float VOXY_COMPAT_LEVEL_PROJECTION_FAR_BLOCKS =
            Math.max(1024.0f, Integer.getInteger("voxy.compat.overlay.projectionFarBlocks", 65536).floatValue());

    @Inject(method = "getDepthFar", at = @At("RETURN"), cancellable = true)
    private void voxyCompat$extendDepthFar(CallbackInfoReturnable<Float> cir) {
        if (VOXY_COMPAT_EXTEND_LEVEL_PROJECTION) {
            // Only raises the value: a returned 512 becomes 65536, while a larger returned value
            // is kept.
            cir.setReturnValue(Math.max(cir.getReturnValue(), VOXY_COMPAT_LEVEL_PROJECTION_FAR_BLOCKS));
        }
    }
}
