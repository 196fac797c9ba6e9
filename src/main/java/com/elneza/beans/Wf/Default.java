package com.elneza.beans.Wf;

import com.elneza.Serveur.Impl.AsyncWorker;
import com.elneza.async.AsyncOK;

/**
 * Action par defaut d'une etape : a l'echeance (TIMED) l'etape prend sa valeur par defaut
 */
public class Default extends AsyncOK implements AsyncWorker {
	@Override
	public int work( int cle, int stepId, String operation ) {
		if ( !"TIMED".equals( operation ) ) return 0;
		return new WfStep( session ).defaut( stepId );
	}
}
