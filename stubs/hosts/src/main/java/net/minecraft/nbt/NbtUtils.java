/* Stand-in for Minecraft's NbtUtils: block states to and from NBT by block id. */
package net.minecraft.nbt;

import net.minecraft.core.HolderGetter;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public final class NbtUtils {
    private NbtUtils() {
    }

    public static CompoundTag writeBlockState(BlockState state) {
        CompoundTag tag = new CompoundTag();
        tag.putString("Name", BuiltInRegistries.BLOCK.getKey(state.getBlock()));
        return tag;
    }

    /** An unknown block id reads back as air. */
    public static BlockState readBlockState(HolderGetter<Block> blocks, CompoundTag tag) {
        return blocks.get(tag.getString("Name")).map(Block::defaultBlockState).orElse(Blocks.AIR.defaultBlockState());
    }
}
