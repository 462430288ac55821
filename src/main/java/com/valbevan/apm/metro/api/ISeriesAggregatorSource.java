package com.valbevan.apm.metro.api;

/**
 * <p>Classes wishing to function as sources for aggregation data must implement this</p>
 * <p>Implementing sources will be relied on to roll themselves up so that aggregates
 * can be colelcted from them</p>
 *
 */

public interface ISeriesAggregatorSource {

    /**
     * Used in place of a scale maximum to indicate that the aggregates
     * must dynamically determine their maximum scales.
     */
    public static final short SCALE_DYNAMIC = -1;

    /**
     * Rolls up all of the aggregate data and outputs it into an AggregatePackage
     *
     * @param aggregator the aggregator to roll up for
     */
    public AggregatePackage rollup(SeriesAggregator aggregator);

    /**
     * Returns the rollup count.
     */
    long getRollupCount();

    /**
     * Rolls up all aggregate data and outputs it into an AggregatePackage
     *
     * @param timestamp
     * @param aggregator
     */
    public AggregatePackage rollup(long timestamp, SeriesAggregator aggregator);

    /**
     * Gets the value of the scale maximum.
     */
    public Number getScaleMaximum();
}
