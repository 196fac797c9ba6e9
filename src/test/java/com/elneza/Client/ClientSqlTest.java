package com.elneza.Client;

import static org.junit.Assert.*;

import com.elneza.Client.Impl.ClientAdm;
import com.elneza.Client.Impl.ClientDedie;
import com.elneza.Client.Impl.ClientSpooled;
import com.elneza.Client.Impl.ClientSql;
import com.elneza.ItsServer;
import com.elneza.Serveur.Agent;
import com.elneza.Serveur.TransInfo;
import com.elneza.Transport;
import com.elneza.beans.ServSession;
import com.elneza.lang.ResultSet.ItsResult;
import com.elneza.lang.ResultSet.Set;
import com.elneza.lang.Xdr;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.HashMap;
import org.junit.BeforeClass;
import org.junit.Test;

public class ClientSqlTest {
	@BeforeClass
	public static void server() throws Exception {
		ItsServer.start(6543);
	}

	static String first(Set s) {
		assertNotNull(s);
		assertTrue(s.next());
		return s.value(0);
	}

	@Test
	public void routedClientSql() {
		ClientSql c = new ClientSql(1);
		c.executeCmd("drop table if exists t_cli");
		c.executeCmd("create table t_cli (id int auto_increment primary key, nom varchar(32), n int)");
		int k = c.executeCmd("insert into t_cli (nom,n) values ('un',1)");
		assertTrue(k > 0);
		assertEquals(1, c.executeCmd("update t_cli set n=2 where id=" + k));
		assertEquals("1", first(c.execute(new String[] { "insert into t_cli (nom) values ('deux')" })));
		Xdr rows = new Xdr();
		rows.Indicateur = new byte[] { 1, 0, 9, 10 };
		rows.data = "trois\nquatre\n".getBytes();
		rows.Rows = 2;
		assertNotNull(c.execute("insert into t_cli (nom) values (?)", rows));
		HashMap m = new HashMap();
		m.put("nom", "cinq");
		assertEquals(1, c.executeCmd("insert t_cli", m));
		Set s = c.executeWithCount("select nom from t_cli order by id limit 2");
		assertEquals(5, c.UpdateCount);
		assertEquals("un", first(s));
		for (int fmt : new int[] { 0, 1, 0x40 }) {
			c.setSeparateur(fmt, 9, 10);
			Xdr x = c.getXdr("select nom, n from t_cli where id=" + k);
			assertEquals(fmt & 0x40, x.Indicateur[1] & 0x40);
			ItsResult r = new ItsResult(x);
			assertEquals("un", first(r));
			assertEquals("2", r.value("N"));
		}
	}

	@Test
	public void sqlServiceOnPostgres() {
		ClientSql pg = new ClientSql(2);
		pg.executeCmd("drop table if exists t_pg");
		pg.executeCmd("create table t_pg (nom varchar(32), n int)");
		pg.executeCmd("insert into t_pg values ('a',1),('b',2)");
		assertEquals(2, pg.executeCmd("update t_pg set n=n+1"));
		assertEquals("3", first(pg.execute("select n from t_pg where nom='b'")));
		// un parametre en sortie apres un parametre en entree (inline par RewriteSql)
		pg.executeCmd("create or replace function f_double(a int, out b int) as $$ select a*2 $$ language sql");
		Object[] arg = { Integer.valueOf(21), Integer.valueOf(0) };
		pg.execute("{call f_double(?, ?)}", arg, new byte[] { 1, 2 });
		assertEquals(42, arg[1]);
	}

	@Test
	public void failoverToTheNextServer() {
		new ClientSql(1);
		Lookup.addChemin(new String[] { "its://localhost:16599", "its://localhost:6543" }, 1);
		assertEquals("1", first(new ClientSql(1).execute("select 1")));
		ItsResult st = new ItsResult(Lookup.getServiceStat(1));
		assertEquals("" + Integer.MAX_VALUE, st.next() ? st.value("AVG") : null);
		assertTrue(st.next());
		assertEquals("its://localhost:6543", st.value("URL"));
	}

	@Test
	public void addServiceOnASecondServer() throws Exception {
		ItsServer.start(16544);
		Xdr conf = new Xdr();
		conf.Indicateur = new byte[] { 6, 0, 9, 10 };
		conf.colName = "SERVICEID\tCLASSE\tCOMMAND\tPARAMETRE\tRESIDANT\tMIN\n".getBytes();
		conf.data = "30\tcom.elneza.Serveur.Impl.MySql\tcom.mysql.cj.jdbc.Driver\tjdbc:mysql://localhost/its?user=its&password=its\tOUI\t1\n".getBytes();
		conf.Rows = 1;
		assertTrue(new ClientAdm("its://localhost:16544").addService(new ItsResult(conf)));
		assertEquals("30", first(new ClientSql(30).execute("select 30")));
		ItsResult st = new ItsResult(Lookup.getServiceStat(30));
		assertTrue(st.next());
		assertTrue(st.value("URL").endsWith(":16544"));
		assertEquals("2", st.value("APPEL"));
	}

	@Test
	public void namesMainListsTheServices() {
		PrintStream out = System.out;
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		System.setOut(new PrintStream(b));
		try {
			Names.main(new String[] { "1", "its://localhost:6543" });
		} finally {
			System.setOut(out);
		}
		assertTrue(b.toString().contains(" Services ->MySql\n Services ->Postgres"));
	}

	@Test
	public void namesFromBaseWritesTheRouteFile() throws Exception {
		File root = Files.createTempDirectory("its").toFile();
		new File(root, "Config").mkdir();
		System.setProperty("ROOT_CLASSES", root.getPath());
		try {
			Names n = new Names();
			n.setRepository(1);
			n.getFromBase("its://localhost:6543");
			assertEquals("Postgres", n.getServices()[2]);
		} finally {
			System.clearProperty("ROOT_CLASSES");
		}
	}

	/** Agent dont chaque requete leve une exception */
	public static class AgentEnPanne implements Agent {
		public void Start(byte[] cmd, byte[] parm) {}
		public void Stop() {}
		public void Execute(Transport tr) { throw new IllegalStateException("panne"); }
		public void ExecuteNoCommit(Transport tr, TransInfo ti) {}
		public void CommitTrans(TransInfo ti) {}
		public void RollTrans(TransInfo ti) {}
	}

	@Test(timeout = 10000)
	public void spoolGetsItsAgentBackWhenARequestThrows() throws Exception {
		LocalSpool sp = new LocalSpool(AgentEnPanne.class.getName(), "", "", 1, 0);
		for (int k = 0; k < 2; k++)
			assertThrows(IllegalStateException.class, () -> sp.envoi(new Transport()));
	}

	@Test
	public void inProcessSessions() throws Exception {
		assertEquals("2", first(new ClientSpooled().execute("select 2")));
		int n = LocalSpool.size();
		assertEquals(n + 1, LocalSpool.plus());
		assertEquals(n + 1, LocalSpool.size());
		LocalSpool.moins();
		assertEquals(n, LocalSpool.size());
		ClientDedie d = new ClientDedie("MySql", "com.mysql.cj.jdbc.Driver", "jdbc:mysql://localhost/its?user=its&password=its");
		assertEquals("3", first(d.execute("select 3")));
		d.close();
		d = new ClientDedie("MySql", "com.mysql.cj.jdbc.Driver", "jdbc:mysql://its:its@localhost/its");
		assertEquals("4", first(d.execute("select 4")));
		d.close();
		ServSession.main(new String[0]);
	}
}
