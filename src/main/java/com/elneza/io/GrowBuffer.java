/*
 * Works as an OutputStream that keeps written bytes in fixed-size chunks, adding a new chunk when
 * the current one is full, so bytes already written are never copied when it grows. index is the
 * chunk being filled and count is the number of bytes used in it. size, toByteArray and writeTo
 * all count on every chunk before index holding exactly chunkLen bytes. The table of chunks
 * doubles whenever it runs out of slots.
 */
package com.elneza.io;

import java.io.IOException;
import java.io.OutputStream;

public class GrowBuffer extends OutputStream
{
	/**
	 * Only slot 0 is allocated at construction; later chunks are created on demand.
	 */
	byte[][] chunks = new byte[16][];
	int index;
	int count;
	int chunkLen;


    
	public GrowBuffer (int chunkLen)
	{
		this.chunkLen = chunkLen;
		count = 0;
		index = 0;
		chunks [0] = new byte [chunkLen];
	}

	public GrowBuffer ()
	{
		this (65536);
	}

	public void write(int source)
	{
		{
			// A new chunk is made only when a byte arrives for a full one. So a buffer filled
			// exactly to a chunk boundary keeps count equal to chunkLen.
			if (count >= chunkLen)
			{
				if (++index >= chunks.length)
				{
					byte[][] tmp = new byte[chunks.length << 1][];
					System.arraycopy (chunks, 0, tmp, 0, chunks.length);
					chunks = tmp;
				}
				chunks [index] = new byte [chunkLen];
				count = 0;
			}
			chunks [index][count++] = (byte) (source & 0x0ff);
		}
	}

	public void write (byte[] source, int offset, int len)
	{
		{
			while (len > 0)
			{
				// Copies as much as fits. For example, with chunkLen 4, count 3 and len 6, it
				// copies 1 byte, opens a chunk and copies 4, then opens another and copies 1.
				int total = chunkLen - count;
				if (total > 0)
				{
					int len2 = (len < total) ? len : total;
					System.arraycopy (source, offset, chunks [index], count, len2);
					count += len2;
					len -= len2;
					offset += len2;
					continue;
				}
				if (++index >= chunks.length)
				{
					byte[][] tmp = new byte[chunks.length << 1][];
					System.arraycopy (chunks, 0, tmp, 0, chunks.length);
					chunks = tmp;
				}
				chunks [index] = new byte [chunkLen];
				count = 0;
			}
		}
	}


	public void write (byte[] source)
	{
		write (source, 0, source.length);
	}

	public int size ()
	{	
		// For example, chunkLen 4, index 2 and count 1 give 9 bytes.
		return ((index * chunkLen) + count);
	}

	public int chunkSize ()
	{	
		// The chunk at index is counted only when it holds at least one byte.
		return (index) + ((count == 0) ? 0 : 1);
	}

	/**
	 * Returns the live internal array, not a copy; the last chunk may be only partly filled.
	 */
	public byte[] getChunk (int id)
	{
		if ((id < 0) | (id > index))
			return null;
		return chunks [id];
	}

	public byte[] copyChunk (int id)
	{
		if ((id < 0) | (id > index))
			return null;
		byte[] b;
		// Full chunks are copied whole; the current partial chunk is cut to count bytes.
		if (id != index || count == chunkLen)
		{
			b =new byte[chunkLen];
			System.arraycopy (chunks [id], 0, b, 0, chunkLen);
		}
		else
		{
			b =new byte[count];
			System.arraycopy (chunks [index], 0, b, 0, count);
		} 
		return b;
	}


	public byte[] toByteArray ()
	{

		int size = size ();
		byte[] out = new byte [size];
		int i=0;
		// Copies the whole chunks first, then the partial tail.
		while (size >= chunkLen)
		{
			System.arraycopy (chunks[i], 0, out, chunkLen * i, chunkLen);
			size -= chunkLen;
			i++;
		}
		if (size > 0)
			System.arraycopy (chunks[i], 0, out, chunkLen * i, size);
		return out;
	}
	
	public int writeTo (OutputStream stream) throws IOException
	{
		int size = size (), total = size, i = 0;
		while (size >= chunkLen)
		{
			stream.write (chunks [i++]);
			size -= chunkLen;
		}
		if (size > 0)
			stream.write (chunks [i], 0, size);
		return (total);
	}
  
}
