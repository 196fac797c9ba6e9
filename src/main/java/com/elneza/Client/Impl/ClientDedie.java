/*
 * Runs ClientSql requests in-process. An Agent class, named relative to com.elneza.Serveur.Impl,
 * is started with the root and init strings, and Send hands each Transport directly to it.
 */
package com.elneza.Client.Impl;

import com.elneza.Serveur.Agent;
import com.elneza.Transport;

public class ClientDedie extends ClientSql {
	
	private Agent agt;
	
	/**
	 * The superclass constructor calls init(), which here only sets separators, so nothing is sent
	 * before agt exists.
	 */
	public ClientDedie() {

	}
	protected void init() {
		
		setSeparateur(1, 9, 10);
	}
	public ClientDedie(String agent,String root,String init) throws Exception {
		connect(agent,root,init);
		Transport t = prepare();
		t.in = new Integer(1);
		natif = ((Integer) Send(t).out).intValue();
		init();
		
	}
	public void connect(String agent,String root,String init) throws Exception {
		agt=(Agent) Class.forName("com.elneza.Serveur.Impl."+agent).newInstance();
		agt.Start(root.getBytes(), init.getBytes());
		init();
	}
	public Transport Send(Transport qry) {
		qry.timeout = timeout;
		this.agt.Execute(qry);
		setLastError(qry);
		return qry;
	}
	public void close() {
		try {
			agt.Stop();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
}
