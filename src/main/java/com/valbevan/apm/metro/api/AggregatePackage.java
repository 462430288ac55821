package com.valbevan.apm.metro.api;

/**
 * <p>The package class which holds the calculated aggregate data.
 */

public class AggregatePackage  {

    /**
     * min and max hold real values only once count is above zero; before the first update they
     * read 0.0.
     */
    private double min;
    private double max;
    private long count;
    private double sum;
    private double sumOfSquares;
    private long dtsLastUpdate;
    /**
     * Set when the object is built. zero() leaves it alone, and the copy constructor gives the
     * copy its own creation time.
     */
    private long dtsStartUpdate = System.currentTimeMillis();
    private long timeAccuracy;

    public AggregatePackage() {
        count = 0;
        sum = 0.0;
        sumOfSquares = 0.0;
        dtsLastUpdate = 0;
        timeAccuracy = 0;
    }

    public AggregatePackage(AggregatePackage ap) {
        this.min = ap.getMin();
        this.max = ap.getMax();
        this.sum = ap.getSum();
        this.sumOfSquares = ap.getSumOfSquares();
        this.setCount(ap.getCount());
        this.setTimeAccuracy(ap.getTimeAccuracy());
        this.setLastUpdate(ap.getLastUpdate());
    }

    /**
     * The last update time and time accuracy stay 0 here.
     */
    public AggregatePackage(double min, double max, long count, double sum, double sumOfSquares) {
        this.min = min;
        this.max = max;
        this.count = count;
        this.sum = sum;
        this.sumOfSquares = sumOfSquares;
    }

    /**
     * An empty package reports a mean of 0.0 rather than dividing by a zero count. Example: a sum
     * of 10.0 over a count of 4 gives 2.5.
     */
    public double getMean() {
        if (count == 0) {
            return 0.0;
        }
        return sum / count;
    }

    /**
     * Clears every statistic but keeps the start time.
     */
    public void zero() {
        min = 0.0;
        max = 0.0;
        count = 0;
        sum = 0.0;
        sumOfSquares = 0.0;
        dtsLastUpdate = 0;
        timeAccuracy = 0;
    }

    public double getMin() {
        return min;
    }

    protected void setMin(double min) {
        this.min = min;
    }

    public double getMax() {
        return max;
    }

    protected void setMax(double max) {
        this.max = max;
    }

    public long getCount() {
        return count;
    }

    public void setCount(long count) {
        this.count = count;
    }

    public double getSum() {
        return sum;
    }

    protected void setSum(double sum) {
        this.sum = sum;
    }

    public double getSumOfSquares() {
        return sumOfSquares;
    }

    protected void setSumOfSquares(double sumOfSquares) {
        this.sumOfSquares = sumOfSquares;
    }

    public long getTimeAccuracy() {
        return timeAccuracy;
    }

    public void setTimeAccuracy(long timeAccuracy) {
        this.timeAccuracy = timeAccuracy;
    }

    public void setLastUpdate(long timestamp) {
        this.dtsLastUpdate = timestamp;
    }

    public long getLastUpdate() {
        return dtsLastUpdate;
    }

    public long getStartUpdate() {
        return dtsStartUpdate;
    }

    @Override
    public String toString() {
        return "AggregatePackage [min=" + min + ", max=" + max + ", count=" + count + ", sum=" + sum
            + ", sumOfSquares=" + sumOfSquares + ", dtsLastUpdate=" + dtsLastUpdate + ", timeAccuracy=" + timeAccuracy + "]";
    }

    /**
     * Update the aggregates. Will recalculate min and max values and add the new value to the sum and sum of squares
     *
     * @param value     the value to update with
     * @param timeStamp the new timeStamp for this update
     */
    public void update(double value, long timeStamp) {

        // The first value seeds both min and max. Otherwise the initial 0.0 would stay the min of
        // all-positive data. Example: 5 then 3 gives min 3, max 5.
        if (count == 0) {
            min = value;
            max = value;
        } else {
            if (value < min) {
                min = value;
            }
            if (value > max) {
                max = value;
            }
        }

        sum += value;
        // Together with sum and count, this lets the variance be derived without keeping the
        // individual values.
        sumOfSquares += (value * value);
        ++count;
        dtsLastUpdate = timeStamp;

    }

    /**
     * Update to the current {@link java.lang.System#currentTimeMillis() } as the timeStamp
     *
     * @param value the value to update with
     */
    public void update(double value) {
        update(value, System.currentTimeMillis());
    }

