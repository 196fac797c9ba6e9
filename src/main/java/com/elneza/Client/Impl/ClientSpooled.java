/*
 * Sends through LocalSpool with timeout and debug copied in, then records the reply's errors.
 */
package com.elneza.Client.Impl;

import com.elneza.Client.LocalSpool;
import com.elneza.Transport;

public class ClientSpooled extends ClientSql {
	
	public Transport Send(Transport qry) {
		qry.timeout = timeout;
		qry.debug=(byte) ((debug)?1:0);
		Transport in=LocalSpool.send(qry);
		setLastError(in);
		return in;
	}
}
