/*
 * After the client marks a block dirty, this keeps both overlays in step and re-ingests the
 * containing section into Voxy when a block entity is involved. The overlay updates run before any
 * early return, so they happen even when ingest is off. Ingest looks up the full chunk and
 * section, copies that section's block and sky light, and passes the section coordinates to
 * VoxelIngestService.rawIngest.
 */
package me.cortex.voxy.compat.core.mixin;

import me.cortex.voxy.client.config.VoxyConfig;
import me.cortex.voxy.common.world.service.VoxelIngestService;
import me.cortex.voxy.commonImpl.VoxyCommon;
import me.cortex.voxy.commonImpl.WorldIdentifier;
import me.cortex.voxy.compat.core.impl.DynamicBlockEntityOverlay;
import me.cortex.voxy.compat.core.impl.StaticBlockModelOverlay;

import net.minecraft.client.multiplayer.ClientChunkCache;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.DataLayer;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.lighting.LevelLightEngine;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ClientLevel.class)
public abstract class ClientLevelBlockEntityUpdateMixin {
    @Shadow
    public abstract ClientChunkCache getChunkSource();

    @Inject(method = "setBlocksDirty", at = @At("TAIL"))
    private void voxyCompat$ingestBlockEntityStateChanges(BlockPos pos,
                                                          BlockState oldState,
                                                          BlockState updatedState,
                                                          CallbackInfo ci) {
        Level level = (Level) (Object) this;
        // Only the loss of a block entity clears its dynamic entry; a new block entity is tracked
        // through the setBlockEntity hooks.
        if (oldState.hasBlockEntity() && !updatedState.hasBlockEntity()) {
            DynamicBlockEntityOverlay.forget(level, pos);
        }
        StaticBlockModelOverlay.update(level, pos, updatedState);
        // States are compared by reference. Plain block changes, where neither state has a block
        // entity, are not re-ingested here.
        if (oldState == updatedState || (!oldState.hasBlockEntity() && !updatedState.hasBlockEntity())) {
            return;
        }
        // There is nothing to ingest into without a running Voxy instance or while ingest is
        // disabled in the config.
        if (VoxyCommon.getInstance() == null || !VoxyConfig.CONFIG.ingestEnabled) {
            return;
        }

        WorldIdentifier worldId = WorldIdentifier.of(level);
        if (worldId == null) {
            return;
        }

        SectionPos sectionPos = SectionPos.of(pos);
        // The false flag makes getChunk return null instead of loading when no FULL chunk is
        // present. Shifting by 4 floors toward negative infinity, so x = -1 maps to chunk -1.
        ChunkAccess chunk = level.getChunk(pos.getX() >> 4, pos.getZ() >> 4, ChunkStatus.FULL, false);
        if (chunk == null) {
            return;
        }

        // The index is counted from the lowest section: with minY -64 the base is -4, so y = 20
        // (section 1) gives index 5.
        int sectionIndex = sectionPos.y() - (level.getMinY() >> 4);
        if (sectionIndex < 0 || sectionIndex >= chunk.getSections().length) {
            return;
        }

        LevelChunkSection section = chunk.getSection(sectionIndex);
        LevelLightEngine lightEngine = level.getLightEngine();
        // Each layer is copied so ingest gets its own snapshot; null is passed on when no light
        // data exists for the section.
        DataLayer blockLight = lightEngine.getLayerListener(LightLayer.BLOCK).getDataLayerData(sectionPos);
        DataLayer skyLight = lightEngine.getLayerListener(LightLayer.SKY).getDataLayerData(sectionPos);
        VoxelIngestService.rawIngest(worldId,
                section,
                sectionPos.x(),
                sectionPos.y(),
                sectionPos.z(),
                blockLight == null ? null : blockLight.copy(),
                skyLight == null ? null : skyLight.copy());
    }
}
