/*
 * Declares static native file operations from the native library "etnio", which is loaded when the
 * class initializes. Plain int file descriptors pass between open, the positioned read and write
 * calls, seek and close.
 */
package com.elneza.io;

public class IoFile 
{
	static
	{
	    System.loadLibrary("etnio");
	}

	public native static int open(byte[] param, int flag);
	public native static int writeAt(int fd, long offset, int buffer);
	public native static int writeBytesAt(int fd, long offset, byte[] buffer, int pos, int length) ;
	public native static int readAt(int fd, long offset);
	public native static int readBytesAt(int fd, long offset, byte[] buffer, int pos, int length) ;
	public static native void close(int fd);
	public static native long seek(int fd, long offset, int whence);
	
	
	

}
