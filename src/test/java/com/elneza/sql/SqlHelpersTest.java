/*
 * Tests SQL quoting, HTML entity decoding and dialect-specific SQL built without a server, then
 * sends two queries through a local server started on port 6543 to check parameter substitution
 * and date conversion end to end.
 */
package com.elneza.sql;

import static org.junit.Assert.*;

import com.elneza.Client.Impl.ClientSql;
import com.elneza.ItsServer;
import com.elneza.lang.ResultSet.Set;
import org.junit.Test;

public class SqlHelpersTest {
	@Test
	public void escapes() {
		// Single quotes are doubled and the value wrapped in quotes, while null gives the bare
		// word null.
		assertEquals("'l''a'", escape.cote("l'a"));
		assertEquals("null", escape.cote(null));
		assertEquals("ab", escape.sql("a\\b"));
		assertEquals("a&b<é", escape.html("a&amp;b&lt;&#233;"));
		// A hex entity is decoded, but the empty numeric entity is kept as written.
		assertEquals("A&#;", escape.html("&#x41;&#;"));
		com.elneza.Client.Client cl = new com.elneza.Client.Client();
		cl.natif = SqlMap.MYSQL;
		assertEquals("now()", SqlMap.now(cl));
		cl.natif = SqlMap.ORACLE; // rownum apres le tri
		assertTrue(SqlMap.seekIndex(cl, "nom from t", "nom", "m", 5, false, false, false, null).endsWith("desc) where rownum <= 5"));
	}

	@Test
	public void rewriteThroughSqlService() throws Exception {
		ItsServer.start(6543);
		// The quoted '?' stays literal, while the two placeholders take the parameters in order.
		Set s = new ClientSql(2).execute("select ? as a, ? as b, '?' as c", new Object[] { "'l'été", Integer.valueOf(5) }, new byte[] { 1, 1 });
		assertNotNull(s);
		assertTrue(s.next());
		assertEquals("'l'été", s.value("A"));
		// The integer parameter comes back as the text 5.
		assertEquals("5", s.value("b"));
		assertEquals("?", s.value("c"));
	}

	@Test
	public void toDateWithTheMySqlAgent() throws Exception {
		ItsServer.start(6543);
		ClientSql c = new ClientSql(1);
		assertEquals(8, c.natif);
		Set s = c.execute("select date('" + SqlMap.toDate(c, "15/03/2021", "DD/MM/YYYY") + "')");
		assertTrue(s.next());
		assertEquals("2021-03-15", s.value(0));
	}
}
