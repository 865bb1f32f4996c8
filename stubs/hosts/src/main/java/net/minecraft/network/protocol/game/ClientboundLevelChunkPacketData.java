/* Stand-in for Minecraft's ClientboundLevelChunkPacketData: a chunk's sections as the server sends them. */
package net.minecraft.network.protocol.game;

import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.levelgen.Heightmap;

public class ClientboundLevelChunkPacketData {
    private final FriendlyByteBuf buffer = new FriendlyByteBuf();

    public ClientboundLevelChunkPacketData(LevelChunk chunk) {
        for (LevelChunkSection section : chunk.getSections()) {
            section.write(buffer);
        }
    }

    public FriendlyByteBuf getReadBuffer() {
        // Returns the one shared buffer, so reads continue where the last stopped; Minecraft wraps
        // the bytes afresh on each call.
        return buffer;
    }

    public Map<Heightmap.Types, long[]> getHeightmaps() {
        return Map.of();
    }

    /** Block-entity data is not sent by this stand-in. */
    public Consumer<BlockEntityTagOutput> getBlockEntitiesTagsConsumer(int chunkX, int chunkZ) {
        return output -> { };
    }

    @FunctionalInterface
    public interface BlockEntityTagOutput {
        void accept(BlockPos pos, CompoundTag tag);
    }
}
