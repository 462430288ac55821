/*
 * Checks the two bounded collections. DiscreteSeriesData keeps the highest values in sorted order
 * and hands back whatever it drops. BoundedList keeps the newest entries in insertion order and
 * drops from the front.
 */
package com.valbevan.apm.metro.api;

import org.junit.Test;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class CollectionsTest {

    @Test
    public void discreteSeriesDataKeepsTheHighestSortedAndHandsBackTheLowest() {
        DiscreteSeriesData<Integer> data = new DiscreteSeriesData<>(3);
        assertNull(data.last());
        assertNull(data.add(3));
        assertNull(data.add(1));
        assertNull(data.add(2));
        assertEquals(Arrays.asList(1, 2, 3), data.asList());
        // With 1, 2 and 3 held, adding 5 drops and returns the lowest, 1. A value lower than all
        // held ones, such as 0, is handed straight back, and so is a duplicate 5.
        assertEquals(Integer.valueOf(1), data.add(5));
        assertEquals(Integer.valueOf(0), data.add(0));
        assertEquals(Integer.valueOf(5), data.add(5));
        assertEquals(Arrays.asList(2, 3, 5), data.asList());
        assertEquals(Integer.valueOf(5), data.last());

        // Shrinking to one returns the removed lower values, 2 and 3; clear then returns what was
        // left.
        assertEquals(Arrays.asList(2, 3), data.setMaxSize(1));
        assertEquals(1, data.size());
        assertEquals(Arrays.asList(5), data.clear());
        assertTrue(data.isEmpty());

        DiscreteSeriesData<Integer> none = new DiscreteSeriesData<>(0);
        assertEquals(Integer.valueOf(7), none.add(7));
        assertTrue(none.isEmpty());
    }

    @Test
    public void boundedListDropsFromTheFront() {
        BoundedList<String> list = new BoundedList<>(3);
        list.addAll(Arrays.asList("a", "b", "c"));
        assertTrue(list.isFull());
        list.add("d");
        assertEquals(Arrays.asList("b", "c", "d"), list);
        list.setMaximumSize(1);
        assertEquals(Arrays.asList("d"), list);

        // At size 0, add reports false and nothing is kept at either end.
        BoundedList<String> none = new BoundedList<>(0);
        assertFalse(none.add("a"));
        none.addFirst("b");
        assertTrue(none.isEmpty());
    }
}
