package com.codahale.metrics;

import java.util.Random;

/**
 * Returns a random number that is local to the current thread.
 */
class ThreadLocalRandom extends Random {

    /**
     * One generator per thread, created lazily on the first current() call, so threads never share
     * seed state.
     */
    private static final ThreadLocal<ThreadLocalRandom> localRandom =
            new ThreadLocal<ThreadLocalRandom>() {
                @Override
                protected ThreadLocalRandom initialValue() {
                    return new ThreadLocalRandom();
                }
            };

    // same constants as Random, but must be redeclared because private
    private static final long multiplier = 0x5DEECE66DL;
    private static final long addend = 0xBL;
    private static final long mask = (1L << 48) - 1;

    /**
     * The random seed. We can't use super.seed.
     */
    private long rnd;

    /**
     * Initialization flag to permit calls to setSeed to succeed only
     * while executing the Random constructor.
     */
    boolean initialized;

    // Constructors

    /**
     * Creates a {@code ThreadLocalRandom}; seeding is only allowed
     * while the superclass constructor runs.
     */
    ThreadLocalRandom() {
        super();
        // Random's constructor calls setSeed while this flag is still false, which seeds rnd;
        // afterwards setSeed always throws.
        initialized = true;
    }

    /**
     * Returns the current thread's {@code ThreadLocalRandom}.
     *
     * @return the current thread's {@code ThreadLocalRandom}
     */
    public static ThreadLocalRandom current() {
        return localRandom.get();
    }

    /**
     * Throws {@code UnsupportedOperationException}.  Setting seeds in
     * this generator is not supported.
     *
     * @throws UnsupportedOperationException always
     */
    @Override
    public void setSeed(long seed) {
        if (initialized) {
            throw new UnsupportedOperationException();
        }
        rnd = (seed ^ multiplier) & mask;
    }

    @Override
    protected int next(int bits) {
        // 48-bit linear congruential step; returns the top bits of the new state, e.g. bits=32
        // takes bits 16 through 47.
        rnd = (rnd * multiplier + addend) & mask;
        return (int) (rnd >>> (48 - bits));
    }
}
