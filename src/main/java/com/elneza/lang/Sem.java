/*
 * Wait puts the current thread into the inherited fifo. It then waits, woken by Free's notifyAll,
 * until remove succeeds, which happens only when that thread is at the fifo head. If the fifo is
 * full, Wait returns without queuing.
 */
package com.elneza.lang;

public class Sem extends SimpleFifo implements Lock
{
    int count = 0;
	final synchronized public void Wait ()
	{
		Thread t= Thread.currentThread();
		try {put (t);} catch (Exception e) {return;}
		count ++;
		while (remove(t) == false)
			try { wait(); } catch (InterruptedException e) {}
		count--;
	}
	final synchronized public void Free ()
	{
		notifyAll();
	}

	public Sem(int inNb){
		super (inNb);
	}
}
