/*
 * A fixed-size stack of objects in which last is the index of the top, or -1 when empty. put
 * throws ArrayIndexOutOfBoundsException once inSize objects are held, leaving the stack as it was;
 * get returns null when empty.
 */
package com.elneza.lang;


public class SimpleLifo
{
	Object o[];
	int last;
	public SimpleLifo (int inSize)
	{
		o = new Object[inSize];
		last = -1;
	}
	public synchronized void put(Object inObject)
	{
        last++;
        if (last == o.length) {
            last--;
            throw new ArrayIndexOutOfBoundsException ("Maximum atteind");
        }
        o[last] = inObject;
	}
	public synchronized Object get()
	{
        if (last == -1)
            return null;
        Object tmp = o[last];
        last--;
		return tmp;
	}
	public int count ()
	{
		return (last+1);
	}
}
