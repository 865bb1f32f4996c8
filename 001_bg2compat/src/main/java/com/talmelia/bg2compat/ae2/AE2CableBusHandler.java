package com.talmelia.bg2compat.ae2;

import appeng.api.parts.IFacadePart;
import appeng.api.parts.IPart;
import appeng.api.parts.IPartHost;

import com.talmelia.bg2compat.api.BlockCopyHandler;
import com.talmelia.bg2compat.api.CaptureResult;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * Captures AE2 cable buses so they can be copied and pasted.
 *
 * <p>The bus's full NBT is kept. The items of its parts (the cable in the centre too) and of its
 * facades are reported as {@link CaptureResult#requiredItems}.
 */
public class AE2CableBusHandler implements BlockCopyHandler {

    @Override
    public boolean matches(BlockState state, @Nullable BlockEntity blockEntity) {
        // The cable bus block entity is AE2's part host. A null block entity never matches.
        return blockEntity instanceof IPartHost;
    }

    @Override
    @Nullable
    public CaptureResult capture(ServerLevel level, BlockPos pos, BlockState state,
                                 BlockEntity blockEntity, HolderLookup.Provider registries) {
        if (!(blockEntity instanceof IPartHost host)) {
            return null;
        }

        CompoundTag restoreNbt = blockEntity.saveWithFullMetadata(registries);

        List<ItemStack> requiredItems = new ArrayList<>();
        // A null side is the centre of the bus, where the cable sits.
        addPart(requiredItems, host.getPart(null));
        for (Direction side : Direction.values()) {
            addPart(requiredItems, host.getPart(side));
            IFacadePart facade = host.getFacadeContainer().getFacade(side);
            if (facade != null && !facade.getItemStack().isEmpty()) {
                requiredItems.add(facade.getItemStack().copy());
            }
        }

        return new CaptureResult(state, restoreNbt, requiredItems);
    }

    private static void addPart(List<ItemStack> requiredItems, @Nullable IPart part) {
        if (part != null) {
            ItemStack stack = new ItemStack(part.getPartItem());
            if (!stack.isEmpty()) {
                requiredItems.add(stack);
            }
        }
    }
}
