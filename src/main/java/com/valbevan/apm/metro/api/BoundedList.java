package com.valbevan.apm.metro.api;

import java.util.Collection;
import java.util.LinkedList;

/**
 * A <code>LinkedList</code> that enforces a pre-defined size limitation.
 * FIFO semantics are used to remove elements so the last X elements in the
 * list will be retained.
 */
public class BoundedList<T> extends LinkedList<T> {
	/**
	 * Expected to be zero or more. Zero makes every add a no-op.
	 */
	private int maxSize;
	public static final long serialVersionUID = -1L;
	
	/**
	 * Create a bounded list with the specified maximum size.
	 * @param maximumSize the maximum number of elements allowed in this list.
	 */
	public BoundedList( final int maximumSize ) {
		this.maxSize = maximumSize;
	}
	
	/**
	 * Sets the maximum size for this list and removes elements from the front
	 * until the list fits within it.
	 * @param size the maximum number of elements allowed in this list.
	 */
	public synchronized void setMaximumSize( final int size ) {
		this.maxSize = size;
		resize();
	}
	
	/**
	 * Returns the maximum size allowed for this list.
	 * @return the maximum number of elements allowed in this list.
	 */public synchronized int getMaximumSize() {
		 return this.maxSize;
	 }
	
	/**
	 * Removes the first element of this list until the current size of this list
	 * is equal to it's maximum allowed size.
	 */
	 private synchronized void resize() {
		 // Drops from the front until the limit is met. Example: limit 3 holding a, b, c, then
		 // add(d) leaves b, c, d.
		 while( size() > maxSize ) {
			 removeFirst();
		 }
	 }
	 
	 /**
	  * Insert the specified element at the front of this list. This list will
	  * retain the last <code>maximumSize</code> elements of this list using FIFO
	  * semantics.
	  */
	 public synchronized void addFirst( final T e ) {
		 // A zero limit rejects the element. The boolean adds report this by returning false.
		 if( maxSize == 0 ) {
			 return;
		 }
		 super.addFirst( e );
		 resize();
	 }
	 
	 public synchronized void addLast( final T e ) {
		 if( maxSize == 0 ) {
			 return;
		 }
		 super.addLast( e );
		 resize();
	 }
	 
	 public synchronized boolean add( final T e ) {
		 if( maxSize == 0 ) {
			 return false;
		 }
		 boolean b = super.add( e );
		 resize();
		 return b;
	 }
	 
	 public synchronized boolean addAll( final Collection<? extends T> c ) {
		 if( maxSize == 0 ) {
			 return false;
		 }
		 boolean b = super.addAll( c );
		 resize();
		 return b;
	 }
	 
	 public synchronized boolean addAll( final int index, final Collection<? extends T> c ) {
		 if( maxSize == 0 ) {
			 return false;
		 }
		 boolean b = super.addAll( index, c );
		 resize();
		 return b;
	 }
	 
	 public synchronized void add( final int index, final T element ) {
		 if( maxSize == 0 ) {
			 return;
		 }
		 super.add( index, element );
		 resize();
	 }
	 
	 public synchronized T getLast() {
		 return super.getLast();
	 }
	 
	 public synchronized int size() {
		 return super.size();
	 }
	 
	 public synchronized boolean isFull() {
		 // Equality is enough because resize keeps the size at or below the limit.
		 return size() == maxSize;
	 }
	 
	 public synchronized Object[] toArray() {
		 return super.toArray();
	 }
	 
	 public synchronized <T1> T1[] toArray( T1[] a ) {
		 return super.toArray( a );
	 }
}
