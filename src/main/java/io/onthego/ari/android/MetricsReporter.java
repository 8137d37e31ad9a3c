/*
 * Wraps a console reporter for a metric registry in a Guava idle service, so startAsync begins
 * printing the registry every 10 seconds and stopAsync stops it.
 */
package io.onthego.ari.android;

import com.codahale.metrics.ConsoleReporter;
import com.codahale.metrics.MetricRegistry;
import com.google.common.util.concurrent.AbstractIdleService;

import java.util.concurrent.TimeUnit;

class MetricsReporter extends AbstractIdleService {

    private final ConsoleReporter reporter;

    public MetricsReporter(MetricRegistry registry) {
        this.reporter = ConsoleReporter.forRegistry(registry).build();
    }

    @Override
    protected void startUp() throws Exception {
        reporter.start(10, TimeUnit.SECONDS);
    }

    @Override
    protected void shutDown() throws Exception {
        reporter.stop();
    }
}
