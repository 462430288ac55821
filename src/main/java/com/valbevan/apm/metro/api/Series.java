package com.valbevan.apm.metro.api;

import com.valbevan.apm.metro.api.metrics.Metric;
import com.valbevan.apm.metro.api.util.MetricComparator;
import com.valbevan.apm.metro.internal.MetroImpl;
import com.valbevan.fusionreactor.capi.metro.IMetroSeries;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The basic unit of metro. Associates a label and description to a stream of data. Most common use would be to provide
 * one Series per metric needing to be measured.
 *
 * Series can have {@link SeriesAggregator}s attached to provide alternative resolution on collected data. For example to
 * show measurements over longer periods of time.
 */
public class Series<T> implements IPeriodicallyUpdatable, ISeriesAggregatorSource, IMetroSeries {

    /**
     * by default a series will hold 60 entries when used discretely and sequentially.
     */
    public static final int DEFAULT_DISCRETE_SIZE = 60;

    /**
     * The default unit if not set.
     */
    public static final String DEFAULT_UNIT = "";

    /**
     * The Default description if not set.
     */
    public static final String DEFAULT_DESCRIPTION = "No description.";

    /**
     * Capacities for the numeric aggregators. For example, 720 entries at 5 each span 3600,
     * matching the "1 Hour" label.
     */
    protected static final int ONE_MINUTE_AT_1S = 60;
    protected static final int ONE_H_AT_5S = 720;
    protected static final int ONE_D_AT_1M = 1440;
    protected static final int ONE_WEEK_AT_1H = 168;

    /**
     * Copy-on-write lets updatePeriodicAggregates and getAggregator iterate while aggregators are
     * added or removed from other threads.
     */
    protected final List<SeriesAggregator> aggregators = new CopyOnWriteArrayList<>();
    protected String id;
    protected String name;
    protected String shortname;
    protected String description;
    protected String unit;
    protected boolean stale;
    protected double lastValue;
    protected String awsSeriesName;
    protected String awsDimensions;

    /**
     * metric accumulates over all posts, while currentAggregate covers only the posts since the
     * last rollup-causing rollup.
     */
    protected AggregatePackage metric = new AggregatePackage();
    protected AggregatePackage currentAggregate = new AggregatePackage();
    protected ISeriesDiscreteData<Metric<? extends T>> discreteValues;
    protected int discreteValuesMaxSize;

    protected boolean useUpdaterThread = false;
    private long nPosts = 0;
    private long rollups = 0;
    protected boolean numericsActive;


    /**
     * NaN until a maximum is set; maxSet records whether setScaleMaximum was called.
     */
    protected Number scaleMaximum = Float.NaN;
    protected boolean maxSet = false;

    protected Number scaleMinimum = Float.NaN;
    protected boolean minSet = false;

    protected boolean scaleDynamic = true;

    protected Series() {
    }

    /**
     * Build the series with a given name, description and unit
     *
     * @param name        - the name of the metric
     * @param shortname   - the short name of the metric
     * @param description - the description
     * @param unit        - the unit
     */
    public Series(String id, String name, String shortname, String description, String unit, int discreteListSize) {
        this.name = name;
        this.shortname = shortname;
        this.description = description;
        this.unit = unit;

        // -1 selects the default of 60 entries.
        if (discreteListSize == -1) {
            discreteValuesMaxSize = DEFAULT_DISCRETE_SIZE;
        } else {
            discreteValuesMaxSize = discreteListSize;
        }
        discreteValues = newSeriesData(discreteValuesMaxSize);
        this.id = id;
        ((MetroImpl) MetroImpl.instance()).registerSeries(this);
    }

    public Series(String id, String name, String shortname, String description, String unit) {
        this(id, name, shortname, description, unit, -1);
    }

    /**
     * Create a list for discrete data
     *
     * @param size the size of the list
     * @return the list
     */
    public ISeriesDiscreteData<Metric<? extends T>> newSeriesData(int size) {
        return new RingBufferSeriesData<>(size);
    }


    /**
     * close this series. removes it from the metro subsystem and clears any held data.
     */
    public void close() {
        this.clear();
        MetroImpl.instance().deleteSeries(this);
    }


