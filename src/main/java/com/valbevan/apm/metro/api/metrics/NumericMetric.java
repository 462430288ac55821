package com.valbevan.apm.metro.api.metrics;

/**
 * A numeric value; only these are accepted by a {@link com.valbevan.apm.metro.api.NumericSeries}.
 */
public class NumericMetric extends Metric<Number> {

    public NumericMetric(Number value) {
        super(value);
    }
}
