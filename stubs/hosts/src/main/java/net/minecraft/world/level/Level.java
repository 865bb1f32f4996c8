/*
 * Stand-in for Minecraft's Level: chunks of block states and block entities in one dimension
 * (y from -64 to 320). A server level generates empty chunks on demand; a client level holds only
 * the chunks it was sent.
 */
package net.minecraft.world.level;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.lighting.LevelLightEngine;

public abstract class Level implements BlockAndTintGetter {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create("dimension", "minecraft:overworld");
    private static final HolderLookup.Provider REGISTRIES = new HolderLookup.Provider() {
    };
    public final boolean isClientSide;
    private final ResourceKey<Level> dimension;
    private final Map<Long, LevelChunk> chunks = new HashMap<>();
    private final LevelLightEngine lightEngine = new LevelLightEngine();

    protected Level(boolean isClientSide, ResourceKey<Level> dimension) {
        this.isClientSide = isClientSide;
        this.dimension = dimension;
    }

    public boolean isClientSide() {
        return isClientSide;
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    public HolderLookup.Provider registryAccess() {
        return REGISTRIES;
    }

    public LevelLightEngine getLightEngine() {
        return lightEngine;
    }

    /**
     * Fixed for every dimension here, whereas Minecraft reads the height from the dimension type.
     */
    public int getMinY() {
        return -64;
    }

    public int getMaxY() {
        return 320;
    }

    public int getSectionsCount() {
        return (getMaxY() - getMinY()) >> 4;
    }

    public int getSectionIndex(int y) {
        return (y >> 4) - (getMinY() >> 4);
    }

    public LevelChunk getChunk(int x, int z) {
        // Missing chunks are created empty, without the terrain generation Minecraft's server
        // runs.
        return chunks.computeIfAbsent(ChunkPos.asLong(x, z), key -> new LevelChunk(this, new ChunkPos(x, z)));
    }

    /** Null when the chunk is absent and load is false. */
    public ChunkAccess getChunk(int x, int z, ChunkStatus status, boolean load) {
        return load ? getChunk(x, z) : chunks.get(ChunkPos.asLong(x, z));
    }

    private LevelChunk chunkAt(BlockPos pos) {
        // Out-of-range heights give plain air from getBlockState here, where Minecraft gives void
        // air.
        if (pos.getY() < getMinY() || pos.getY() >= getMaxY()) {
            return null;
        }
        return (LevelChunk) getChunk(pos.getX() >> 4, pos.getZ() >> 4, ChunkStatus.FULL, !isClientSide);
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        LevelChunk chunk = chunkAt(pos);
        return chunk == null ? Blocks.AIR.defaultBlockState() : chunk.getBlockState(pos);
    }

    public BlockEntity getBlockEntity(BlockPos pos) {
        LevelChunk chunk = chunkAt(pos);
        return chunk == null ? null : chunk.getBlockEntity(pos);
    }

    /**
     * flags is ignored, so no neighbour updates or client sync happen, unlike Minecraft.
     */
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        LevelChunk chunk = chunkAt(pos);
        BlockState old = chunk == null ? null : chunk.setBlockState(pos, state, flags);
        if (old == null) {
            return false;
        }
        setBlocksDirty(pos, old, state);
        return true;
    }

    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) {
        return setBlock(pos, state, 3);
    }

    public void setBlockEntity(BlockEntity blockEntity) {
        LevelChunk chunk = chunkAt(blockEntity.getBlockPos());
        if (chunk != null) {
            chunk.setBlockEntity(blockEntity);
        }
    }

    public void removeBlockEntity(BlockPos pos) {
        LevelChunk chunk = chunkAt(pos);
        if (chunk != null) {
            chunk.removeBlockEntity(pos);
        }
    }

    /** Tells the renderer that a block changed; nothing to redraw on the server. */
    public void setBlocksDirty(BlockPos pos, BlockState oldState, BlockState newState) {
    }

    /**
     * Ticks every block entity, whereas Minecraft ticks only those whose block supplies a ticker.
     */
    public void tickBlockEntities() {
        for (LevelChunk chunk : chunks.values().toArray(LevelChunk[]::new)) {
            chunk.getBlockEntities().forEach(BlockEntity::tick);
        }
    }
}
