/*
 * Stand-in for Building Gadgets 2's ServerTickHandler: each server tick, every build hands its
 * queue head to build (or exchange), which places it as a render block turning into the queued
 * state. A build whose queue is empty ends.
 */
package com.direwolf20.buildinggadgets2.common.events;

import com.direwolf20.buildinggadgets2.common.blockentities.RenderBlockBE;
import com.direwolf20.buildinggadgets2.setup.Registration;
import com.direwolf20.buildinggadgets2.util.BuildingUtils;
import com.direwolf20.buildinggadgets2.util.datatypes.StatePos;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class ServerTickHandler {
    public static final Map<UUID, ServerBuildList> buildMap = new HashMap<>();

    public static void addToMap(UUID buildUUID, StatePos statePos, Level level, byte renderType, Player player,
                                boolean needItems, boolean returnItems, ItemStack gadget,
                                ServerBuildList.BuildType buildType, boolean dropContents, BlockPos lookingAt) {
        buildMap.computeIfAbsent(buildUUID, uuid -> new ServerBuildList(level, uuid, player, buildType, needItems, renderType, gadget, lookingAt))
                .statePosList.add(statePos);
    }

    public static void handleTickEndEvent() {
        for (ServerBuildList list : List.copyOf(buildMap.values())) {
            if (list.buildType == ServerBuildList.BuildType.EXCHANGE) {
                exchange(list, list.player);
            } else {
                build(list, list.player);
            }
        }
    }

    public static void build(ServerBuildList serverBuildList, Player player) {
        if (serverBuildList.statePosList.isEmpty()) {
            buildMap.remove(serverBuildList.buildUUID);
            return;
        }
        StatePos next = serverBuildList.statePosList.remove(0);
        BlockPos pos = next.pos.offset(serverBuildList.lookingAt);
        if (serverBuildList.level.getBlockState(pos).canBeReplaced()) {
            place(serverBuildList, player, next.state, pos);
        }
    }

    /** Like build, but replaces what stands at the target. */
    public static void exchange(ServerBuildList serverBuildList, Player player) {
        if (serverBuildList.statePosList.isEmpty()) {
            buildMap.remove(serverBuildList.buildUUID);
            return;
        }
        StatePos next = serverBuildList.statePosList.remove(0);
        place(serverBuildList, player, next.state, next.pos.offset(serverBuildList.lookingAt));
    }

    private static void place(ServerBuildList list, Player player, BlockState state, BlockPos pos) {
        if (list.needItems && !player.isCreative() && !BuildingUtils.removeStacksFromInventory(player,
                List.of(new ItemStack(state.getBlock())), false, list.boundPos, list.getDirection())) {
            return;
        }
        BlockState old = list.level.getBlockState(pos);
        list.level.setBlockAndUpdate(pos, Registration.RenderBlock.get().defaultBlockState());
        if (list.level.getBlockEntity(pos) instanceof RenderBlockBE renderBlock) {
            renderBlock.setRenderData(old, state, list.renderType);
        }
    }
}
