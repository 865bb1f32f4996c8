package com.talmelia.bg2compat.paste;

import com.direwolf20.buildinggadgets2.common.blockentities.RenderBlockBE;
import com.direwolf20.buildinggadgets2.common.blocks.RenderBlock;
import com.direwolf20.buildinggadgets2.common.events.ServerBuildList;
import com.direwolf20.buildinggadgets2.setup.Registration;
import com.direwolf20.buildinggadgets2.util.BuildingUtils;
import com.direwolf20.buildinggadgets2.util.GadgetNBT;
import com.direwolf20.buildinggadgets2.util.datatypes.StatePos;
import com.talmelia.bg2compat.BG2Compat;
import com.talmelia.bg2compat.data.BG2CompatCaptureData;
import com.talmelia.bg2compat.data.CaptureEntry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Handles the per-block placement step of a {@link ServerBuildList} for captured blocks,
 * placing them as {@link RenderBlock}s carrying the captured block-entity data. Returns
 * {@code true} when the head of the queue was handled here; {@code false} to fall through
 * to the normal behaviour.
 */
public final class PasteInterception {

    /**
     * Tracks which missing-item shortages we've already surfaced for a given paste build,
     * so repeats are not sent to the player again.
     */
    private static final Map<UUID, Set<String>> REPORTED_SHORTAGES = new HashMap<>();

    private PasteInterception() {}

    /**
     * Handles at most one queue entry per call, only the head. A false return leaves the queue
     * untouched so the normal path can process that same entry.
     */
    public static boolean handle(ServerBuildList serverBuildList, Player player) {
        Level level = serverBuildList.level;
        if (level.isClientSide) return false;
        if (serverBuildList.statePosList.isEmpty()) {
            // An empty queue means the build is finished, so its shortage record is dropped to
            // keep the map from growing across builds.
            REPORTED_SHORTAGES.remove(serverBuildList.buildUUID);
            return false;
        }

        UUID gadgetUuid = GadgetNBT.getUUID(serverBuildList.gadget);
        BG2CompatCaptureData data = BG2CompatCaptureData.get((ServerLevel) level);
        if (!data.hasGadget(gadgetUuid)) return false;

        // Peek the next state without removing it yet. If we don't have a capture entry for it
        // we let vanilla handle it.
        StatePos next = serverBuildList.statePosList.get(0);
        // Captures are keyed by the queue's relative position, not by the world position computed
        // below.
        CaptureEntry entry = data.get(gadgetUuid, next.pos);
        if (entry == null) return false;

        // Matched a capture entry — remove this entry from the queue and try to place it ourselves.
        serverBuildList.statePosList.remove(0);
        // Relative to world, e.g. (1,0,2) offset by lookingAt (10,64,-5) gives (11,64,-3).
        BlockPos worldPos = next.pos.offset(serverBuildList.lookingAt);
        BlockState buildState = next.state;

        // If the block can't survive here yet, re-queue it once for a retry.
        if (!buildState.canSurvive(level, worldPos)) {
            // Each world position gets one retry. A second failure drops the entry, since it was
            // already removed from the queue and is not re-added.
            if (!serverBuildList.retryList.contains(worldPos)) {
                serverBuildList.statePosList.add(next);
                serverBuildList.retryList.add(worldPos);
            }
            return true; // Consumed by interception; do not run vanilla logic.
        }
        if (!level.getBlockState(worldPos).canBeReplaced()) {
            BG2Compat.LOGGER.debug("[paste] target {} not replaceable at {}, skipping",
                    level.getBlockState(worldPos).getBlock(), worldPos);
            // The entry stays removed and no items are charged.
            return true;
        }

        // Simulate the item removal before placing; skip the block if the player lacks the items.
        boolean needsItems = !player.isCreative() && serverBuildList.needItems;
        // The true flag only simulates the removal. Items are taken later, once the RenderBlock is
        // confirmed, so a failed placement costs the player nothing.
        boolean hasItems = !needsItems
                || BuildingUtils.removeStacksFromInventory(player, entry.freshItems(), true, serverBuildList.boundPos, serverBuildList.getDirection());
        if (!hasItems) {
            reportMissingItems(serverBuildList, player, buildState, entry);
            return true;
        }

        boolean placed = level.setBlockAndUpdate(worldPos, Registration.RenderBlock.get().defaultBlockState());
        RenderBlockBE rbe = level.getBlockEntity(worldPos) instanceof RenderBlockBE be ? be : null;
        // The entry is already dequeued, so a failed placement is dropped, not retried.
        if (!placed || rbe == null) {
            BG2Compat.LOGGER.warn("[paste] failed to place RenderBlock at {} (placed={}, be={})", worldPos, placed, rbe);
            return true;
        }
        if (needsItems) {
            BuildingUtils.removeStacksFromInventory(player, entry.freshItems(), false, serverBuildList.boundPos, serverBuildList.getDirection());
        }

        rbe.setRenderData(Blocks.AIR.defaultBlockState(), buildState, serverBuildList.renderType);
        // The tag is copied so the block entity doesn't share the capture entry's stored tag.
        rbe.setBlockEntityData(entry.restoreNbt().copy());
        BG2Compat.LOGGER.debug("[paste] placed {} at {}", buildState.getBlock(), worldPos);
        return true;
    }

    private static void reportMissingItems(ServerBuildList serverBuildList, Player player, BlockState buildState, CaptureEntry entry) {
        // Check each stack on its own to find the short ones. If none is short on its own,
        // list every fresh item we need so the player knows what to gather.
        List<String> missing = new ArrayList<>();
        for (ItemStack need : entry.freshItems()) {
            // Each stack is checked alone because the combined check can fail while every single
            // stack passes, for example two stacks drawing on the same supply.
            if (!BuildingUtils.removeStacksFromInventory(player, List.of(need), true, serverBuildList.boundPos, serverBuildList.getDirection())) {
                missing.add(need.getCount() + "x " + need.getHoverName().getString());
            }
        }
        if (missing.isEmpty()) {
            for (ItemStack need : entry.freshItems()) {
                missing.add(need.getCount() + "x " + need.getHoverName().getString());
            }
        }
        Set<String> seen = REPORTED_SHORTAGES.computeIfAbsent(serverBuildList.buildUUID, k -> new HashSet<>());
        // The seen::add filter both records and filters the lines. A line includes its count, so
        // the same item reappears if a different amount is needed.
        List<String> newlyMissing = missing.stream().filter(seen::add).toList();
        if (newlyMissing.isEmpty()) return; // Already told the player about these.
        player.displayClientMessage(
                Component.translatable("bg2compat.message.missing_items", buildState.getBlock().getName(), String.join(", ", newlyMissing)),
                false);
        BG2Compat.LOGGER.debug("[paste] missing items for {}: {}", buildState.getBlock(), newlyMissing);
    }
}
