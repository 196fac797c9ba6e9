/*
 * Runs the same one-row SQL through a ClientDedie on a local MySQL database, first with default
 * settings and then with NORMAL tab and newline separators. check asserts the same values and
 * types for both replies.
 */
package com.elneza.lang.ResultSet;

import static org.junit.Assert.*;

import com.elneza.Client.Impl.ClientDedie;
import com.elneza.lang.XdrTypes;
import org.junit.Test;

public class CodeXdrSqlTest {
	static final String SQL = "select 'élan' as nom, null as vide, 42 as n, cast('2020-01-02' as date) as d";

	/**
	 * Column names are matched without regard to case, and the null column reads as an empty
	 * string.
	 */
	static void check(Set s) {
		assertTrue(s.next());
		assertEquals("élan", s.value("NOM"));
		assertEquals("", s.value("vide"));
		assertEquals("42", s.value("n"));
		assertEquals("2020-01-02", s.value("D"));
		assertEquals(XdrTypes.INT, s.types[2]);
		assertEquals(XdrTypes.DATE, s.types[3]);
		assertFalse(s.next());
	}

	@Test
	public void mySqlResultReadBackInNormalAndSmallForm() throws Exception {
		ClientDedie c = new ClientDedie("MySql", "com.mysql.cj.jdbc.Driver", "jdbc:mysql://localhost/its?user=its&password=its");
		try {
			check(c.execute(SQL));
			c.setSeparateur(XdrTypes.NORMAL, 9, 10);
			Set s = c.execute(SQL);
			// The separator change leaves flags at 0.
			assertEquals(0, s.flags);
			check(s);
		} finally {
			c.close();
		}
	}
}
