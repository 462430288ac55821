/*
 * Stand-in for the host agent's API, which is not served anywhere: only what this plug-in uses.
 */
package com.valbevan.fusionreactor.capi.metro;

import java.util.List;

/**
 * The host's view of one series of metrics.
 */
public interface IMetroSeries {

    /**
     * @return all discrete values held, oldest first
     */
    List<?> getDiscreteValues();

    /**
     * @return the last {@code count} discrete values, oldest first
     */
    List<?> getDiscreteValues(int count);

    /**
     * @return the discrete values taken at or after {@code sinceTime} (ms)
     */
    List<?> getDiscreteValues(long sinceTime);

    /**
     * @return the latest discrete value, null if there is none
     */
    Object getLatestDiscreteValue();

    /**
     * @return the aggregator with this id, null if there is none
     */
    Object getAggregator(String id);
}
