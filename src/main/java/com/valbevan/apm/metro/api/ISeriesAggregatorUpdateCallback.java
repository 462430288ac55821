package com.valbevan.apm.metro.api;

/**
 * <p>Any object wishing to receive callbacks as aggregators are being updated should
 * register to receive these callbacks by way of the appropriate Series' addGuardAggregatorUpdateCallback method</p>
 *
 */
public interface ISeriesAggregatorUpdateCallback {

    /**
     * The Series will rollup all aggregators before actually posting the new data point.
     * <p/>
     * As the aggregators are being rolled up this method will be called once per
     * call to Series.NumericSeries.post
     *
     * @param aggregator
     * @param series
     */
    public <T> void beforeAggregatorUpdate(SeriesAggregator aggregator, Series<T> series);
}
