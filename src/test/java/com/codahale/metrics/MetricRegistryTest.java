/*
 * Builds a ConsoleReporter over an empty MetricRegistry, sends a single report into an in-memory
 * stream and checks that the printed text holds a "===" banner, so even an empty registry produces
 * output.
 */
package com.codahale.metrics;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/**
 * Reads a new registry the way MetricsReporter's console reporter does.
 */
public class MetricRegistryTest {

    @Test
    public void newRegistryIsReported() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ConsoleReporter.forRegistry(new MetricRegistry()).outputTo(new PrintStream(out)).build()
                .report();
        assertTrue(out.toString().contains("==="));
    }
}