    public double getLastValue() {
        return lastValue;
    }

    public void setLastValue(double lastValue) {
        this.lastValue = lastValue;
    }

    public void setStale(boolean stale) {
        this.stale = stale;
    }

    public boolean isStale() {
        return stale;
    }

    public String getAWSMetricName() {
        return this.awsSeriesName;
    }

    public String getAWSDimensions() {
        return this.awsDimensions;
    }

    public void setAWSSeriesName(String awsSeriesName) {
        this.awsSeriesName = awsSeriesName;
    }

    public void setAWSDimensions(String awsDimensions) {
        this.awsDimensions = awsDimensions;
    }


    /**
     * Post a new data point to the series
     *
     * @param metric - metric to add to the series
     * @return the popped metric if the discreteListMaxLength is exceeded
     */
    public synchronized Metric<? extends T> post(Metric<? extends T> metric) {
        //post this value to the discrete values as well
        Metric<? extends T> existing = discreteValues.add(metric);

        // Order matters: the post count must be raised before updateAggregate, which derives its
        // value from it.
        incrementPostCount();
        updateMetrics(metric);
        updateAggregate(metric);

        // Without the updater thread, every post drives the aggregators directly.
        if (!useUpdaterThread) {
            updatePeriodicAggregates();
        }
        return existing;
    }

    protected void updateMetrics(Metric<? extends T> metric) {
        T value = metric.getValue();

        // Resets the running totals rather than letting the count overflow past Long.MAX_VALUE.
        if (this.metric.getCount() == Long.MAX_VALUE) this.metric.zero();

        // Non-numeric values are counted as 1.0, so the totals then reflect how many values were
        // posted.
        if (value instanceof Number) {
            this.metric.update(((Number) value).doubleValue());
        } else {
            this.metric.update(1.0);
        }
    }

    public AggregatePackage getMetrics() {
        return metric;
    }

    private long lastCount = 0;

    /**
     * add the number of posts since the last rollup to the current Aggregate object, then
     * update the periodic aggregates once the minimum update interval has passed
     *
     * @param metric -
     */
    protected void updateAggregate(Metric<? extends T> metric) {
        // Posts since the last rollup-causing rollup, including the current post because the count
        // is incremented before this call. For example, 12 posts with lastCount 10 gives 2.
        float postsSinceLastRollup = getPostCount() - this.lastCount;
        currentAggregate.update(postsSinceLastRollup, metric.getTimestamp());

        // Elapsed wall-clock time since the current aggregate started is compared with the minimum
        // interval. Crossing it pushes data into the aggregators even when the updater thread is
        // in use.
        if (System.currentTimeMillis() - currentAggregate.getStartUpdate() >= getUpdateIntervalMin()) {
            updatePeriodicAggregates();
        }
    }

    /**
     * update the periodic aggregates if the current aggregate was last updated exactly at the last post,
     * or more than the minimum update interval after it.
     */
    public synchronized void cycleCurrentAggregate() {
        // With no posts there is no timestamp to compare against.
        if (discreteValues.isEmpty()) return;
        long lastUpdate = currentAggregate.getLastUpdate();
        long lastpost = discreteValues.last().getTimestamp();
        long smallestUpdateInterval = getUpdateIntervalMin();
        // Updates only when the last aggregate update falls on the last post's timestamp, or more
        // than the minimum interval after it. If lastUpdate is earlier than the last post, the
        // difference is negative and nothing happens. The single | evaluates both comparisons.
        if ((lastUpdate - lastpost > smallestUpdateInterval) |
            (lastUpdate - lastpost == 0)) {
            updatePeriodicAggregates();
        }
    }

    /**
     * Get the number of times a value was posted to this series. This is not a sum of values,
     * but rather the number of updates.
     *
     * @return the post count
     */
    public long getPostCount() {
        return nPosts;
    }

    /**
     * the name of the Series
     *
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * the short name.
     *
     * @return short name
     */
    public String getShortName() {
        return shortname;
    }

    /**
     * Get the description of this series
     *
     * @return the description
     */
    public String getDescription() {
        return description;
    }

