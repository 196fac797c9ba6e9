/*
 * Exercises a running ITS server end to end through ItsServer.query and Route: status replies,
 * instance start and stop, SQL through the MySQL agent, multi-step transactions, and adding and
 * removing services at run time. Every SQL call passes 1, 3, 2 as query's first three numbers, the
 * same values transactions sets by hand as Service, Cmd and Protocol on a Transport. The t_srv
 * table is dropped and recreated once for the whole class. Rows written by one test therefore stay
 * visible to the others, so counts must filter on values that no other test inserts.
 */
package com.elneza.com;

import static com.elneza.ItsServer.query;
import static org.junit.Assert.*;

import com.elneza.Client.Impl.ClientAdm;
import com.elneza.Client.Route;
import com.elneza.Transport;
import com.elneza.lang.ExtQry;
import com.elneza.lang.ResultSet.ItsResult;
import com.elneza.lang.Xdr;

import java.util.HashMap;
import org.junit.BeforeClass;
import org.junit.Test;

public class ServComTest {
	@BeforeClass
	public static void table() throws Exception {
		// The drop must come back with no application error; the reply to create is not checked.
		assertNull(query(1, 3, 2, "drop table if exists t_srv", null).appErr);
		query(1, 3, 2, "create table t_srv (id int auto_increment primary key, nom varchar(32), n int)", null);
	}

	/**
	 * Builds the where clause by plain concatenation and parses the first row's single count(*)
	 * value from text. For example, "nom='q' and n is null" gives 1 after the parameter insert
	 * below.
	 */
	static int count(String where) throws Exception {
		ItsResult r = new ItsResult((Xdr) query(1, 3, 2, "select count(*) from t_srv where " + where, null).out);
		r.next();
		return Integer.parseInt(r.value(0));
	}

	@Test
	public void status() throws Exception {
		// In the status listing each service is a run of tab-separated fields with the family name
		// before its number, a layout the Ajout and ParSet checks below also rely on.
		assertTrue(new String((byte[]) query(0, 0, 0, null, null).out).contains("\tMySql\t1\t"));
		assertTrue((Integer) query(0, 0, 34, null, null).out >= 3);
		assertArrayEquals(new byte[] { 2, 10 }, (byte[]) query(1, 0, 32, null, null).out);
		assertEquals(9004, query(0, 42, 0, null, null).crErr);
	}

	@Test
	public void startAndStopAnInstance() throws Exception {
		// After the cmd 1 call the first byte of the reply is 3, and cmd 2 brings it back to 2,
		// the value the status test reads.
		assertArrayEquals(new byte[] { 3, 10 }, (byte[]) query(1, 1, 32, null, null).out);
		assertArrayEquals(new byte[] { 2, 10 }, (byte[]) query(1, 2, 32, null, null).out);
	}

	@Test
	public void mySqlAgent() throws Exception {
		// An insert replies with the generated key, which the following select and update use in
		// their where clause.
		int k = (Integer) query(1, 3, 2, "insert into t_srv (nom,n) values ('élan',1)", null).out;
		assertTrue(k > 0);
		Transport t = query(1, 3, 2, "select nom, n from t_srv where id=" + k, null);
		// A select comes back with Protocol 3 even though 2 was sent.
		assertEquals(3, t.Protocol);
		ItsResult r = new ItsResult((Xdr) t.out);
		assertTrue(r.next());
		assertEquals("élan", r.value("NOM"));
		// An update replies with the number of rows changed, 1 here.
		assertEquals(1, query(1, 3, 2, "update t_srv set n=2 where id=" + k, null).out);

		// With an array of statements and no second argument, the replies come back in one Xdr of
		// two rows, the second holding the select's value "3".
		Xdr b = (Xdr) query(1, 3, 2, new String[] { "insert into t_srv (nom,n) values ('b',3)", "select n from t_srv where nom='b'" }, null).out;
		r = new ItsResult(b);
		r.next();
		assertEquals(2, b.Rows);
		r.next();
		assertEquals("3", r.value(0));

		// Passing an Xdr array as the second argument returns one Xdr per statement; Indicateur[0]
		// of the second gives its two columns.
		Xdr[] m = (Xdr[]) query(1, 3, 2, new String[] { "select 1", "select 'x', 'y'" }, new Xdr[2]).out;
		assertEquals(2, m[1].Indicateur[0]);
		r = new ItsResult(m[1]);
		r.next();
		assertEquals("y", r.value(1));

		// Parameter rows put a tab between fields and a newline after each row. The empty second
		// field of row q is inserted as SQL null, as the count checks.
		Xdr rows = new Xdr();
		rows.Indicateur = new byte[] { 2, 0, 9, 10 };
		rows.data = "p\t7\nq\t\n".getBytes();
		rows.Rows = 2;
		assertEquals(2, ((Xdr) query(1, 3, 2, "insert into t_srv (nom,n) values (?,?)", rows).out).Rows);
		assertEquals(1, count("nom='q' and n is null"));

		// A map sent with a bare "insert t_srv" inserts one row whose columns are the map's keys.
		HashMap map = new HashMap();
		map.put("nom", "map");
		map.put("n", "9");
		assertEquals(1, query(1, 3, 2, "insert t_srv", map).out);
		assertEquals(1, count("nom='map' and n=9"));

		// With flags 1 the reply switches to Protocol 9. Its in field carries the total row count
		// as text, while out holds only the one row the limit lets through.
		ExtQry x = new ExtQry();
		x.sql = "select * from t_srv limit 1";
		x.flags = 1;
		t = query(1, 3, 2, x, null);
		assertEquals(9, t.Protocol);
		assertEquals("" + count("1=1"), t.in);
		assertEquals(1, ((Xdr) t.out).Rows);

		// A bad statement still has crErr 0; the failure is reported in appErr, whose text starts
		// with 8002.
		t = query(1, 3, 2, "select * from no_such_table", null);
		assertEquals(0, t.crErr);
		assertTrue(new String(t.appErr).startsWith("8002"));
	}

