/*
 * Exposes the metro series registry over JMX. Each call fetches the shared instance from
 * MetroImpl.instance() and reads its series as ids, as the full list, or as one numeric series'
 * aggregator data points printed to standard error. No state is kept between calls.
 */
package com.valbevan.apm.metro.internal.osgi.jmx;

import com.valbevan.apm.metro.api.IMetro;
import com.valbevan.apm.metro.api.NumericSeries;
import com.valbevan.apm.metro.api.Series;
import com.valbevan.apm.metro.api.SeriesAggregator;
import com.valbevan.apm.metro.internal.MetroImpl;

import java.util.List;

public class JMXMetro implements JMXMetroMBean {

    @Override
    public String[] getAllSeriesIDs() {
        IMetro metro = MetroImpl.instance();
        List<Series<?>> seriesList = metro.getAllSeries();
        // The array matches the list's size and order, so ids[i] belongs to the i-th series
        // returned by getAllSeries.
        String ids[] = new String[seriesList.size()];
        for(int i= 0; i < seriesList.size(); i++) {
            ids[i] = seriesList.get(i).getId();
        }
        return ids;
    }

    @Override
    public List<Series<?>> getAllSeries() {
        return MetroImpl.instance().getAllSeries();
    }

    @Override
    public void dumpAg(String id, String agId) {
        Series<?> series = MetroImpl.instance().getSeries(id);
        // Only numeric series are dumped; an unknown id or a series of another kind goes to the
        // else branch.
        if(series != null && series instanceof NumericSeries) {
            SeriesAggregator ag = series.getAggregator(agId);
            if (ag == null) {
                System.err.println("Ag dump:  aggregator " + agId + " not found.");
                return;
            }
            System.err.println("Ag dump: " + ag.getName() );
            List<SeriesAggregator.DataPoint> dpl = ag.getDataPoints();
            for(int i = 0; i < dpl.size(); i++) {
                SeriesAggregator.DataPoint dp = dpl.get(i);
                // Each point is printed with its 0-based list position, e.g. "  0: " followed by
                // its toString.
                System.err.println("  " + i + ": " + dp.toString());
            }
        }  else {
            System.err.println("Ag dump: series id " + id + " not found or not a numeric series.");
        }
    }
}
