/*
 * Runs CsvSet as a program over piped text, then reads streams directly to check header, row and
 * column handling.
 */
package com.elneza.util;

import static org.junit.Assert.*;

import com.elneza.Mains;
import org.junit.Test;

public class CsvSetTest {
	@Test
	public void mainPrintsHeaderAndRowsTabSeparated() throws Exception {
		String out = Mains.run("nom;ville\nDupont;Paris\nMartin;Lyon\n", () -> CsvSet.main(new String[0]));
		assertEquals("NOM\tVILLE\t\nDupont\tParis\t\nMartin\tLyon\t\n", out);
		// The first row read is 1;2, so value(1) is 2.
		CsvSet c = new CsvSet(new java.io.ByteArrayInputStream("\n1;2\n3;4\n".getBytes()), false);
		assertTrue(c.next());
		assertEquals("2", c.value(1));
		c = new CsvSet(new java.io.ByteArrayInputStream("a;b;\n1;2;\n".getBytes()), true);
		assertEquals(c.Cols, c.ColName.length);
	}
}
