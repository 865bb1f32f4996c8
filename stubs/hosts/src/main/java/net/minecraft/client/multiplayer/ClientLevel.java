/* Stand-in for Minecraft's ClientLevel: the level the client shows, holding the chunks it was sent. */
package net.minecraft.client.multiplayer;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.CardinalLighting;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class ClientLevel extends Level {
    private final ClientChunkCache chunkSource = new ClientChunkCache(this);

    public ClientLevel(ResourceKey<Level> dimension) {
        super(true, dimension);
    }

    public ClientChunkCache getChunkSource() {
        return chunkSource;
    }

    public CardinalLighting cardinalLighting() {
        return CardinalLighting.DEFAULT;
    }

    /** Marks the sections around the block for a rebuild; the stand-in renderer draws no terrain to rebuild. */
    @Override
    public void setBlocksDirty(BlockPos pos, BlockState oldState, BlockState newState) {
    }
}
