package com.valbevan.apm.metro.api;

import com.valbevan.apm.metro.api.metrics.Metric;
import com.valbevan.fusionreactor.capi.metro.IMetroAPI;

import java.util.List;
import java.util.regex.Pattern;

/**
 * <p>The base API interface for the Metro plugin. This can be used to query for series, post
 * metrics, and delete series. This will not provide access to all the information that FusionReactor holds for the series.</p>
 * <p>
 * Contains the following features:
 * <ul>
 * <li>Post metric updates to series by series ID</li>
 * <li>Delete series from FR</li>
 * <li>Get existing series from Fusion-Reactor</li>
 * <li>Get the ideal bias</li>
 * </ul>
 * </p>
 */
public interface IMetro extends IMetroAPI {

    /**
     * Constant used to indentify the series id in the event
     */
    String SERIES_ID = "SERIES_ID";

    /**
     * The topic for when the module registers a series
     */
    String SERIES_REGISTERED_EVENT_TOPIC = "SERIES_REGISTERED_EVENT_TOPIC";

    /**
     * The topic for when the module requests to send data to the Cloud
     */
    String SERIES_SEND_TO_CLOUD_EVENT_TOPIC = "SERIES_SEND_TO_CLOUD_EVENT_TOPIC";

    /**
     * Post a metric to FR
     *
     * @param seriesID id of the series to post a metric to
     * @param metric   the metric value to post
     * @param <T>      the type of metric we are posting
     * @return <code>True</code> if the metric published correctly
     */
    <T> boolean post(String seriesID, Metric<? extends T> metric);

    /**
     * Delete a series from FR
     *
     * @param seriesID the id of the series to delete
     * @return <code>True</code> if the series was deleted, false otherwise
     */
    boolean deleteSeries(String seriesID);

    /**
     * Delete all series matching the passed in pattern
     *
     * @param seriesmatcher a pattern to match series names
     * @return <code>True</code> if all the series matching the pattern where deleted
     */
    boolean deleteSeries(Pattern seriesmatcher);

    /**
     * Delete the passed in series object
     * <p>
     * This will delete the series if it is cached
     * </p>
     *
     * @param series the series to delete
     * @return <code>True</code> if the series was deleted, false otherwise
     */
    boolean deleteSeries(Series<?> series);

    /**
     * Get a cached series object by id
     *
     * @param seriesID the id of the series to retrieve
     * @return the series object requested, null if not found
     */
    @Override
    Series<?> getSeries(String seriesID);

    /**
     * Get all cached series
     *
     * @return a list of all cached series
     */
    List<Series<?>> getAllSeries();

    /**
     * Get all cached series that match the passed in pattern
     *
     * @param seriesMatcher a pattern to match the series name
     * @return a list of series matching the passed in pattern
     */
    List<Series<?>> getSeries(Pattern seriesMatcher);

    /**
     * Get the ideal bias
     *
     * @return the ideal bias
     */
    int getBias();
}
