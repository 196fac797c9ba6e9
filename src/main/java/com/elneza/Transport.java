/*
 * Serializable message carrying routing (Service, Cmd, Protocol), call settings, the in/out
 * payload, and two error channels: crErr/crError for transport errors and appErr for application
 * errors.
 */
package com.elneza;

import java.io.Serializable;

public class Transport implements Serializable
{
	public long jeton;
	public byte Service;
	public int crErr = 0;
	public byte[] crError;
	public byte async = 0;

	public byte debug = 0;
	public int timeout = 0;
	public byte Protocol = 0;
	public byte statut = 0;
	public byte Cmd = 0;

	public byte[] appErr;
	public Object in,out;

	public String toString() { return ""+jeton+" : "+Service; }
}
