/*
 * Stand-in for Botany Pots' AbstractBotanyPotBlockEntity: a pot's soil, seed and harvest slots
 * and its growth progress, saved to and loaded from NBT.
 */
package net.darkhax.botanypots.common.impl.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public abstract class AbstractBotanyPotBlockEntity extends BlockEntity {
    private ItemStack soil = ItemStack.EMPTY;
    private ItemStack seed = ItemStack.EMPTY;
    private ItemStack harvest = ItemStack.EMPTY;
    private int growthTime;
    private int growCooldown;

    protected AbstractBotanyPotBlockEntity(BlockPos pos, BlockState state) {
        super(pos, state);
    }

    public ItemStack getSoilItem() { return soil; }
    public ItemStack getSeedItem() { return seed; }
    public ItemStack getHarvestItem() { return harvest; }
    public int getGrowthTime() { return growthTime; }

    public void setSoilItem(ItemStack soil) { this.soil = soil; }
    public void setSeedItem(ItemStack seed) { this.seed = seed; }
    public void setHarvestItem(ItemStack harvest) { this.harvest = harvest; }

    public void setGrowth(int growthTime, int growCooldown) {
        this.growthTime = growthTime;
        this.growCooldown = growCooldown;
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        tag.put("soil", soil.saveOptional(registries));
        tag.put("seed", seed.saveOptional(registries));
        tag.put("harvest", harvest.saveOptional(registries));
        tag.putInt("growth_time", growthTime);
        tag.putInt("grow_cooldown", growCooldown);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        soil = ItemStack.parseOptional(registries, tag.getCompound("soil"));
        seed = ItemStack.parseOptional(registries, tag.getCompound("seed"));
        harvest = ItemStack.parseOptional(registries, tag.getCompound("harvest"));
        growthTime = tag.getInt("growth_time");
        growCooldown = tag.getInt("grow_cooldown");
    }
}
