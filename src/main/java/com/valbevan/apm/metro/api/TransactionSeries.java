package com.valbevan.apm.metro.api;

/**
 * A series of transaction durations in milliseconds. The aggregators count the transactions
 * per period, while the running totals sum their durations.
 */
public class TransactionSeries extends Series<Long> {

    public TransactionSeries(String id, String name, String shortname, String description, String unit) {
        super(id, name, shortname, description, unit);
    }
}