	@Test
	public void transactions() throws Exception {
		// This token is shared by every step of the first loop.
		long j = System.nanoTime();
		// The first 4, 7, 6 round leaves no 'trans' row, checked right after 6; the 4, 7, 5 round
		// leaves exactly one, checked after the loop.
		for (int cmd : new int[] { 4, 7, 6, 4, 7, 5 }) {
			Transport t = new Transport();
			t.jeton = j;
			t.Service = 1;
			t.Cmd = (byte) cmd;
			t.in = "insert into t_srv (nom) values ('trans')";
			if (cmd == 5) { // un autre client occupe l'instance de la transaction
				Transport s = new Transport();
				s.Service = 1;
				s.Cmd = 3;
				s.Protocol = 2;
				s.in = "select sleep(2)";
				new Thread(() -> { try { Route.get("its://127.0.0.1:6543").Query(s); } catch (Exception e) { } }).start();
				// The pause lets the busy query reach the server before step 5 is sent; its
				// 2-second sleep keeps it running while step 5 goes through.
				Thread.sleep(500);
			}
			assertEquals(0, Route.get("its://localhost:6543").Query(t).crErr);
			if (cmd == 6) assertEquals(0, count("nom='trans'"));
		}
		assertEquals(1, count("nom='trans'"));
		// toutes les instances occupees : l'etape de transaction est refusee
		for (String h : new String[] { "127.0.0.1", "127.0.0.2" }) {
			Transport s = new Transport();
			s.Service = 1;
			s.Cmd = 3;
			s.Protocol = 2;
			s.in = "select sleep(2)";
			// Exceptions in these helper threads are swallowed, so only the steps' crErr values
			// are asserted.
			new Thread(() -> { try { Route.get("its://" + h + ":6543").Query(s); } catch (Exception e) { } }).start();
		}
		Thread.sleep(500);
		for (int cmd : new int[] { 4, 7, 6 }) {
			Transport t = new Transport();
			// A new token keeps these steps apart from the first transaction.
			t.jeton = j + 1;
			t.Service = 1;
			t.Cmd = (byte) cmd;
			t.in = "insert into t_srv (nom) values ('occupe')";
			// While both busy queries run, step 7 is refused with crErr 9002, and steps 4 and 6
			// still return 0.
			assertEquals(cmd == 7 ? 9002 : 0, Route.get("its://localhost:6543").Query(t).crErr);
		}
	}

	@Test
	public void addAndDeleteAService() throws Exception {
		// The service is described as key=value lines. The listing returned by the add shows the
		// new family and number.
		Transport t = query(0, 8, 0, "ServiceId=20\nFamille=Ajout\nClasse=com.elneza.Serveur.Impl.MySql\n".getBytes(), null);
		assertTrue(new String((byte[]) t.out).contains("\tAjout\t20\t"));
		// Deleting service 20 with cmd 9 returns a listing that no longer names it.
		t = query(20, 9, 0, null, null);
		assertFalse(new String((byte[]) t.out).contains("Ajout"));

		ClientAdm adm = new ClientAdm("its://localhost:6543");
		// ClientAdm takes the settings as a result set whose column names are the keys.
		Xdr conf = new Xdr();
		conf.Indicateur = new byte[] { 2, 0, 9, 10 };
		conf.colName = "SERVICEID\tFAMILLE\n".getBytes();
		conf.data = "21\tParSet\n".getBytes();
		conf.Rows = 1;
		adm.addService(new ItsResult(conf));
		assertTrue(new String((byte[]) query(0, 0, 0, null, null).out).contains("\tParSet\t21\t"));
		// Removes service 21 again; the reply is not checked.
		query(21, 9, 0, null, null);
	}

	@Test
	public void rmiRouteReachesTheSameServer() throws Exception {
		query(0, 0, 34, null, null);
		Transport t = new Transport();
		t.Protocol = 34;
		// The RMI route replies to a protocol 34 request with an Integer of at least 3, as the
		// socket query in status does.
		assertTrue((Integer) Route.get("rmi://localhost").Query(t).out >= 3);
	}
}
