/*
 * Checks Series and its aggregators: the discrete values a series keeps, its running totals, the
 * current aggregate that rollups hand over, and the timed SeriesAggregators that numeric series
 * build. Tests that depend on periods first wait with awaitNextBoundary, so their posts land in
 * one period and the next wait closes that period.
 */
package com.valbevan.apm.metro.api;

import com.valbevan.apm.metro.api.metrics.Metric;
import com.valbevan.apm.metro.api.metrics.NumericMetric;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class SeriesTest {

    /**
     * Sleeps until just past the next boundary of the period, so a test's posts fall in one period.
     */
    static void awaitNextBoundary(long periodMillis) throws InterruptedException {
        long next = AggregateUpdaterThread.getTimeOfNextInvocation(periodMillis).getTime();
        // The 50 ms margin puts the caller past the boundary rather than on it. Math.max keeps the
        // sleep from going negative if the boundary has already passed.
        Thread.sleep(Math.max(0, next - System.currentTimeMillis()) + 50);
    }

    private static List<String> ids(Collection<SeriesAggregator> aggregators) {
        List<String> ids = new ArrayList<>();
        for (SeriesAggregator aggregator : aggregators) {
            ids.add(aggregator.getId());
        }
        return ids;
    }

    @Test
    public void keepsTheLastDiscreteValuesAndHandsBackWhatIsDisplaced() {
        Series<String> series = new Series<>("discrete", "discrete", "d", "", "", 3);
        Metric<String> a = new Metric<>("a", 1000);
        assertNull(series.post(a));
        series.post(new Metric<>("b", 2000));
        series.post(new Metric<>("c", 3000));
        // With room for three, the fourth post displaces the oldest metric, a, and returns it.
        assertSame(a, series.post(new Metric<>("d", 4000)));

        assertEquals(Arrays.asList("b", "c", "d"), series.getRawDiscreteValueList());
        assertEquals("d", series.getLatestDiscreteValue().getValue());
        assertEquals(2, series.getDiscreteValues(2).size());
        // A count returns the newest values, oldest first, so the last two come back as c then d.
        assertEquals("c", series.getDiscreteValues(2).get(0).getValue());
        assertEquals(3, series.getDiscreteValues(10).size());
        // The long argument selects a different overload from the int calls above. With timestamps
        // 2000, 3000 and 4000 kept, it yields two values.
        assertEquals(2, series.getDiscreteValues(3000L).size());

        // setSize returns the two metrics it drops, b and c, and keeps the newest, d.
        Collection<Metric<? extends String>> popped = series.setSize(1);
        assertEquals(2, popped.size());
        assertEquals(Arrays.asList("d"), series.getRawDiscreteValueList());

        assertEquals(1, series.clear().size());
        assertTrue(series.getDiscreteValues().isEmpty());
        assertTrue(series.getDiscreteValues(5).isEmpty());
        assertNull(series.getLatestDiscreteValue());
    }

    @Test
    public void holdsSixtyValuesByDefaultAndNoneAtSizeZero() {
        Series<Integer> series = new Series<>("default.size", "n", "n", "", "");
        Metric<Integer> first = new Metric<>(0);
        series.post(first);
        // Posts 1 to 59 fill the default capacity of 60 without displacing anything; the 61st post
        // returns the first.
        for (int i = 1; i < 60; i++) {
            assertNull(series.post(new Metric<>(i)));
        }
        assertSame(first, series.post(new Metric<>(60)));

        Series<Integer> none = new Series<>("zero.size", "n", "n", "", "", 0);
        Metric<Integer> dropped = new Metric<>(1);
        // At size zero the metric is handed back at once and never kept.
        assertSame(dropped, none.post(dropped));
        assertTrue(none.getDiscreteValues().isEmpty());
    }

    @Test
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void numericSeriesIgnoresANonNumericMetric() {
        NumericSeries series = new NumericSeries("numeric.only", "n", "n", "", "");
        // The raw cast lets a String metric reach NumericSeries.post, which refuses it with null
        // and does not count it.
        assertNull(((Series) series).post(new Metric<>("text")));
        assertEquals(0, series.getPostCount());
        assertTrue(series.getDiscreteValues().isEmpty());
    }

    @Test
    public void keepsRunningTotalsAndACurrentAggregateThatARollupHandsOver() {
        NumericSeries series = new NumericSeries("totals", "n", "n", "", "");
        series.post(new NumericMetric(2));
        series.post(new NumericMetric(4));
        assertEquals(2, series.getPostCount());
        assertEquals(2, series.getMetrics().getCount());
        assertEquals(6.0, series.getMetrics().getSum(), 0.0);
        assertEquals(4.0, series.getMetrics().getMax(), 0.0);

        AggregatePackage current = series.getCurrentAggregate();
        assertEquals(2, current.getCount());
        SeriesAggregator consumer = new SeriesAggregator("c", "c", 1, 1, series, series);
        // Rolling up for an aggregator that causes rollups returns the very package being
        // collected and starts an empty one. The next post, 8, therefore seeds a fresh minimum.
        assertSame(current, series.rollup(consumer));
        assertEquals(1, series.getRollupCount());
        assertEquals(0, series.getCurrentAggregate().getCount());

        series.post(new NumericMetric(8));
        assertEquals(1, series.getCurrentAggregate().getCount());
        assertEquals(8.0, series.getCurrentAggregate().getMin(), 0.0);

        SeriesAggregator onlooker = new SeriesAggregator("o", "o", 1, 1, series, series) {
            @Override
            public boolean causesRollup() {
                return false;
            }
        };
        AggregatePackage kept = series.getCurrentAggregate();
        // An aggregator whose causesRollup is false reads the package without resetting it.
        assertSame(kept, series.rollup(onlooker));
        assertSame(kept, series.getCurrentAggregate());

        Series<String> plain = new Series<>("totals.plain", "p", "p", "", "");
        plain.post(new Metric<>("x"));
        plain.post(new Metric<>("y"));
        assertEquals(2.0, plain.getMetrics().getSum(), 0.0);
    }

    @Test
    public void cycleCurrentAggregateUpdatesTheAggregatorsOnlyWhileTheLastPostIsUnrolled() throws Exception {
        Series<Integer> empty = new Series<>("cycle.empty", "n", "n", "", "");
        // A series with no posts and no aggregators must get through a cycle.
        empty.cycleCurrentAggregate();

        awaitNextBoundary(1000);
        // The series is created just after a boundary, so the aggregator's first period is the
        // current second and holds the post of 7.
        Series<Integer> series = new Series<>("cycle", "n", "n", "", "");
        SeriesAggregator perSecond = new SeriesAggregator("Minute", "1s", 10, 1, series, series);
        series.addAggregator(perSecond);
        series.post(new Metric<>(7));
        awaitNextBoundary(1000);
        series.cycleCurrentAggregate();
        assertEquals(1, perSecond.getDataPoints().size());

        awaitNextBoundary(1000);
        // A further period with no new post adds no data point, because the last post has already
        // been rolled up.
        series.cycleCurrentAggregate();
        assertEquals(1, perSecond.getDataPoints().size());
    }

    @Test
    public void fiveSecondAggregatorCountsThePostsOfItsPeriodForTheMinuteAggregator() throws Exception {
        awaitNextBoundary(5000);
        NumericSeries series = new NumericSeries("aggregate.5s", "n", "n", "", "");
        series.enableNumericAggregators();
        series.post(new NumericMetric(10));
        series.post(new NumericMetric(20));
        series.post(new NumericMetric(30));
        SeriesAggregator fiveSeconds = series.getAggregator("5s");
        // The posts are collected, but no data point exists until the 5 s boundary passes.
        assertTrue(fiveSeconds.getDataPoints().isEmpty());

        awaitNextBoundary(5000);
        series.updatePeriodicAggregates();
        List<SeriesAggregator.DataPoint> points = fiveSeconds.getDataPoints();
        assertEquals(1, points.size());
        assertEquals(3, points.get(0).getAggregatePackage().getCount());
        // The point is stamped with the start of its period, the next boundary less 5000 ms, so
        // the stamp is a multiple of 5000.
        assertEquals(0, points.get(0).getTimestamp() % 5000);

        // at a minute boundary the 1m aggregator has already taken the 5s points itself
        SeriesAggregator minute = series.getAggregator("1m");
        // Either way the three posts reach the minute level exactly once; the first branch rolls
        // up the 5 s aggregate on the 1m aggregator's behalf.
        AggregatePackage forMinute = minute.getDataPoints().isEmpty()
            ? fiveSeconds.rollup(minute) : minute.getDataPoints().get(0).getAggregatePackage();
        assertEquals(3, forMinute.getCount());
        // The 1m aggregator causes rollups, so once its rollup has run the 5 s aggregate is empty
        // and another call gets a count of 0.
        assertEquals(0, fiveSeconds.rollup(minute).getCount());
    }

    @Test
    public void aggregatorsAreSortedByIntervalFoundByIdAndDisabled() {
        NumericSeries series = new NumericSeries("aggregate.list", "n", "n", "", "");
        series.enableNumericAggregators();
        series.addAggregator(new SeriesAggregator("Minute", "1s", 60, 1, series, series));
        assertTrue(series.areNumericsActive());
        // Aggregators come back ordered by interval, so the added one with a 1 second interval
        // sorts before the 5s, 1m and 1h ones that enableNumericAggregators created.
        assertEquals(Arrays.asList("1s", "5s", "1m", "1h"), ids(series.getAggregators()));
        assertEquals("1 Day", series.getAggregator("1m").getName());
        assertNull(series.getAggregator("1d"));

        series.disableNumericAggregators();
        assertFalse(series.areNumericsActive());
        // Disabling removes only the aggregators that the numeric set created; the one added by
        // hand stays.
        assertEquals(Arrays.asList("1s"), ids(series.getAggregators()));
    }
}
