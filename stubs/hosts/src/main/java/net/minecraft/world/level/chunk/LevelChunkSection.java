/* Stand-in for Minecraft's LevelChunkSection: the 16x16x16 block states of one section. */
package net.minecraft.world.level.chunk;

import java.util.Arrays;
import java.util.function.Predicate;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class LevelChunkSection {
    private final BlockState[] states = new BlockState[4096];
    private int nonAir;

    public LevelChunkSection() {
        Arrays.fill(states, Blocks.AIR.defaultBlockState());
    }

    public BlockState getBlockState(int x, int y, int z) {
        return states[y << 8 | z << 4 | x];
    }

    /** Returns the state that was there. */
    public BlockState setBlockState(int x, int y, int z, BlockState state) {
        BlockState old = states[y << 8 | z << 4 | x];
        states[y << 8 | z << 4 | x] = state;
        nonAir += (state.isAir() ? 0 : 1) - (old.isAir() ? 0 : 1);
        return old;
    }

    public boolean hasOnlyAir() {
        return nonAir == 0;
    }

    public boolean maybeHas(Predicate<BlockState> predicate) {
        // Checks the stored states exactly; Minecraft checks the palette, which may list states no
        // longer placed.
        return Arrays.stream(states).distinct().anyMatch(predicate);
    }

    /** Writes the states as block ids, as a chunk packet carries them. */
    public void write(FriendlyByteBuf buffer) {
        // Writes no block count, palette or biomes, unlike Minecraft.
        for (BlockState state : states) {
            buffer.writeVarInt(BuiltInRegistries.BLOCK.getId(state.getBlock()));
        }
    }

    public void read(FriendlyByteBuf buffer) {
        for (int i = 0; i < states.length; i++) {
            setBlockState(i & 15, i >> 8, i >> 4 & 15, BuiltInRegistries.BLOCK.byId(buffer.readVarInt()).defaultBlockState());
        }
    }
}
