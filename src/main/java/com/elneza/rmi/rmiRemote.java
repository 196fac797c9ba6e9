/*
 * Forwards each Query call to an RMI stub looked up by name, so callers can use it like a local
 * ItsRemote service.
 */
package com.elneza.rmi;

import com.elneza.Serveur.ServiceIts;
import com.elneza.Transport;
import com.elneza.com.ItsRemote;

import java.rmi.Naming;

public class rmiRemote implements ItsRemote, ServiceIts {
	ItsRemote remote;

	public rmiRemote(String url) throws Exception {
		remote = (ItsRemote) Naming.lookup(url + "/Its.Service");
	}

	@Override
	public Transport Query(Transport req) throws Exception {
		return remote.Query(req);
	}
}
