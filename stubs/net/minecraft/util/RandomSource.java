// Stand-in for Minecraft's RandomSource: a seeded random number source (same seed, same sequence).
package net.minecraft.util;

import java.util.Random;

/**
 * Only these six draws exist here; the game's RandomSource also offers forking, ranged draws and
 * reseeding.
 */
public interface RandomSource {
    static RandomSource create() {
        return new Seeded(new Random());
    }

    static RandomSource create(long seed) {
        return new Seeded(new Random(seed));
    }

    int nextInt(int bound);

    long nextLong();

    boolean nextBoolean();

    float nextFloat();

    double nextDouble();

    double nextGaussian();

    /** The one implementation: java.util.Random underneath. */
    final class Seeded implements RandomSource {
        private final Random random;

        private Seeded(Random random) {
            this.random = random;
        }

        @Override
        public int nextInt(int bound) {
            return random.nextInt(bound);
        }

        @Override
        public long nextLong() {
            return random.nextLong();
        }

        @Override
        public boolean nextBoolean() {
            return random.nextBoolean();
        }

        @Override
        public float nextFloat() {
            return random.nextFloat();
        }

        @Override
        public double nextDouble() {
            return random.nextDouble();
        }

        @Override
        public double nextGaussian() {
            return random.nextGaussian();
        }
    }
}
