package com.valbevan.apm.metro.api.metrics;

/**
 * A single value posted to a series, with the time in milliseconds at which it was taken.
 *
 * @param <T> the type of the value
 */
public class Metric<T> {

    private final T value;
    private final long timestamp;

    /**
     * A metric taken now.
     */
    public Metric(T value) {
        this(value, System.currentTimeMillis());
    }

    public Metric(T value, long timestamp) {
        this.value = value;
        this.timestamp = timestamp;
    }

    public T getValue() {
        return value;
    }

    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public String toString() {
        return value + " @" + timestamp;
    }
}
