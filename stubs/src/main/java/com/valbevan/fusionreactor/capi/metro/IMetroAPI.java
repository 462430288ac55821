/*
 * Stand-in for the host agent's API, which is not served anywhere: only what this plug-in uses.
 */
package com.valbevan.fusionreactor.capi.metro;

/**
 * The host's view of the metrics plug-in's registry of series.
 */
public interface IMetroAPI {

    /**
     * @return the series with this id, null if there is none
     */
    IMetroSeries getSeries(String seriesId);
}
