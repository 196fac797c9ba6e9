/*
 * AsyncWorker that records each work call as a row in wf_test (key, step id, quoted operation) and
 * returns 0. start and reConnect store the session, and stop drops it.
 */
package com.elneza.beans.Wf;

import com.elneza.Serveur.Impl.AsyncWorker;
import com.elneza.beans.Etn;
import com.elneza.sql.escape;

public class WfTest implements AsyncWorker {
	Etn session;

	public void stop() {
		session = null;
	}
	public void start( Etn ctx ) {
		session = ctx;
	}
	public void reConnect( Etn ctx ) {
		session = ctx;
	}
	public int keepAlive() {
		return 0;
	}
	public int work( int cle, int client, String operation ) {
		session.execute( "insert into wf_test (cle,step,ope)"
				+ " values("+cle+","+client+","+escape.cote( operation )+")"
		);
		return 0;
	}
}
