/*
 * Contract for a procedure run with a SQL service and a transport carrying its parameters.
 */
package com.Talmebex.impl.procs;

import com.elneza.Serveur.Impl.SqlService;
import com.elneza.Transport;

public interface proc {
	public void exec(SqlService sqlserv,Transport tr) throws Exception;
}
