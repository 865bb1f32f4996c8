package com.talmelia.bg2compat.mixin;

import com.direwolf20.buildinggadgets2.common.events.ServerBuildList;
import com.direwolf20.buildinggadgets2.common.events.ServerTickHandler;
import com.direwolf20.buildinggadgets2.util.BuildingUtils;
import com.direwolf20.buildinggadgets2.util.GadgetNBT;
import com.direwolf20.buildinggadgets2.util.datatypes.StatePos;
import com.talmelia.bg2compat.BG2Compat;
import com.talmelia.bg2compat.data.BG2CompatCaptureData;
import com.talmelia.bg2compat.data.CaptureEntry;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * After every server-side {@link BuildingUtils#build} call, queues {@code BUILD} actions into the
 * returned build for all captured positions of the gadget that BG2 did not already queue.
 *
 * <p>The injection runs at {@code RETURN} so the build's UUID is known and we can add to the
 * matching {@code ServerBuildList}.
 */
@Mixin(BuildingUtils.class)
public class BuildingUtilsMixin {

    /**
     * Runs at RETURN, after BG2 has queued its own actions, so the return value already holds the
     * build UUID.
     */
    @Inject(method = "build", at = @At("RETURN"))
    private static void bg2compat$queueCapturedBlocks(Level level, Player player,
                                                      ArrayList<StatePos> blockPosList, BlockPos lookingAt,
                                                      ItemStack gadget, boolean needItems,
                                                      CallbackInfoReturnable<UUID> cir) {
        // The capture store is server-only saved data.
        if (level.isClientSide()) return;

        UUID gadgetUuid = GadgetNBT.getUUID(gadget);
        BG2CompatCaptureData store = BG2CompatCaptureData.get((ServerLevel) level);
        // With nothing captured for this gadget, the build stays exactly as BG2 queued it.
        if (!store.hasGadget(gadgetUuid)) return;

        UUID buildUUID = cir.getReturnValue();
        byte renderType = GadgetNBT.getRenderTypeByte(gadget);

        // Snapshot any positions already present in this build so captured blocks BG2 queued
        // itself aren't added twice.
        Set<BlockPos> alreadyQueued = new HashSet<>();
        // When no list exists yet for this build UUID, no positions are treated as queued and
        // every captured position is added.
        ServerBuildList existing = ServerTickHandler.buildMap.get(buildUUID);
        if (existing != null) {
            // Queued positions are compared directly with the store's relative keys, so both must
            // use the same copy-relative coordinates.
            for (StatePos sp : existing.statePosList) {
                alreadyQueued.add(sp.pos);
            }
        }

        int added = 0;
        for (Map.Entry<BlockPos, CaptureEntry> e : store.entriesFor(gadgetUuid)) {
            BlockPos relPos = e.getKey();
            if (alreadyQueued.contains(relPos)) continue;

            // Queues the captured state at its relative position into the same build. BG2's render
            // type, item requirement, player and anchor are carried over.
            ServerTickHandler.addToMap(buildUUID,
                new StatePos(e.getValue().blockState(), relPos),
                level, renderType,
                player, needItems, false,
                gadget, ServerBuildList.BuildType.BUILD, true, lookingAt);
            added++;
        }

        BG2Compat.LOGGER.debug(
            "[paste-inject] re-queued {} captured position(s) BG2 skipped into build {}",
            added, buildUUID);
    }
}
