/*
 * Checks the MetroImpl registry through IMetro. It covers series created on first post, with the
 * series type and aggregators chosen by the metric's class; lookup by id and by pattern; the bias;
 * deletion; and close. All tests share the one instance, so each uses its own series ids to keep
 * apart.
 */
package com.valbevan.apm.metro.internal;

import com.valbevan.apm.metro.api.IMetro;
import com.valbevan.apm.metro.api.NumericSeries;
import com.valbevan.apm.metro.api.Series;
import com.valbevan.apm.metro.api.SeriesAggregator;
import com.valbevan.apm.metro.api.TransactionSeries;
import com.valbevan.apm.metro.api.metrics.Metric;
import com.valbevan.apm.metro.api.metrics.NumericMetric;
import com.valbevan.apm.metro.api.metrics.TransactionMetric;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class MetroImplTest {

    private final IMetro metro = MetroImpl.instance();

    private static List<String> aggregatorIds(Series<?> series) {
        List<String> ids = new ArrayList<>();
        for (SeriesAggregator aggregator : series.getAggregators()) {
            ids.add(aggregator.getId());
        }
        return ids;
    }

    @Test
    public void postCreatesASeriesOfTheMetricsKindOnceAndThenPostsIntoIt() {
        // post returns true only when it creates the series. A second post under the same id
        // returns false and adds to the existing series, giving two posts that sum to 10.
        assertTrue(metro.post("post.numeric", new NumericMetric(4)));
        assertFalse(metro.post("post.numeric", new NumericMetric(6)));
        Series<?> numeric = metro.getSeries("post.numeric");
        assertTrue(numeric instanceof NumericSeries);
        assertEquals(2, numeric.getPostCount());
        assertEquals(10.0, numeric.getMetrics().getSum(), 0.0);
        // A NumericMetric yields a NumericSeries with 5s, 1m and 1h aggregators, in that order.
        assertEquals(java.util.Arrays.asList("5s", "1m", "1h"), aggregatorIds(numeric));

        assertTrue(metro.post("post.transaction", new TransactionMetric(120L)));
        metro.post("post.transaction", new TransactionMetric(30L));
        Series<?> transactions = metro.getSeries("post.transaction");
        // A TransactionMetric yields a TransactionSeries with the same aggregators, and its total
        // sums the durations, 120 + 30.
        assertTrue(transactions instanceof TransactionSeries);
        assertEquals(150.0, transactions.getMetrics().getSum(), 0.0);
        assertEquals(java.util.Arrays.asList("5s", "1m", "1h"), aggregatorIds(transactions));

        assertTrue(metro.post("post.plain", new Metric<>("up")));
        Series<?> plain = metro.getSeries("post.plain");
        // Any other metric yields a plain Series, of exactly that class, with no aggregators.
        assertSame(Series.class, plain.getClass());
        assertTrue(plain.getAggregators().isEmpty());
        assertEquals("up", plain.getLatestDiscreteValue().getValue());
    }

    @Test
    public void seriesAreFoundByIdByWholeIdPatternAndInTheFullList() {
        metro.post("find.a1", new NumericMetric(1));
        metro.post("find.b1", new NumericMetric(1));
        assertEquals("find.a1", metro.getSeries("find.a1").getId());
        assertNull(metro.getSeries("find.none"));

        // A pattern must match the whole id: find\.a. matches only find.a1, and find on its own
        // matches nothing.
        List<Series<?>> found = metro.getSeries(Pattern.compile("find\\.a."));
        assertEquals(1, found.size());
        assertEquals("find.a1", found.get(0).getId());
        assertTrue(metro.getSeries(Pattern.compile("find")).isEmpty());
        assertTrue(metro.getAllSeries().contains(metro.getSeries("find.b1")));
    }

    @Test
    public void biasIsTheCreationSecondUnlessSet() {
        int bias = metro.getBias();
        assertTrue(bias >= 0 && bias < 60);
        System.setProperty("fr.metro.bias", "42");
        try {
            // The bias defaults to a second of the minute, 0 to 59. The fr.metro.bias property
            // overrides it for an instance built after the property is set, and finally clears the
            // property so other tests see the default.
            assertEquals(42, new MetroImpl(null).getBias());
        } finally {
            System.clearProperty("fr.metro.bias");
        }
    }

    @Test
    public void seriesAreDeletedByIdByPatternAndBySeries() {
        metro.post("del.x", new NumericMetric(1));
        metro.post("del.y1", new NumericMetric(1));
        metro.post("del.y2", new NumericMetric(1));
        metro.post("del.z", new NumericMetric(1));

        assertTrue(metro.deleteSeries("del.x"));
        // Deleting returns true only when something was removed, so repeating the delete on the
        // same id gives false.
        assertFalse(metro.deleteSeries("del.x"));
        assertNull(metro.getSeries("del.x"));

        // A pattern delete removes every match and reports true if at least one series went.
        assertTrue(metro.deleteSeries(Pattern.compile("del\\.y\\d")));
        assertFalse(metro.deleteSeries(Pattern.compile("del\\.y\\d")));
        assertNull(metro.getSeries("del.y1"));
        assertNull(metro.getSeries("del.y2"));

        assertTrue(metro.deleteSeries(metro.getSeries("del.z")));
        assertTrue(metro.getSeries(Pattern.compile("del\\..*")).isEmpty());
    }

    @Test
    public void closingASeriesClearsItAndRemovesItFromTheRegistry() {
        metro.post("close.numeric", new NumericMetric(1));
        NumericSeries numeric = (NumericSeries) metro.getSeries("close.numeric");
        // close clears the series' values and aggregators and also takes the series out of the
        // registry.
        numeric.close();
        assertNull(metro.getSeries("close.numeric"));
        assertTrue(numeric.getDiscreteValues().isEmpty());
        assertTrue(numeric.getAggregators().isEmpty());

        metro.post("close.plain", new Metric<>("a"));
        Series<?> plain = metro.getSeries("close.plain");
        plain.close();
        assertNull(metro.getSeries("close.plain"));
        // A plain series is cleared too, so no latest value remains.
        assertNull(plain.getLatestDiscreteValue());
    }
}
