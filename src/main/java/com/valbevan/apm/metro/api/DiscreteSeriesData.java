package com.valbevan.apm.metro.api;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * <p>The default, natural ordering collection implementation that is used for Discrete Data.
 * 
 *
 * @param <T> the type that objects that will be placed into this collection.  Objects placed
 * here should implement the Comparable interface unless you supply a custom Comparator.
 * 
 * </p>
 */
public class DiscreteSeriesData<T> implements ISeriesDiscreteData<T> {
	
	/**
	 * Counted separately so size() is constant time. The skip-list set's own size() walks every
	 * element.
	 */
	private final AtomicInteger size = new AtomicInteger( 0 );
	/**
	 * A sorted set, so "first" is the lowest element, not the oldest. Elements equal under the
	 * ordering are rejected as duplicates.
	 */
	private final ConcurrentSkipListSet<T> data;
	private int maxSize;
	
	public DiscreteSeriesData( int maxSize, Comparator<T> comparator ) {
		this.maxSize = maxSize;
		// With no comparator the natural ordering is used, so elements must be Comparable.
		if( comparator != null ) {
			this.data = new ConcurrentSkipListSet<T>( comparator );
		} else {
			this.data = new ConcurrentSkipListSet<T>();
		}
	}

	protected DiscreteSeriesData( int maxSize ) {
		this( maxSize, null );
	}
	
	/**
	 * Adds the given element to the discrete list.
	 * @param t an object to add to the discrete list.
	 * @return if an element was removed due to list size bounds, it will be
	 * returned, otherwise it returns null.  It may be you're own object!
	 */
	public T add( T t ) {
		// Bias of 0 == empty set
		if( maxSize == 0) {
			// Hands the element straight back, which marks it as dropped.
			return t;
		}
		
		// increment the size
		int newSize = size.incrementAndGet();
		
		// we add it first and check for our bounds, this could be an ascending
		// ordered list, if this item is actually supposed to be at the front
		// of list, then it will be the first checked item.  This val will be
		// returned if it matches, otherwise the front of the list will be removed
		// if larger than max and returned.
		if( data.add( t ) ) { 
			if( newSize > maxSize ) {
				// Example: limit 3 holding 1, 2, 3. Adding 5 returns 1; adding 0 returns 0 itself.
				T first = data.pollFirst();
				
				// decrement the size count
				size.decrementAndGet();
				
				// we added the item and removed the first
				return first;
				
			} else {
				// we added the item and no size was exceeded
				return null;
			}
		} else {
			// return the value since but it wasn't added so return it
			// and decrement the size
			size.decrementAndGet();
			return t;
		}
	}

	/**
	 * Returns an iterator over the elements in this collection.  Use of the sub-operations, like
	 * remove, is not advised and should NOT be used.  The order of iteration is ascending,
	 * behavior of the remove() operation will be a best effort.
	 * <p/>
	 * The iterator does not throw {@code ConcurrentModificationException}.
	 * <p/>
	 * See {@link java.util.concurrent.ConcurrentSkipListSet}
	 * @return an iterator over the elements in this list
	 */
	public Iterator<T> iterator() {
		return data.iterator();
	}

	/**
	 * Returns a reverse order iterator from the highest element to the lowest element. Use of
	 * the remove operations is not advised and should NOT be used.
	 * <p/>
	 * The iterator does not throw {@code ConcurrentModificationException}.
	 * <p/>
	 * See {@link java.util.concurrent.ConcurrentSkipListSet}
	 * @return an iterator over the elements in this list
	 */
	public Iterator<T> descendingIterator() { return data.descendingIterator(); }

	/**
	 * Returns an array containing all of the elements in this collection.
     * The returned array will be "safe" in that no references to it are
     * maintained by this collection.  (In other words, this method must
     * allocate a new array even if this collection is backed by an array).
     * The caller is thus free to modify the returned array.
     *
	 * @return an array copy of the collection's elements.
	 */
	public Object[] toArray() {
		return data.toArray();
	}
	
	public T[] toArray( T[] t ) {
		return data.toArray(t);
	}

	@SuppressWarnings("unchecked")
	@Override
	public List<T> asList() {
		ArrayList<T> list = new ArrayList<T>();
		// Copies a snapshot in ascending order; later changes do not affect the list.
		for( Object val : data.toArray() ) {
			list.add( (T) val );
		}
		return list;
	}

	/**
	 * Returns the number of elements in this collection.
	 *
	 * @return the number of elements in this collection
	 */
	public int size() {
		return size.get();
	}
	
	/**
	 * Returns true if and only if this collection contains nothing.
	 * 
	 * @return boolean True if this collection size is zero.
	 */
	public boolean isEmpty() {
		// size should never be less than zero, which
		// means that isEmpty <=> size == 0
		return size() == 0;
	}
	
	/**
	 * Attempts to adjust the maximum size for this collection.  If the current size
	 * of the collection is larger than the max size requested to be set, the
	 * first elements in the list will be removed until the current size satisfies
	 * the max size requested. 
	 * 
	 * @param maxSize an integer value greater than or equal to zero.
	 * @return a collection containing elements that have been trimmed if specified max size is
	 * less than the current number of elements.  Otherwise the collection is empty.
	 */
	public Collection<T> setMaxSize( int maxSize ) {
		this.maxSize = maxSize;
		return trim( maxSize );
	}

	private Collection<T> trim( int trimToSize ) {
		List<T> trimmedItems = new ArrayList<T>();
		// pollFirst returns null once another thread has emptied the set, so the returned
		// collection may hold nulls.
		int current = size.get();
		// May take a while to get the trimToSize because of now multiple threads could
		// be calling add(), start with the last known and decrease from there to ensure
		// correct size of collection.
		while( current > trimToSize ) {
			// decrement the count first to bail early in case there are alot of go arounds
			current = size.decrementAndGet();
			T first = data.pollFirst();
			trimmedItems.add( first );
		}
		return trimmedItems;
	}
	
	public T first() {
		// Returns null on an empty set instead of throwing.
		try {
			return data.first();
		} catch( NoSuchElementException empty ) {
			// The set is empty; other threads may have removed the last element
			// through pollFirst() or clear().  This can occur during normal operation.
		}
		return null;
	}
	
	public T last() {
		try {
			return data.last();
		} catch( NoSuchElementException empty ) {
			// The set is empty; other threads may have removed the last element
			// through pollFirst() or clear().  This can occur during normal operation.
		}
		return null;
	}

	public Collection<T> clear() {
		// Returns the removed elements, lowest first.
		return trim( 0 );
	}
}
