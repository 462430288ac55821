package com.valbevan.apm.metro.api;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>Keeps one data point per period of its interval, each the rollup of its source over that
 * period. The source is a {@link Series} or another aggregator, so aggregators can be chained to
 * cover longer spans: a span is the size times the interval.</p>
 */
public class SeriesAggregator implements ISeriesAggregatorSource {

    private final String name;
    private final String id;
    private final int intervalSeconds;
    private final ISeriesAggregatorSource source;
    private final Series<?> series;
    private final BoundedList<DataPoint> dataPoints;

    /**
     * The end of the period that is being collected; a data point is taken once it has passed.
     */
    private long nextBoundary;
    /**
     * The data points added since the last rollup that caused a rollup, integrated.
     */
    private AggregatePackage pending = new AggregatePackage();
    private long rollups = 0;

    public SeriesAggregator(String name, String id, int size, int intervalSeconds, ISeriesAggregatorSource source, Series<?> series) {
        this.name = name;
        this.id = id;
        this.intervalSeconds = intervalSeconds;
        this.source = source;
        this.series = series;
        this.dataPoints = new BoundedList<DataPoint>(size);
        this.nextBoundary = AggregateUpdaterThread.getTimeOfNextInvocation(getPeriodMillis()).getTime();
    }

    public String getName() {
        return name;
    }

    public String getId() {
        return id;
    }

    /**
     * @return the interval between data points, in seconds
     */
    public long getUpdateInterval() {
        return intervalSeconds;
    }

    private long getPeriodMillis() {
        return intervalSeconds * 1000L;
    }

    /**
     * Takes a data point from the source once the current period's boundary has passed.
     */
    public synchronized void update() {
        if (System.currentTimeMillis() < nextBoundary) {
            return;
        }
        long next = AggregateUpdaterThread.getTimeOfNextInvocation(getPeriodMillis()).getTime();
        DataPoint dataPoint = new DataPoint(next - getPeriodMillis(), source.rollup(this));
        dataPoints.add(dataPoint);
        pending.integrate(dataPoint.getAggregatePackage());
        nextBoundary = next;
    }

    /**
     * @return a copy of the data points, oldest first
     */
    public synchronized List<DataPoint> getDataPoints() {
        return new ArrayList<DataPoint>(dataPoints);
    }

    /**
     * Whether the rollups of this aggregator consume its source's current aggregate.
     */
    public boolean causesRollup() {
        return true;
    }

    @Override
    public synchronized AggregatePackage rollup(SeriesAggregator requestor) {
        return rollup(-1, requestor);
    }

    @Override
    public synchronized AggregatePackage rollup(long timestamp, SeriesAggregator requestor) {
        rollups = (rollups == Long.MAX_VALUE ? 0 : rollups + 1);
        AggregatePackage ret = pending;
        if (requestor.causesRollup()) {
            pending = new AggregatePackage();
        }
        return ret;
    }

    @Override
    public long getRollupCount() {
        return rollups;
    }

    /**
     * @return the series' scale maximum where one is set, else the largest maximum among the
     * data points
     */
    @Override
    public synchronized Number getScaleMaximum() {
        if (series.isMaxSet()) {
            return series.getScaleMaximum();
        }
        double max = 0.0;
        for (DataPoint dataPoint : dataPoints) {
            max = Math.max(max, dataPoint.getAggregatePackage().getMax());
        }
        return max;
    }

    /**
     * The aggregate of one period, stamped with the period's boundary.
     */
    public static class DataPoint {
        private final long timestamp;
        private final AggregatePackage aggregatePackage;

        public DataPoint(long timestamp, AggregatePackage aggregatePackage) {
            this.timestamp = timestamp;
            this.aggregatePackage = aggregatePackage;
        }

        public long getTimestamp() {
            return timestamp;
        }

        public AggregatePackage getAggregatePackage() {
            return aggregatePackage;
        }

        @Override
        public String toString() {
            return "DataPoint [timestamp=" + timestamp + ", " + aggregatePackage + "]";
        }
    }
}
