/*
 * Checks the arithmetic of AggregatePackage: feeding it single values with update, merging
 * packages with integrate, and subtracting one package from another with delta. The assertions
 * show the five-argument constructor taking min, max, count, sum and sum of squares, in that
 * order.
 */
package com.valbevan.apm.metro.api;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

public class AggregatePackageTest {

    @Test
    public void updateSeedsMinAndMaxWithTheFirstValueAndKeepsSums() {
        AggregatePackage ap = new AggregatePackage();
        assertEquals(0.0, ap.getMean(), 0.0);
        // Worked: 5 then 3 give min 3, max 5, count 2, sum 8, squares 25 + 9 = 34 and mean 4. The
        // last update time is the second call's 200; before any update the mean is 0.
        ap.update(5, 100);
        ap.update(3, 200);
        assertEquals(3.0, ap.getMin(), 0.0);
        assertEquals(5.0, ap.getMax(), 0.0);
        assertEquals(2, ap.getCount());
        assertEquals(8.0, ap.getSum(), 0.0);
        assertEquals(34.0, ap.getSumOfSquares(), 0.0);
        assertEquals(4.0, ap.getMean(), 0.0);
        assertEquals(200, ap.getLastUpdate());
    }

    @Test
    public void integrateTakesTheOthersRangeWhenEmptyAndWidensItOtherwise() {
        AggregatePackage empty = new AggregatePackage();
        empty.integrate(new AggregatePackage(2, 4, 2, 6, 20));
        assertEquals(2.0, empty.getMin(), 0.0);
        assertEquals(4.0, empty.getMax(), 0.0);

        // An empty package takes the other's range outright. After that, integrate widens the
        // range and adds count, sum and squares: 2 + 1, 6 + 1 and 20 + 1. Integrating an empty
        // package leaves the range unchanged.
        empty.integrate(new AggregatePackage(1, 3, 1, 1, 1));
        assertEquals(1.0, empty.getMin(), 0.0);
        assertEquals(4.0, empty.getMax(), 0.0);
        assertEquals(3, empty.getCount());
        assertEquals(7.0, empty.getSum(), 0.0);
        assertEquals(21.0, empty.getSumOfSquares(), 0.0);

        empty.integrate(new AggregatePackage());
        assertEquals(1.0, empty.getMin(), 0.0);
        assertEquals(4.0, empty.getMax(), 0.0);
    }

    @Test
    public void deltaSubtractsTheSecondAndReturnsTheOtherWhenOneIsMissing() {
        AggregatePackage later = new AggregatePackage(1, 9, 5, 20, 100);
        AggregatePackage earlier = new AggregatePackage(1, 4, 2, 5, 17);
        // Count, sum and squares are subtracted (5 - 2, 20 - 5, 100 - 17), while the maximum stays
        // the later package's; the mean is 15 / 3 = 5.
        AggregatePackage delta = AggregatePackage.delta(later, earlier);
        assertEquals(3, delta.getCount());
        assertEquals(15.0, delta.getSum(), 0.0);
        assertEquals(83.0, delta.getSumOfSquares(), 0.0);
        assertEquals(9.0, delta.getMax(), 0.0);
        assertEquals(5.0, delta.getMean(), 0.0);

        assertNull(AggregatePackage.delta(null, null));
        assertSame(later, AggregatePackage.delta(later, null));
        assertSame(earlier, AggregatePackage.delta(null, earlier));
    }
}