    /**
     * Integrates the values of the supplied AggregatePackage into this one.
     *
     * @param ap the package to integrate
     */
    public void integrate(AggregatePackage ap) {
        // An empty package takes the other's min and max outright, and an empty incoming package
        // leaves them alone, so 0.0 placeholders never win. If both are empty, the result is
        // still 0.0.
        if (count == 0) {
            setMin(ap.getMin());
            setMax(ap.getMax());
        } else if (ap.getCount() != 0) {
            setMin(Math.min(ap.getMin(), this.getMin()));
            setMax(Math.max(ap.getMax(), this.getMax()));
        }
        setSum(this.getSum() + ap.getSum());
        setSumOfSquares(this.getSumOfSquares() + ap.getSumOfSquares());
        setCount(this.getCount() + ap.getCount());
        // Accuracy and last update are overwritten by the incoming package, even if that package
        // is older.
        setTimeAccuracy(ap.getTimeAccuracy());
        setLastUpdate(ap.getLastUpdate());
    }

    /**
     * Returns a complete copy of the AggregatePackage.
     */
    @Override
    public Object clone() {
        AggregatePackage aggregatePackage = new AggregatePackage();
        aggregatePackage.setMin(this.getMin());
        aggregatePackage.setMax(this.getMax());
        aggregatePackage.setSum(this.getSum());
        aggregatePackage.setSumOfSquares(this.getSumOfSquares());
        aggregatePackage.setCount(this.getCount());
        aggregatePackage.setTimeAccuracy(this.getTimeAccuracy());
        aggregatePackage.setLastUpdate(this.getLastUpdate());
        // Unlike the copy constructor, this carries over the start time, so the clone compares
        // equal to this package.
        aggregatePackage.dtsStartUpdate = this.dtsStartUpdate;

        return aggregatePackage;
    }

    /**
     * Creates a {@link com.valbevan.apm.metro.api.AggregatePackage AggregatePackage} that is the difference between pack1 and pack2
     */
    public static AggregatePackage delta(AggregatePackage pack1, AggregatePackage pack2) {
        //if we are missing one return the other
        if (pack1 == null && pack2 == null) {
            // When one side is null, the other instance itself is returned, not a copy.
            return null;
        }
        if (pack1 == null) {
            return pack2;
        }
        if (pack2 == null) {
            return pack1;
        }
        AggregatePackage agg = new AggregatePackage();

        //subtract values such that the difference between pack1 and pack2 is added
        agg.setCount(pack1.getCount() - pack2.getCount());
        agg.setSum(pack1.getSum() - pack2.getSum());
        agg.setSumOfSquares(pack1.getSumOfSquares() - pack2.getSumOfSquares());

        //these are approx or are meta data and can be taken from pack1
        agg.setLastUpdate(pack1.getLastUpdate());
        agg.setMax(pack1.getMax());
        agg.setMin(pack1.getMin());

        //accuracy is same as the new pack pack1
        agg.setTimeAccuracy(pack1.getTimeAccuracy());

        return agg;
    }

    @Override
    public boolean equals(Object o) {
        // Every field takes part, including the start time. Double.compare treats NaN as equal to
        // NaN and 0.0 as different from -0.0.
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        AggregatePackage that = (AggregatePackage) o;

        if (count != that.count) {
            return false;
        }
        if (dtsLastUpdate != that.dtsLastUpdate) {
            return false;
        }
        if (dtsStartUpdate != that.dtsStartUpdate) {
            return false;
        }
        if (Double.compare(that.max, max) != 0) {
            return false;
        }
        if (Double.compare(that.min, min) != 0) {
            return false;
        }
        if (Double.compare(that.sum, sum) != 0) {
            return false;
        }
        if (Double.compare(that.sumOfSquares, sumOfSquares) != 0) {
            return false;
        }
        if (timeAccuracy != that.timeAccuracy) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        int result;
        long temp;
        // Hashes the same fields that equals compares, so equal packages hash alike.
        temp = Double.doubleToLongBits(min);
        result = (int)(temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(max);
        result = 31 * result + (int)(temp ^ (temp >>> 32));
        result = 31 * result + (int)(count ^ (count >>> 32));
        temp = Double.doubleToLongBits(sum);
        result = 31 * result + (int)(temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(sumOfSquares);
        result = 31 * result + (int)(temp ^ (temp >>> 32));
        result = 31 * result + (int)(dtsLastUpdate ^ (dtsLastUpdate >>> 32));
        result = 31 * result + (int)(dtsStartUpdate ^ (dtsStartUpdate >>> 32));
        result = 31 * result + (int)(timeAccuracy ^ (timeAccuracy >>> 32));
        return result;
    }
}
