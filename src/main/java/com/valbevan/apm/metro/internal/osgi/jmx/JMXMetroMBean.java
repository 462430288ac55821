package com.valbevan.apm.metro.internal.osgi.jmx;

import com.valbevan.apm.metro.api.Series;

import java.util.List;

/**
 * As a standard MBean, each getter becomes a read-only attribute, AllSeriesIDs and AllSeries, and
 * dumpAg becomes an operation.
 */
public interface JMXMetroMBean {
    /**
     * @return a string array of the ids of all the registered series.
     */
    String[] getAllSeriesIDs();

    /**
     * @return a list of all the registered series.
     */
    List<Series<?>> getAllSeries();

    /**
     * Dump the datapoints for the supplied aggregator {@code agId} and series {@code id} on the System.err output stream.
     * @param id the series id
     * @param agId the aggregator id
     */
    void dumpAg(String id, String agId);
}
