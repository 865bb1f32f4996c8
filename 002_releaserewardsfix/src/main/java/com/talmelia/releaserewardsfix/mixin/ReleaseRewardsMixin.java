package com.talmelia.releaserewardsfix.mixin;

import com.emperdog.releaserewards.ReleaseRewards;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * remap = false: ReleaseRewards member names are used exactly as written, with no mapping lookup.
 */
@Mixin(value = ReleaseRewards.class, remap = false)
public class ReleaseRewardsMixin {

    /**
     * Force-load and initialise com.cobblemon.mod.common.api.types.ElementalTypes
     * before ReleaseRewards' own preInit() logic runs, guarding against a
     * class-init deadlock.
     */
    @Inject(method = "preInit", at = @At("HEAD"), remap = false)
    private static void releaserewardsfix$preloadCobblemonTypes(CallbackInfo ci) {
        try {
            // Passing true runs ElementalTypes' static initializer here, on this thread, so it has
            // finished before the body of preInit runs.
            Class.forName(
                    "com.cobblemon.mod.common.api.types.ElementalTypes",
                    true,
                    ReleaseRewards.class.getClassLoader()
            );
        } catch (Throwable ignored) {
            // Cobblemon class could not be loaded (renamed, not installed, etc.)
            // — don't block ReleaseRewards startup for that.
        }
    }
}
