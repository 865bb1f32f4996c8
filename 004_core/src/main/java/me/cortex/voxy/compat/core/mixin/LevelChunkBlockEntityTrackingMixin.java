/*
 * Keeps both overlays in step with a client chunk's contents. A full packet load rescans the chunk
 * into both overlays. Single block state changes update the static overlay, and block entity add,
 * set, remove and clear calls feed the dynamic overlay. Every hook runs at TAIL or RETURN, so the
 * overlays always see the chunk after vanilla has applied the change.
 */
package me.cortex.voxy.compat.core.mixin;

import java.util.Map;
import java.util.function.Consumer;

import me.cortex.voxy.compat.core.impl.DynamicBlockEntityOverlay;
import me.cortex.voxy.compat.core.impl.StaticBlockModelOverlay;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.game.ClientboundLevelChunkPacketData;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(LevelChunk.class)
public abstract class LevelChunkBlockEntityTrackingMixin {
    @Shadow
    @Final
    Level level;

    /**
     * At TAIL the chunk's sections and block entities already hold the packet's data, so both
     * scans read the new contents.
     */
    @Inject(method = "replaceWithPacketData", at = @At("TAIL"))
    private void voxyCompat$scanChunkAfterPacket(FriendlyByteBuf buffer,
                                                 Map<Heightmap.Types, long[]> heightmaps,
                                                 Consumer<ClientboundLevelChunkPacketData.BlockEntityTagOutput> outputTagConsumer,
                                                 CallbackInfo ci) {
        LevelChunk chunk = (LevelChunk) (Object) this;
        StaticBlockModelOverlay.scanChunk(this.level, chunk);
        DynamicBlockEntityOverlay.scanChunk(this.level, chunk);
    }

    /**
     * RETURN catches every exit of setBlockState. The returned previous state is not consulted, so
     * the overlay receives the requested state even on early returns.
     */
    @Inject(method = "setBlockState", at = @At("RETURN"))
    private void voxyCompat$trackStaticBlockModelState(BlockPos pos,
                                                       BlockState state,
                                                       int flags,
                                                       CallbackInfoReturnable<BlockState> cir) {
        StaticBlockModelOverlay.update(this.level, pos, state);
    }

    /**
     * Block entities can enter a chunk through addAndRegisterBlockEntity or setBlockEntity. Both
     * entry points route to track, so the entity is registered whichever path is used.
     */
    @Inject(method = "addAndRegisterBlockEntity", at = @At("TAIL"))
    private void voxyCompat$trackBlockEntity(BlockEntity blockEntity, CallbackInfo ci) {
        DynamicBlockEntityOverlay.track(this.level, blockEntity);
    }

    @Inject(method = "setBlockEntity", at = @At("TAIL"))
    private void voxyCompat$trackSetBlockEntity(BlockEntity blockEntity, CallbackInfo ci) {
        DynamicBlockEntityOverlay.track(this.level, blockEntity);
    }

    @Inject(method = "removeBlockEntity", at = @At("TAIL"))
    private void voxyCompat$untrackBlockEntity(BlockPos pos, CallbackInfo ci) {
        DynamicBlockEntityOverlay.untrack(this.level, pos);
    }

    /**
     * Clearing a chunk's block entities drops the dynamic overlay entries for this chunk's level.
     */
    @Inject(method = "clearAllBlockEntities", at = @At("TAIL"))
    private void voxyCompat$clearBlockEntities(CallbackInfo ci) {
        DynamicBlockEntityOverlay.clear(this.level);
    }
}
