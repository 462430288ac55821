/*
 * Checks JMXMetro against series posted to the shared MetroImpl.instance() registry: the listed
 * ids and the series collection must agree, and the aggregator dump, captured from System.err,
 * must name whatever it cannot find.
 */
package com.valbevan.apm.metro.internal.osgi.jmx;

import com.valbevan.apm.metro.api.metrics.Metric;
import com.valbevan.apm.metro.api.metrics.NumericMetric;
import com.valbevan.apm.metro.internal.MetroImpl;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class JMXMetroTest {

    private final JMXMetro jmx = new JMXMetro();

    /**
     * Redirects System.err into a buffer for one dumpAg call; the finally restores the real stream
     * even if the dump throws, so later tests print normally.
     */
    private String dump(String id, String agId) {
        PrintStream err = System.err;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setErr(new PrintStream(out, true));
        try {
            jmx.dumpAg(id, agId);
        } finally {
            System.setErr(err);
        }
        return out.toString();
    }

    @Test
    public void listsTheSeriesAndDumpsAnAggregatorOfANumericSeries() {
        MetroImpl.instance().post("jmx.numeric", new NumericMetric(3));
        // Each test uses its own series ids because the singleton registry outlives a single test.
        assertTrue(Arrays.asList(jmx.getAllSeriesIDs()).contains("jmx.numeric"));
        assertEquals(jmx.getAllSeriesIDs().length, jmx.getAllSeries().size());
        assertTrue(dump("jmx.numeric", "5s").startsWith("Ag dump: 1 Hour"));
    }

    @Test
    public void reportsWhatIsNotFound() {
        assertTrue(dump("jmx.unknown", "5s").contains("series id jmx.unknown not found"));
        MetroImpl.instance().post("jmx.plain", new Metric<>("a"));
        assertTrue(dump("jmx.plain", "5s").contains("not a numeric series"));
        MetroImpl.instance().post("jmx.numeric2", new NumericMetric(1));
        // The series exists and is numeric, so only the aggregator lookup fails.
        assertTrue(dump("jmx.numeric2", "2h").contains("aggregator 2h not found"));
    }
}
