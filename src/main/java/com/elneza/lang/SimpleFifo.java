package com.elneza.lang;

/**
 * A fixed-size ring queue of objects in which a null slot means free. put stores at first and
 * fails with ArrayIndexOutOfBoundsException when that slot is still occupied. get takes from last,
 * clears the slot, and returns null when the queue is empty. remove takes the object only if it is
 * at the head.
 */
public class SimpleFifo
{
	Object o[];
	int last;
	int first;
	public SimpleFifo(int inSize)
	{
		o = new Object[inSize];
		first = last = 0;
	}
	public synchronized void put(Object inObject) throws ArrayIndexOutOfBoundsException
	{
		if (o[first] != null)
			throw new ArrayIndexOutOfBoundsException("Maximum atteint");
		o[first] = inObject;
		first++;
		if (first == o.length)
			first = 0;
	}
	public synchronized Object get()
	{
		Object tmp = o[last];
		o[last] = null;
		if (tmp == null)
			return null;
		last++;
		if (last == o.length)
			last = 0;
		return tmp;
	}
	public synchronized boolean remove(Object inObject)
	{
		if (o[last] != inObject)
			return false;
		get();
		return true;
	}
	public int count()
	{
		if (first > last)
			return first - last;
		if (first < last)
			return first + o.length - last;
		// When first equals last, the queue is either empty or full, and the slot's content tells
		// the two apart.
		return (o[first] == null) ? 0 : o.length;
	}
  
}
