package com.valbevan.apm.metro.api;

import java.util.List;

/** 
 * <p>
 * A basic interface that defines an acceptable object to be used
 * as a discrete collection of data elements. 
 * </p>
 * 
 */
public interface ISeriesDiscreteData<E> {

	/**
	 * Adds the given element. The implementation of this method will determine if the add
	 * operation is successful and if so, if an element will be removed as a result.  
	 * <p/>
	 * Some implementations may provide value add and purposely drop values, so the returned
	 * object may actually be the one added but was not really "added" when purposely dropped
	 * by the collection implementation. 
	 * 
	 * @param e the element to be added, must not be null.  Implementations may throw a run time
	 * execption if <tt>null</tt> is provided.
	 * 
	 * @return an object representing the object that has been removed or the object that was added
	 * but immediately removed depending on the specifics of the underlying implementation.  Null
	 * is acceptable, and is the typical response when <pre>null != e</pre>
	 */
	public E add( E e );
	
	/**
	 * <p>
	 * Returns a reference to the last element in this collection.  The definitions of "last"
	 * is left up to the implementation of this interface.  For example, if this collection is 
	 * created as a FIFO, then the last element is the last one in the queue.  However, if the 
	 * collection is implemented as an array which converts to a sorted list, the last element
	 * could be the highest value in that sorted array.
	 * </p>
	 * <p>
	 * Implementers may need to consider this method running in the context of parallel streams.
	 * The implementation of this method must return a reference to a valid "last" object when
	 * multiple threads are calling add() at the same time.  This method should not rely on 
	 * collection iterators and thus should be overridden if the default implementation use
	 * such iterators.
	 * </p>
	 * @return a reference to the "last" element in the collection.
	 */
	public E last();
	
    /**
     * Returns a list representing the elements the contained by the discrete set.
     *
     * @return List A list containing all of the discrete values, or an empty list if
     *         there are no discrete values recorded.
     */
    public List<E> asList();
    
    /**
     * Informs as to whether or not this discrete collection contains any elements or not.
     *
     * @return boolean True if this discrete collection contains 0 elements, false if
     *         one or more elements are contained.
     */
    public boolean isEmpty();
	
}
