/*
 * Stand-in for Building Gadgets 2's BuildingUtils: build queues every StatePos into a new
 * ServerBuildList; removeStacksFromInventory checks or takes items from the player's inventory.
 */
package com.direwolf20.buildinggadgets2.util;

import com.direwolf20.buildinggadgets2.common.events.ServerBuildList;
import com.direwolf20.buildinggadgets2.common.events.ServerTickHandler;
import com.direwolf20.buildinggadgets2.util.datatypes.StatePos;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public final class BuildingUtils {
    private BuildingUtils() {
    }

    public static UUID build(Level level, Player player, ArrayList<StatePos> blockPosList, BlockPos lookingAt, ItemStack gadget, boolean needItems) {
        UUID buildUUID = UUID.randomUUID();
        byte renderType = GadgetNBT.getRenderTypeByte(gadget);
        for (StatePos statePos : blockPosList) {
            ServerTickHandler.addToMap(buildUUID, statePos, level, renderType, player, needItems, false, gadget,
                    ServerBuildList.BuildType.BUILD, true, lookingAt);
        }
        return buildUUID;
    }

    /**
     * True when the inventory holds all the stacks together. With simulate false they are also
     * taken. The bound inventory (boundPos, direction) is not read: none is bound here.
     */
    public static boolean removeStacksFromInventory(Player player, List<ItemStack> stacks, boolean simulate, BlockPos boundPos, Direction direction) {
        List<ItemStack> slots = player.getInventory().items;
        int[] left = slots.stream().mapToInt(ItemStack::getCount).toArray();
        for (ItemStack need : stacks) {
            int missing = need.getCount();
            for (int i = 0; i < slots.size() && missing > 0; i++) {
                if (ItemStack.isSameItemSameComponents(slots.get(i), need)) {
                    int taken = Math.min(missing, left[i]);
                    left[i] -= taken;
                    missing -= taken;
                }
            }
            if (missing > 0) {
                return false;
            }
        }
        if (!simulate) {
            for (int i = 0; i < slots.size(); i++) {
                slots.get(i).setCount(left[i]);
            }
        }
        return true;
    }
}
