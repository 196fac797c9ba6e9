/*
 * A producer thread that reads a file in blocks of up to size bytes and hands them to consumers
 * through a ring of count slots. run() copies each block into the ring through put. get() waits
 * until a block is available, or returns null once reading has finished. Every access to the
 * shared ring fields synchronizes on array.
 */
package com.elneza.io;

import java.io.RandomAccessFile;

public class PipeBlockingQueue extends java.lang.Thread
{
    RandomAccessFile pipe;
    byte buffer [];
    byte array [][]; 
    int last; 
    int pos; 
    boolean fin = false;
    /**
     * Copies the bytes because buffer is reused by the next read.
     */
    void put (int size)
    {
	synchronized (array)
	    {
		array [last] = new byte [size];
		System.arraycopy (buffer, 0, array [last], 0, size);
		last++;
		if (last == array.length)
		    last = 0;
		// When last catches up with pos, the oldest unread block is dropped instead of blocking,
		// so the ring holds at most count-1 blocks. With count 2, a second put before any get
		// wraps last to 0, which equals pos, so pos moves to 1.
		if (last == pos)
		    {
			pos++;
			if (pos == array.length)
			    pos = 0;
		    }
		array.notify ();
	    }
    }
    public byte [] get ()
    {
	while (true)
	    synchronized (array)
	    {
		if (pos != last)
		    {
			int i = pos;
			pos++;
			if (pos == array.length)
			    pos = 0;
			return array[i];
		    }
		synchronized (array)
		    {
			try
			    {
				// Returns null only when the ring is empty and run() has finished.
				if (pos == last && fin)
				    return null;
				if (pos == last)
				    array.wait ();
			    }
			catch (Exception exception)
			    {
			    }		    
		    }
	    }
    }



    public PipeBlockingQueue (String file, int size, int count) throws Exception
    { 
    	pipe = new RandomAccessFile (file, "rwd");
    	buffer = new byte [size]; 
    	array = new byte [count][]; 
    	last = 0; 
    	pos = 0;
    }



    public PipeBlockingQueue (String file) throws Exception
    { 
    	this (file, 4096, 2);
    }

    public void run ()
    {
	try
	    {
		int i;
		while ((i = pipe.read (buffer)) != -1)
			put (i);
	    }
	catch (Exception exception)
	    {
		exception.printStackTrace ();
	    }
	finally
	    {
		// Setting fin and notifying wakes a get that is waiting on an empty ring, so it can return
		// null.
		synchronized (array)
		    {
			fin = true;
			array.notify ();
		    }
	    }
    }



    /**
     * Reads the file named "fifo" and prints each block until the reader ends.
     */
    public static void main (String args[]) throws Exception
    {
	PipeBlockingQueue pipe = new PipeBlockingQueue ("fifo");
	pipe.start ();
	byte[] ret;
	while ((ret = pipe.get ()) != null)
	    {
		System.out.println (new String (ret));
	    }
    }
}
