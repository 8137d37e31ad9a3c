package com.codahale.metrics;

/**
 * An abstraction for how time passes.
 */
public abstract class Clock {
    /**
     * Returns the current tick of the clock.
     *
     * @return tick time in nanoseconds
     */
    public abstract long getTick();

    /**
     * Returns the current time in milliseconds.
     *
     * @return time in milliseconds
     */
    public long getTime() {
        // Wall-clock milliseconds; unlike getTick, suited to timestamps rather than measuring
        // intervals.
        return System.currentTimeMillis();
    }

    private static final Clock DEFAULT = new UserTimeClock();

    /**
     * Returns the shared default {@link Clock} instance.
     *
     * @return the default {@link Clock} instance
     */
    public static Clock defaultClock() {
        return DEFAULT;
    }

    /**
     * A clock implementation whose tick is {@link System#nanoTime()}.
     */
    public static class UserTimeClock extends Clock {
        @Override
        public long getTick() {
            // nanoTime has an arbitrary origin, so only differences between ticks are meaningful.
            return System.nanoTime();
        }
    }

}
