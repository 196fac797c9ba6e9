/*
 * Minimal AsyncWorker: start and reConnect only store the given Etn in session, while stop does
 * nothing and work and keepAlive just return 0.
 */
package com.elneza.async;

import com.elneza.Serveur.Impl.AsyncWorker;
import com.elneza.beans.Etn;

public class AsyncOK implements AsyncWorker {
	protected Etn session;
	
	@Override
	public void stop() {		
	}
	
	@Override
	public void start(Etn conn) {
		this.session=conn;
	}

	@Override
	public void reConnect(Etn conn) {
		this.session=conn;
	}
		
	@Override
	public int work(int pri,int sec,String data) {
		return 0;
	}
	
	@Override
	public int keepAlive() {
		return 0;
	}

}
