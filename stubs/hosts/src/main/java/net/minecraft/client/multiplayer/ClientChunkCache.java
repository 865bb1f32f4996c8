/* Stand-in for Minecraft's ClientChunkCache: takes the chunk packets the client receives. */
package net.minecraft.client.multiplayer;

import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.game.ClientboundLevelChunkPacketData;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;

public class ClientChunkCache {
    private final ClientLevel level;

    ClientChunkCache(ClientLevel level) {
        this.level = level;
    }

    public LevelChunk replaceWithPacketData(int x, int z, FriendlyByteBuf buffer, Map<Heightmap.Types, long[]> heightmaps,
                                           Consumer<ClientboundLevelChunkPacketData.BlockEntityTagOutput> blockEntities) {
        // Unlike Minecraft's ClientChunkCache, this stub has no view-range check, so it never
        // returns null for a chunk outside the client's view.
        LevelChunk chunk = level.getChunk(x, z);
        chunk.replaceWithPacketData(buffer, heightmaps, blockEntities);
        return chunk;
    }
}
