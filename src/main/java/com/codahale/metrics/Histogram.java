package com.codahale.metrics;

/**
 * A metric which calculates the distribution of a value.
 */
public class Histogram implements Metric {
    private final Reservoir reservoir;
    /**
     * LongAdder keeps concurrent increments cheap; sum() is not an atomic snapshot while updates
     * race.
     */
    private final LongAdder count;

    /**
     * Creates a new {@link Histogram} with the given reservoir.
     *
     * @param reservoir the reservoir to create a histogram from
     */
    public Histogram(Reservoir reservoir) {
        this.reservoir = reservoir;
        this.count = new LongAdder();
    }

    /**
     * Adds a recorded value.
     *
     * @param value the value to record
     */
    public void update(long value) {
        // The count is kept apart from the reservoir, so it reflects every update call.
        count.increment();
        reservoir.update(value);
    }

    /**
     * Returns the number of values recorded.
     *
     * @return the number of values recorded
     */
    public long getCount() {
        return count.sum();
    }

    /**
     * Returns a snapshot of the histogram's values.
     *
     * @return a snapshot of the histogram's values
     */
    public Snapshot getSnapshot() {
        return reservoir.getSnapshot();
    }
}
