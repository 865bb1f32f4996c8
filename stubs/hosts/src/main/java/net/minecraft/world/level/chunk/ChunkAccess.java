/* Stand-in for Minecraft's ChunkAccess: a chunk's position and sections. */
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.ChunkPos;

public abstract class ChunkAccess {
    protected final ChunkPos chunkPos;
    protected final LevelChunkSection[] sections;

    protected ChunkAccess(ChunkPos chunkPos, int sectionCount) {
        this.chunkPos = chunkPos;
        this.sections = new LevelChunkSection[sectionCount];
        for (int i = 0; i < sectionCount; i++) {
            sections[i] = new LevelChunkSection();
        }
    }

    public ChunkPos getPos() {
        return chunkPos;
    }

    public LevelChunkSection[] getSections() {
        return sections;
    }

    public LevelChunkSection getSection(int index) {
        return sections[index];
    }
}
