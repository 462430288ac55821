/*
 * Orders metrics by their timestamps alone, oldest first, comparing the longs with Long.compare so
 * large gaps cannot overflow.
 */
package com.valbevan.apm.metro.api.util;

import com.valbevan.apm.metro.api.metrics.Metric;

import java.util.Comparator;

/**
 * Orders metrics by timestamp, oldest first.
 */
public class MetricComparator implements Comparator<Metric<?>> {

    @Override
    public int compare(Metric<?> m1, Metric<?> m2) {
        return Long.compare(m1.getTimestamp(), m2.getTimestamp());
    }
}
