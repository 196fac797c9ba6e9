package com.elneza.Serveur.Impl;

import static org.junit.Assert.*;

import com.elneza.Client.Impl.AsyncJob;
import com.elneza.beans.Contexte;
import com.elneza.lang.ResultSet.Set;
import org.junit.Test;

public class AsyncServTest {
	public static final String PARAM = "com.mysql.cj.jdbc.Driver jdbc:mysql://localhost/its?user=its&password=its ";

	public static String row(Contexte c, String sql) {
		Set s = c.execute(sql);
		return s.next() ? s.value(0) : null;
	}

	public static String waitRow(Contexte c, String sql) throws Exception {
		String r = null;
		for (int i = 0; i < 100 && (r = row(c, sql)) == null; i++) Thread.sleep(200);
		return r;
	}

	@Test
	public void jobsRunWithTheirWorker() throws Exception {
		Contexte c = new Contexte();
		AsyncServ s = new AsyncServ();
		s.Start("MySql".getBytes(), (PARAM + "TEST alone").getBytes());
		try {
			AsyncJob j = new AsyncJob();
			int ok = j.add(c, "TEST", 1, "ok", null, "com.elneza.async.AsyncOK", 0);
			int ko = j.add(c, "TEST", 2, "ko", null, "com.elneza.async.AsyncKO", 0);
			int wf = j.add(c, "TEST", 3, "l'essai", null, "com.elneza.beans.Wf.WfTest", 0);
			int fl = j.add(c, "TEST", 4, "2m", null, "com.elneza.async.AsyncOK", 1);
			int f2 = j.add(c, "TEST", 5, "2m", null, "com.elneza.async.AsyncOK", 2);
			assertEquals("4 0", waitRow(c, "select concat(statut,' ',erreur) from post_work where statut>3 and cle=" + ok));
			assertEquals("5 12345", waitRow(c, "select concat(statut,' ',erreur) from post_work where statut>3 and cle=" + ko));
			assertEquals("l'essai", waitRow(c, "select ope from wf_test where step=3 and cle=" + wf));
			assertEquals("0", waitRow(c, "select statut from post_work where in_agent is not null and priorite > now() + interval 100 second and cle=" + fl));
			assertEquals("5", waitRow(c, "select clef_client from post_work where flag=2 and cle>" + f2));
		} finally {
			c.executeCmd("update work_agents set stop=1 where instance_agent='TEST1'");
			s.join(20000);
		}
	}
}
