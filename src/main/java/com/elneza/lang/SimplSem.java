/*
 * A binary lock kept in the lock flag. Wait blocks while the flag is set and then sets it; Free
 * clears it and wakes one waiter. The timed variants wait only once, for at most iTimeout
 * milliseconds, and then take the lock whether or not it was freed. The boolean variant returns
 * true when at least iTimeout milliseconds have passed.
 */
package com.elneza.lang;

public class SimplSem implements Lock
{
	boolean lock = false;
	final synchronized public void Wait ()
	{
		while (lock)
		{
			try {wait();} catch (Exception e) {}
		}
		lock = true;
	}
	final synchronized public void Wait (int iTimeout)
	{
		if (lock)
		{
			try {wait(iTimeout);} catch (Exception e) {}
		}
		lock = true;
	}
	final synchronized public boolean Wait (int iTimeout, boolean ret)
	{
        long start = System.currentTimeMillis ();
		if (lock)
		{
			try {wait(iTimeout);} catch (Exception e) {}
	    }
		lock = true;
        if ((System.currentTimeMillis() - start) >= iTimeout)
            return true;
        else
            return false;
	}
	final synchronized public void Free ()
	{
		lock = false;
		notify();
	}
}
