/*
 * Wait blocks the caller until it may go on; Free releases a waiting caller.
 */
package com.elneza.lang;

public interface Lock
{
	public void Wait();
	public void Free();
}
