package com.valbevan.apm.metro.api;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>The discrete data of a series: the last <code>size</code> elements, in the order they were
 * added. Once full, each add displaces the oldest element.</p>
 */
public class RingBufferSeriesData<T> implements ISeriesDiscreteData<T> {

    private final BoundedList<T> data;

    public RingBufferSeriesData(int size) {
        this.data = new BoundedList<T>(size);
    }

    /**
     * @return the displaced oldest element, null when there was room, or the element itself
     * when the size is 0
     */
    @Override
    public synchronized T add(T t) {
        if (data.getMaximumSize() == 0) {
            return t;
        }
        T displaced = data.isFull() ? data.getFirst() : null;
        data.add(t);
        return displaced;
    }

    @Override
    public synchronized T last() {
        return data.peekLast();
    }

    @Override
    public synchronized List<T> asList() {
        return new ArrayList<T>(data);
    }

    @Override
    public boolean isEmpty() {
        return data.isEmpty();
    }
}