    /**
     * Get the unit of this series
     *
     * @return the unit
     */
    public String getUnit() {
        return unit;
    }

    @Override
    public List<Metric<? extends T>> getDiscreteValues() {
        List<Metric<? extends T>> values = discreteValues.asList();
        Collections.sort(values, new MetricComparator());
        return values;
    }

    @Override
    public Metric<? extends T> getLatestDiscreteValue() {
        return discreteValues.last();
    }

    @Override
    public List<Metric<? extends T>> getDiscreteValues(int count) {
        List<Metric<? extends T>> values = getDiscreteValues();
        if (values.isEmpty()) return values;
        // A count larger than the buffer is clamped. The result is a subList view holding the last
        // count entries in MetricComparator order.
        count = Math.min(values.size(), count);
        return values.subList(values.size() - count, values.size());
    }

    @Override
    public List<Metric<? extends T>> getDiscreteValues(long sinceTime) {
        List<Metric<? extends T>> returnList = new ArrayList<>();
        for (Metric<? extends T> metric : getDiscreteValues()) {
            if (metric.getTimestamp() >= sinceTime) returnList.add(metric);
        }
        return returnList;
    }

    public List<T> getRawDiscreteValueList() {
        List<Metric<? extends T>> metrics = getDiscreteValues();
        List<T> returnList = new ArrayList<>();
        for (Metric<? extends T> metric : metrics) {
            returnList.add(metric.getValue());
        }
        return returnList;
    }

    /**
     * Get the meta-id of this series
     *
     * @return the id
     */
    public String getId() {
        return id;
    }

    /**
     * count one post being made to this series
     */
    protected synchronized void incrementPostCount() {
        this.nPosts++;
    }

    /**
     * Add the default numerics aggregators
     */
    public void enableNumericAggregators() {
        // The aggregators are chained: the 1m one takes the 5s one as its source, and the 1h one
        // takes the 1m one. Each span is capacity times interval: 720 * 5 = 3600, 1440 * 60 =
        // 86400, 168 * 3600 = 604800.
        SeriesAggregator ag5s = new SeriesAggregator("1 Hour", "5s", ONE_H_AT_5S, 5, this, this);
        SeriesAggregator ag1m = new SeriesAggregator("1 Day", "1m", ONE_D_AT_1M, 60, ag5s, this);
        SeriesAggregator ag1h = new SeriesAggregator("1 Week", "1h", ONE_WEEK_AT_1H, 3600, ag1m, this);
        aggregators.add(ag5s);
        aggregators.add(ag1m);
        aggregators.add(ag1h);
        numericsActive = true;

        if (this.useUpdaterThread) {
            AggregateUpdaterThread.instance().addSeries(this);
        }
    }

    /**
     * Do the opposite what you did in {@link #enableNumericAggregators()}
     */
    public void disableNumericAggregators() {
        // Matches by id, so any aggregator with one of these ids is removed, whether or not it was
        // added by enableNumericAggregators.
        List<String> numericAggregatorIds = Arrays.asList("5s", "1m", "1h");
        // Removing while iterating is allowed because the CopyOnWriteArrayList iterator works on a
        // snapshot.
        for (SeriesAggregator next : aggregators) {
            if (numericAggregatorIds.contains(next.getId())) {
                aggregators.remove(next);
            }
        }
        numericsActive = false;
    }

    /**
     * Return true if there are any numeric aggregators active
     * in this series.
     *
     * @return {@code true} if there are
     */
    public boolean areNumericsActive() {
        return numericsActive;
    }

    @Override
    public Number getScaleMaximum() {
        return scaleMaximum;
    }

    public boolean isMaxSet() {
        return maxSet;
    }

    public Number getScaleMinimum() {
        return scaleMinimum;
    }

    public boolean isMinSet() {
        return minSet;
    }

    public boolean isScaleDynamic() {
        return scaleDynamic;
    }

    public void setScaleMaximum(Number scaleMaximum) {
        this.scaleMaximum = scaleMaximum;
        this.maxSet = true;
    }

