package com.codahale.metrics;

/**
 * A set of metrics.
 */
public interface MetricSet extends Metric {
}
