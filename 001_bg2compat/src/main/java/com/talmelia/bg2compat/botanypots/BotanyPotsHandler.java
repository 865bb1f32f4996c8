package com.talmelia.bg2compat.botanypots;

import com.talmelia.bg2compat.api.BlockCopyHandler;
import com.talmelia.bg2compat.api.CaptureResult;

import java.util.ArrayList;
import java.util.List;

import net.darkhax.botanypots.common.impl.block.entity.AbstractBotanyPotBlockEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * Captures Botany Pots so they can be copied and pasted.
 *
 * <p>The pot's NBT is kept, but the growth-progress fields are stripped. The pot item and the
 * non-empty soil / seed / harvest slot items are reported as {@link CaptureResult#requiredItems}.
 */
public class BotanyPotsHandler implements BlockCopyHandler {

    /** Per-cycle progress fields to remove so the pot regrows from scratch. */
    private static final String[] PROGRESS_KEYS = {
        "growth_time", "grow_cooldown", "bonemeal_cooldown", "comparator_level", "export_delay"
    };

    @Override
    public boolean matches(BlockState state, @Nullable BlockEntity blockEntity) {
        // Matches on the block-entity type alone and ignores the state. A null block entity never
        // matches.
        return blockEntity instanceof AbstractBotanyPotBlockEntity;
    }

    @Override
    @Nullable
    public CaptureResult capture(ServerLevel level, BlockPos pos, BlockState state,
                                 BlockEntity blockEntity, HolderLookup.Provider registries) {
        // Returning null tells the caller to skip this block.
        if (!(blockEntity instanceof AbstractBotanyPotBlockEntity pot)) {
            return null;
        }

        // The full-metadata save also includes the block-entity id and position keys alongside the
        // pot's own data.
        CompoundTag restoreNbt = pot.saveWithFullMetadata(registries);
        // Removing a key that is absent does nothing, so pots missing some of these fields are
        // fine.
        for (String key : PROGRESS_KEYS) {
            restoreNbt.remove(key);
        }

        List<ItemStack> requiredItems = new ArrayList<>();

        // The pot item itself, unless the block has no item form.
        ItemStack potItem = new ItemStack(state.getBlock());
        // A block with no item form gives an air stack. It is left out so air is never listed as a
        // required item.
        if (!potItem.is(Items.AIR)) {
            requiredItems.add(potItem);
        }

        // Slot items captured from the source pot's inventory.
        addSlot(requiredItems, pot.getSoilItem());
        addSlot(requiredItems, pot.getSeedItem());
        addSlot(requiredItems, pot.getHarvestItem());

        return new CaptureResult(state, restoreNbt, requiredItems);
    }

    /**
     * Empty slots add nothing. Non-empty stacks are copied, so later changes to the pot's
     * inventory don't alter the list.
     */
    private static void addSlot(List<ItemStack> requiredItems, ItemStack stack) {
        if (!stack.isEmpty()) {
            requiredItems.add(stack.copy());
        }
    }
}