    public void setScaleMinimum(Number scaleMinimum) {
        this.scaleMinimum = scaleMinimum;
        this.minSet = true;
    }

    public void setScaleDynamic(boolean scaleDynamic) {
        this.scaleDynamic = scaleDynamic;
    }

    @Override
    public synchronized AggregatePackage rollup(SeriesAggregator requestor) {
        return rollup(-1, requestor);
    }

    @Override
    public synchronized AggregatePackage rollup(long dtsSince, SeriesAggregator requestor) {

        // Wraps to 0 instead of overflowing.
        rollups = (rollups == Long.MAX_VALUE ? 0 : rollups + 1);
        if (Boolean.getBoolean(IConstants.CONFIG_DEBUG)) {
            System.out.printf("[%s] %s%n", this.getName(), "Rolling up (Series)");
        }

        //all requestors get the same current aggregate; only those that cause a rollup
        //replace it with a fresh one.
        AggregatePackage ret = currentAggregate;

        // Only requestors that cause a rollup swap in a fresh aggregate and reset lastCount. Other
        // requestors receive the same in-progress aggregate object.
        if (requestor.causesRollup()) {
            currentAggregate = new AggregatePackage();
            lastCount = getPostCount();
        }
        return ret;
    }

    public AggregatePackage getCurrentAggregate() {
        return currentAggregate;
    }

    public Series<T> addAggregator(SeriesAggregator aggregator) {
        aggregators.add(aggregator);
        return this;
    }

    public Collection<SeriesAggregator> getAggregators() {
        List<SeriesAggregator> aggs = new ArrayList<>(aggregators);
        Collections.sort(aggs, new Comparator<SeriesAggregator>() {
            @Override
            public int compare(SeriesAggregator sa1, SeriesAggregator sa2) {
                // Sorts the copy by ascending update interval.
                return (int) (sa1.getUpdateInterval() - sa2.getUpdateInterval());
            }
        });
        return aggs;
    }

    @Override
    public SeriesAggregator getAggregator(String id) {
        for (SeriesAggregator aggregator : aggregators) {
            if (aggregator.getId().equals(id)) return aggregator;
        }
        return null;
    }

    @Override
    public long getRollupCount() {
        return rollups;
    }

    protected long getUpdateIntervalMin() {
        // Integer division truncates first: getUpdateInterval() of 5 gives 5/100 = 0, so the
        // minimum is 5; an interval of 3600 gives 36 * 10 = 360, so the minimum is 3240.
        long tenPercent = (getUpdateInterval() / 100) * 10;
        return getUpdateInterval() - tenPercent;
    }

    @Override
    public long getUpdateInterval() {
        return 5;
    }

    @Override
    public synchronized void updatePeriodicAggregates() {
        for (SeriesAggregator aggregator : aggregators) {
            aggregator.update();
        }
    }

    /**
     * Clear all discrete values from the series.
     *
     * @return the values that were held before clearing
     */
    public synchronized Collection<Metric<? extends T>> clear() {

        ISeriesDiscreteData<Metric<? extends T>> old = discreteValues;
        // Swaps in a fresh buffer of the same maximum size and hands back the previous contents.
        discreteValues = newSeriesData(discreteValuesMaxSize);
        return old.asList();
    }

    /**
     * change the size of the buffer.
     *
     * @param size - the new size
     * @return any that got popped during this operation
     */
    public synchronized Collection<Metric<? extends T>> setSize(int size) {

        ISeriesDiscreteData<Metric<? extends T>> old = discreteValues;
        discreteValuesMaxSize = size;
        discreteValues = newSeriesData(size);

        List<Metric<? extends T>> popped = new ArrayList<>();
        //must manually replay the old data into the new
        List<Metric<? extends T>> oldData = old.asList();
        // The old entries are replayed in MetricComparator order. When the new size is smaller,
        // whatever add() displaces is collected and returned.
        Collections.sort(oldData, new MetricComparator());
        for (Metric<? extends T> oldMetric : oldData) {
            Metric<? extends T> poppedMetric = discreteValues.add(oldMetric);
            if (poppedMetric != null) {
                popped.add(poppedMetric);
            }
        }
        return popped;
    }
}
