/* Stand-in for Voxy's WorldSection: 32x32x32 voxels of one LOD level, reference counted. */
package me.cortex.voxy.common.world;

import java.util.concurrent.atomic.AtomicInteger;

public class WorldSection {
    public static final int RELEASE_HINT_POSSIBLE_REUSE = 1;
    public final int lvl;
    public final int x;
    public final int y;
    public final int z;
    public final long key;
    private final long[] data = new long[32 * 32 * 32];
    private final AtomicInteger references = new AtomicInteger();

    WorldSection(int lvl, int x, int y, int z) {
        this.lvl = lvl;
        this.x = x;
        this.y = y;
        this.z = z;
        this.key = WorldEngine.getWorldSectionId(lvl, x, y, z);
    }

    public static int getIndex(int x, int y, int z) {
        return y << 10 | z << 5 | x;
    }

    public long[] _unsafeGetRawDataArray() {
        return data;
    }

    WorldSection acquire() {
        references.incrementAndGet();
        return this;
    }

    public void release(int hint) {
        if (references.decrementAndGet() < 0) {
            throw new IllegalStateException("section released more often than acquired");
        }
    }
}
