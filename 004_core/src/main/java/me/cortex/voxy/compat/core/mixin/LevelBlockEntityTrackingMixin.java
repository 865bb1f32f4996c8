/*
 * Mirrors block entity changes on a Level into DynamicBlockEntityOverlay: setBlockEntity tracks
 * the entity, and removeBlockEntity untracks by position. Both hooks run at TAIL, after the level
 * has applied the change.
 */
package me.cortex.voxy.compat.core.mixin;

import me.cortex.voxy.compat.core.impl.DynamicBlockEntityOverlay;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Level.class)
public abstract class LevelBlockEntityTrackingMixin {
    @Inject(method = "setBlockEntity", at = @At("TAIL"))
    private void voxyCompat$trackBlockEntity(BlockEntity blockEntity, CallbackInfo ci) {
        // The mixin instance is the Level itself, so the cast passes that level as the overlay
        // key.
        DynamicBlockEntityOverlay.track((Level) (Object) this, blockEntity);
    }

    @Inject(method = "removeBlockEntity", at = @At("TAIL"))
    private void voxyCompat$untrackBlockEntity(BlockPos pos, CallbackInfo ci) {
        DynamicBlockEntityOverlay.untrack((Level) (Object) this, pos);
    }
}
