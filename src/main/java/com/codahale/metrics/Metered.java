/*
 * Marker subtype of Metric that declares no members of its own.
 */
package com.codahale.metrics;

public interface Metered extends Metric {
}
