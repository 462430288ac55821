package com.valbevan.apm.metro.api.metrics;

/**
 * A finished transaction, valued by its duration in milliseconds. Posted to a
 * {@link com.valbevan.apm.metro.api.TransactionSeries}.
 */
public class TransactionMetric extends Metric<Long> {

    public TransactionMetric(Long durationMillis) {
        super(durationMillis);
    }
}
