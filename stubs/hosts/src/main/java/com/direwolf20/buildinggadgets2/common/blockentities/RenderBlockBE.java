/*
 * Stand-in for Building Gadgets 2's RenderBlockBE: after its build animation (a few ticks) it
 * becomes its target state and loads the block-entity data it was given into the new block entity.
 */
package com.direwolf20.buildinggadgets2.common.blockentities;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class RenderBlockBE extends BlockEntity {
    private static final int ANIMATION_TICKS = 3;
    private BlockState targetBlockState;
    private CompoundTag blockEntityData;
    private int ticks;

    public RenderBlockBE(BlockPos pos, BlockState state) {
        super(pos, state);
    }

    public void setRenderData(BlockState sourceBlockState, BlockState targetBlockState, byte renderType) {
        this.targetBlockState = targetBlockState;
    }

    public void setBlockEntityData(CompoundTag blockEntityData) {
        this.blockEntityData = blockEntityData;
    }

    @Override
    public void tick() {
        if (targetBlockState == null || ++ticks < ANIMATION_TICKS) {
            return;
        }
        level.setBlockAndUpdate(worldPosition, targetBlockState);
        BlockEntity placed = level.getBlockEntity(worldPosition);
        if (blockEntityData != null && placed != null) {
            placed.loadWithComponents(blockEntityData, level.registryAccess());
        }
    }
}
