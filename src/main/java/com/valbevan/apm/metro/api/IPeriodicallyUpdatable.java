package com.valbevan.apm.metro.api;

/**
 * <p>Implementers of this interface will be periodically updated via {@link com.valbevan.apm.metro.api.AggregateUpdaterThread AggregateUpdaterThread}.</p>
 *
 * @see Series
 */
public interface IPeriodicallyUpdatable {

    /**
     * @return an update interval in milliseconds
     */
    public long getUpdateInterval();

    /**
     * Invoked once per update interval.
     * <p>The invocation rate will be determined by {@link com.valbevan.apm.metro.api.AggregateUpdaterThread AggregateUpdaterThread}.
     */
    public void updatePeriodicAggregates();

}
