/*
 * Specializes Series for Number values: post accepts only NumericMetric instances, and the value
 * of each accepted metric, converted to double, updates the current aggregate along with its
 * timestamp. close clears the aggregators and, when the updater-thread flag is set, removes this
 * series from the shared updater thread before the superclass close runs.
 */
package com.valbevan.apm.metro.api;

import com.valbevan.apm.metro.api.metrics.Metric;
import com.valbevan.apm.metro.api.metrics.NumericMetric;

public class NumericSeries extends Series<Number> {

	public NumericSeries( String id, String name, String shortname,
			String description, String unit, int discreteListSize ) {
		super( id, name, shortname, description, unit, discreteListSize );
	}
	
	public NumericSeries( String id, String name, String shortname,
			String description, String unit ) {
		super( id, name, shortname, description, unit );
	}
	
	/**
	 * <p>Enables and disables the automatic updating of aggregates for all specialized {@link com.valbevan.apm.metro.api.SeriesAggregator SeriesAggregators}</p>
	 *
	 * @param use whether the updater thread is used
	 */
    public void setUseUpdaterThread(boolean use) {
        this.useUpdaterThread = use;
    }

	@Override
	public void close() {
		aggregators.clear();
        if(useUpdaterThread)
            AggregateUpdaterThread.instance().removeSeries( this );
		super.close();
	}

	@Override
	public Metric<? extends Number> post(Metric<? extends Number> metric) {
		// Other metric types get a null result, so the superclass never sees them.
		if(! (metric instanceof NumericMetric))
			return null;
		return super.post( metric );
	}

	@Override
	protected void updateAggregate( Metric<? extends Number> metric ) {
		currentAggregate.update( metric.getValue().doubleValue(), metric.getTimestamp() );
	}
}
