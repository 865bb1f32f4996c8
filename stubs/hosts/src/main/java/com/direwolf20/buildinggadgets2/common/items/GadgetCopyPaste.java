/*
 * Stand-in for Building Gadgets 2's copy-paste gadget. buildAndStore copies the region between the
 * gadget's corners: the states relative to the copy start, leaving out air and blocks that have a
 * block entity. paste hands that copy to BuildingUtils.build at the clicked position.
 */
package com.direwolf20.buildinggadgets2.common.items;

import com.direwolf20.buildinggadgets2.util.BuildingUtils;
import com.direwolf20.buildinggadgets2.util.GadgetNBT;
import com.direwolf20.buildinggadgets2.util.context.ItemActionContext;
import com.direwolf20.buildinggadgets2.util.datatypes.StatePos;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

public class GadgetCopyPaste extends Item {
    /** The stored copies by gadget UUID. */
    private static final Map<UUID, ArrayList<StatePos>> COPIES = new HashMap<>();

    public void buildAndStore(ItemActionContext context, ItemStack gadget) {
        BlockPos start = GadgetNBT.getCopyStartPos(gadget);
        BlockPos end = GadgetNBT.getCopyEndPos(gadget);
        if (start.equals(GadgetNBT.nullPos) || end.equals(GadgetNBT.nullPos)) {
            return;
        }
        ArrayList<StatePos> copy = new ArrayList<>();
        for (BlockPos pos : BlockPos.betweenClosed(start, end)) {
            BlockState state = context.level().getBlockState(pos);
            if (!state.isAir() && !state.hasBlockEntity()) {
                copy.add(new StatePos(state, pos.subtract(start)));
            }
        }
        COPIES.put(GadgetNBT.getUUID(gadget), copy);
    }

    /** Returns the build's UUID. */
    public UUID paste(ItemActionContext context, ItemStack gadget) {
        ArrayList<StatePos> copy = COPIES.getOrDefault(GadgetNBT.getUUID(gadget), new ArrayList<>());
        return BuildingUtils.build(context.level(), context.player(), new ArrayList<>(copy), context.pos(), gadget, true);
    }
}
