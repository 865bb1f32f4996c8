/* Stand-in for Minecraft's SingleThreadedRandomSource: a seeded random source. */
package net.minecraft.world.level.levelgen;

import java.util.Random;

import net.minecraft.util.RandomSource;

public class SingleThreadedRandomSource implements RandomSource {
    private final Random random;

    public SingleThreadedRandomSource(long seed) {
        this.random = new Random(seed);
    }

    @Override
    public int nextInt(int bound) {
        return random.nextInt(bound);
    }
}
