package com.elneza.util;

import static org.junit.Assert.*;

import com.elneza.Mains;
import org.junit.Test;

public class CsvSetTest {
	@Test
	public void mainPrintsHeaderAndRowsTabSeparated() throws Exception {
		String out = Mains.run("nom;ville\nDupont;Paris\nMartin;Lyon\n", () -> CsvSet.main(new String[0]));
		assertEquals("NOM\tVILLE\t\nDupont\tParis\t\nMartin\tLyon\t\n", out);
	}
}
