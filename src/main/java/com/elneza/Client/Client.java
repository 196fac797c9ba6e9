/*
 * Client-side helper: send stamps a Transport with this client's timeout and debug flag and hands
 * it to Lookup.send, which routes on tr.Service. The other methods read back the transport error
 * (crErr/crError) and the application error (appErr).
 */
package com.elneza.Client;

import com.elneza.Transport;

public class Client
{
	public int Service ;
	public int natif = 0;
	protected int timeout = 0;
	public boolean debug;

	public void clear(Transport t)
	{
		t.Service = 0;
		t.statut = 0;
		t.Cmd = 0;
		t.Protocol = 0;
		t.crErr = 0;
		t.crError = null;
		t.async = 0;
		t.timeout = 0;
		t.in = null;
		t.out = null;
	}

	public Transport send(Transport tr) 
	{
		// Overwrites any timeout already set on the transport; set it through setTimeout instead.
		tr.timeout = timeout;
		tr.debug = (byte)( debug ? 1 : 0);
		return Lookup.send(tr);
	}

	public int getTransportErr(Transport tr)
	{
		return tr.crErr;
	}

	public String getTransportErrText(Transport tr)
	{
		String err = "";
		if (tr.crError != null)
			err = new String(tr.crError);
		return err;
	}

	public String getAppErr(Transport tr)
	{
		if (tr.appErr == null) return "";
		return new String(tr.appErr);
	}

	public boolean isErr(Transport tr)
	{
		// Either channel counts: a nonzero transport code or any application message.
		if (tr.crErr != 0 || tr.appErr !=null) 
			return true;
		return false;
	}

	public void setTimeout(int n)
	{
		timeout = n;
	}

}
