package com.valbevan.apm.metro.internal;

import com.valbevan.apm.metro.api.IMetro;
import com.valbevan.apm.metro.api.NumericSeries;
import com.valbevan.apm.metro.api.Series;
import com.valbevan.apm.metro.api.TransactionSeries;
import com.valbevan.apm.metro.api.metrics.Metric;
import com.valbevan.apm.metro.api.metrics.NumericMetric;
import com.valbevan.apm.metro.api.metrics.TransactionMetric;
import com.valbevan.fusionreactor.plugin.toolkit.osgi.log.LogTools;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import org.osgi.framework.BundleContext;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.osgi.service.log.LogService;

/**
 * <p>
 * Basis implementation of the {@link IMetro} interface used in the FusionReactor/APM platform.
 * </p>
 * 
 */
public class MetroImpl implements IMetro {
	private static EventAdmin eventAdmin;
	private static BundleContext bundleContext;

	private final Date datum;
	private final int datumSecond;

	public static IMetro instance;
	/**
	 * Initial capacity 85 with concurrency level 1.
	 */
	private final ConcurrentHashMap<String, Series<?>> trackedSeries = new ConcurrentHashMap<String, Series<?>>(85, 0.75f, 1);

	/**
	 * Created lazily on first use. The Series constructor calls this, so the first series built
	 * also creates the singleton.
	 */
	public synchronized static IMetro instance() {
		if (instance == null) {
			instance = new MetroImpl();
		}
		return instance;
	}

	/**
	 * Sets the event admin for the Metro framework. This allows the implementation to send and event
	 * when a metro series has been registered.
	 * 
	 * @param eventAdmin
	 *     the event admin that will handle events posted by the implementation of {@link IMetro}.
	 */
	public static void setEventAdmin(EventAdmin eventAdmin) {
		MetroImpl.eventAdmin = eventAdmin;
	}

	/**
	 * Sets the bundle context for the Metro framework. It is used to look up the log when the
	 * singleton instance is created.
	 *
	 * @param bundleContext
	 *     the bundle context used to obtain the logger of {@link IMetro}.
	 */
	public static void setBundleContext(BundleContext bundleContext)
	{
		MetroImpl.bundleContext = bundleContext;
	}


	protected MetroImpl(BundleContext bc) {
		this.datum = new Date();
		// the bias is the second of the minute at creation, unless set with fr.metro.bias
		Calendar cal = Calendar.getInstance();
		cal.setTime(datum);
		// The bias defaults to the creation second, 0 to 59. The fr.metro.bias property overrides
		// it without a range check.
		this.datumSecond = Integer.getInteger("fr.metro.bias", cal.get(Calendar.SECOND));
		agLog = LogTools.getLog(bc, AG_LOG_PREFIX);
	}

	private MetroImpl() {
		this.datum = new Date();
		// the bias is the second of the minute at creation, unless set with fr.metro.bias
		Calendar cal = Calendar.getInstance();
		cal.setTime(datum);
		this.datumSecond = Integer.getInteger("fr.metro.bias", cal.get(Calendar.SECOND));
		// Reads the static bundle context as it is when the singleton is first created, so
		// setBundleContext has to run before that.
		agLog = LogTools.getLog(bundleContext, AG_LOG_PREFIX);
	}
	
	@Override
	@SuppressWarnings("unchecked")
	public <T> boolean post(String seriesName, Metric<? extends T> metric) {
		boolean created = false;
		Series<?> series = trackedSeries.get(seriesName);

		// The map is not written here, because the Series constructor registers itself. The
		// created flag reports only that this call built the series that is tracked.
		if (series == null) {
			if (metric instanceof NumericMetric) {
				// Numeric and transaction series get the 5s, 1m and 1h aggregators; generic series
				// get none.
				series = new NumericSeries(seriesName, seriesName, seriesName, Series.DEFAULT_DESCRIPTION, Series.DEFAULT_UNIT);
				series.enableNumericAggregators();
			} else if (metric instanceof TransactionMetric) {
				series = new TransactionSeries(seriesName, seriesName, seriesName, Series.DEFAULT_DESCRIPTION, Series.DEFAULT_UNIT);
				series.enableNumericAggregators();
			} else {
				series = new Series<T>(seriesName, seriesName, seriesName, Series.DEFAULT_DESCRIPTION, Series.DEFAULT_UNIT);
			}
			created = true;
			// Another thread may have registered a series under this name first; post to that one.
			Series<?> tracked = trackedSeries.get(seriesName);
			if (tracked != null && tracked != series) {
				series = tracked;
				created = false;
			}
		}

		((Series<T>) series).post(metric);
		return created;
	}

	@Override
	public boolean deleteSeries(String id) {
		// Only tracking is removed; the series' buffered data is left as it is.
		Series<?> removed = this.trackedSeries.remove(id);
		return removed != null;
	}

	@Override
	public boolean deleteSeries(Series<?> series) {
		return deleteSeries(series.getId());
	}

	@Override
	public boolean deleteSeries(Pattern seriesIdRegex) {
		// Ids are collected first and removed afterwards. matches() requires the whole id to
		// match.
		List<String> deletions = new ArrayList<String>();
		for(Series<?> series : trackedSeries.values()) {
			if (seriesIdRegex.matcher(series.getId()).matches()) {
				deletions.add(series.getId());
			}
		}

		for(String id: deletions) {
			deleteSeries(id);
		}
		return deletions.isEmpty() == false;
	}

	@Override
	public Series<?> getSeries(String seriesName) {
		return trackedSeries.get(seriesName);
	}

	@Override
	public List<Series<?>> getAllSeries() {
		return new ArrayList<Series<?>>(this.trackedSeries.values());
	}

	@Override
	public List<Series<?>> getSeries(Pattern pattern) {
		List<Series<?>> returnList = new ArrayList<>();
		for(String id: this.trackedSeries.keySet()) {
			if (pattern.matcher(id).matches()) {
				Series<?> series = this.trackedSeries.get(id);
				// The series may have been removed after its key was read.
				if (series != null) {
					returnList.add(series);
				}
			}
		}
		return returnList;
	}

	public void registerSeries(Series<?> series) {
		Series<?> existing = this.trackedSeries.putIfAbsent(series.getId(), series);
		// An event is posted only for the first series under an id, and only once an event admin
		// has been set.
		if (existing == null && eventAdmin != null) {
			Map<String, String> props = new HashMap<String, String>();
			props.put(IMetro.SERIES_ID, series.getId());
			eventAdmin.postEvent(new Event(IMetro.SERIES_REGISTERED_EVENT_TOPIC, props));
		}
	}

	@Override
	public int getBias() {
		return this.datumSecond;
	}

	private LogService agLog;
	private static final String AG_LOG_PREFIX = "MetroImpl.AgLog";
}
