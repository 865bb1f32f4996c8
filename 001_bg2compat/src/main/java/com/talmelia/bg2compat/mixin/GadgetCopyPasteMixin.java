/*
 * Hooks the end of the copy gadget's store step on the server and records a capture for each block
 * entity in the copied box that a registered handler matches. It reads both copy corners from the
 * gadget and clears that gadget's old captures. It then scans every position, asks the registry
 * for a handler, and stores each non-null result under its offset from the start corner.
 * BuildingUtilsMixin later reads these entries back by the same gadget UUID.
 */
package com.talmelia.bg2compat.mixin;

import com.direwolf20.buildinggadgets2.common.items.GadgetCopyPaste;
import com.direwolf20.buildinggadgets2.util.GadgetNBT;
import com.direwolf20.buildinggadgets2.util.context.ItemActionContext;
import com.talmelia.bg2compat.BG2Compat;
import com.talmelia.bg2compat.api.BlockCopyHandler;
import com.talmelia.bg2compat.api.CaptureResult;
import com.talmelia.bg2compat.api.CopyHandlerRegistry;
import com.talmelia.bg2compat.data.BG2CompatCaptureData;
import com.talmelia.bg2compat.data.CaptureEntry;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Hooks {@link GadgetCopyPaste#buildAndStore} to run AFTER BG2's region scan completes.
 *
 * <p>Captures every block entity in the copied region that has a {@link CopyHandlerRegistry}
 * handler, storing it per gadget UUID and copy-relative position in {@link BG2CompatCaptureData}.
 * Runs server-side only.
 */
@Mixin(GadgetCopyPaste.class)
public class GadgetCopyPasteMixin {

    /**
     * The TAIL injection runs only after buildAndStore finishes normally, so it sees whatever that
     * method wrote to the gadget.
     */
    @Inject(method = "buildAndStore", at = @At("TAIL"))
    private void bg2compat$captureHandledBlocks(ItemActionContext context, ItemStack gadget, CallbackInfo ci) {
        Level level = context.level();
        if (level.isClientSide()) {
            return;
        }

        BlockPos copyStart = GadgetNBT.getCopyStartPos(gadget);
        BlockPos copyEnd = GadgetNBT.getCopyEndPos(gadget);

        BG2Compat.LOGGER.debug("[capture] buildAndStore server-side; start={} end={}", copyStart, copyEnd);

        // BG2 uses GadgetNBT.nullPos as the unset sentinel. If either pos is unset, the region
        // is invalid — bail.
        if (copyStart.equals(GadgetNBT.nullPos) || copyEnd.equals(GadgetNBT.nullPos)) {
            return;
        }

        UUID gadgetUuid = GadgetNBT.getUUID(gadget);
        ServerLevel serverLevel = (ServerLevel) level;

        BG2CompatCaptureData store = BG2CompatCaptureData.get(serverLevel);
        // Wipe this gadget's previous capture so repeated copies don't accumulate stale entries.
        store.clear(gadgetUuid);

        int captured = 0;
        int blockEntitiesSeen = 0;
        // betweenClosed includes both corners and reuses one mutable BlockPos, which is why
        // positions are made immutable before being passed on or stored. For example, corners
        // (0,0,0) and (1,0,2) visit 2*1*3 = 6 positions.
        for (BlockPos pos : BlockPos.betweenClosed(copyStart, copyEnd)) {
            BlockEntity blockEntity = serverLevel.getBlockEntity(pos);
            // Positions without a block entity are skipped before the lookup, so handlers here
            // only ever receive a non-null block entity.
            if (blockEntity == null) continue;
            blockEntitiesSeen++;

            BlockState state = serverLevel.getBlockState(pos);
            Optional<BlockCopyHandler> handler = CopyHandlerRegistry.find(state, blockEntity);
            if (handler.isEmpty()) {
                BG2Compat.LOGGER.debug("[capture] no handler for {} (be={}) at {}",
                    state.getBlock(), blockEntity.getClass().getName(), pos);
                continue;
            }

            // Each handler call is guarded, so a block whose handler throws is logged and skipped
            // rather than aborting the rest of the scan.
            try {
                CaptureResult result = handler.get().capture(
                    serverLevel, pos.immutable(), state, blockEntity, serverLevel.registryAccess()
                );
                if (result == null) continue;

                // Stores the offset from copyStart. For example, pos (105,64,210) with start
                // (100,60,200) is stored at (5,4,10). BuildingUtilsMixin compares these keys
                // against positions already queued in a build.
                BlockPos relativePos = pos.subtract(copyStart).immutable();
                store.put(gadgetUuid, relativePos, new CaptureEntry(
                    result.blockState(), result.restoreNbt(), result.requiredItems()
                ));
                captured++;
                BG2Compat.LOGGER.debug("[capture] stored {} at rel={} ({} required items)",
                    state.getBlock(), relativePos, result.requiredItems().size());
            } catch (Exception e) {
                BG2Compat.LOGGER.error("[capture] handler threw for {} at {}", state.getBlock(), pos, e);
            }
        }

        BG2Compat.LOGGER.debug("[capture] uuid={} done: {} block entities scanned, {} captured",
            gadgetUuid, blockEntitiesSeen, captured);
    }

}
