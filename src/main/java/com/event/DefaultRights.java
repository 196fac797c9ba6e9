package com.event;

import com.elneza.Serveur.Impl.AsyncWorker;
import com.elneza.async.AsyncOK;
import com.elneza.lang.ResultSet.Set;
import com.elneza.sql.escape;

/**
 * Node par defaut : le node deja enregistre pour cette autorite et cette clef
 */
public class DefaultRights extends AsyncOK implements AsyncWorker {
	@Override
	public int work(int pri, int clef, String autorite) {
		Set s = session.execute("select node from nodes where autorite=" + escape.cote(autorite) + " and clef='" + clef + "'");
		if (s == null || !s.next()) return 0;
		return Integer.parseInt(s.value(0));
	}
}
