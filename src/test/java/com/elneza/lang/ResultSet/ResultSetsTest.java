/*
 * Builds small result sets from compact strings and checks the readers and combinators in this
 * package: sequential and array reading, sorting, joins, unions, per-column aggregates and a few
 * adapters. all() flattens a set back into the same comma and semicolon form that xdr takes, so
 * expected values read like the input.
 */
package com.elneza.lang.ResultSet;

import static org.junit.Assert.*;

import com.elneza.lang.Xdr;

import java.util.Hashtable;
import org.junit.Test;

public class ResultSetsTest {
	/**
	 * Commas become tabs and semicolons become newlines. Types are one digit per column, and Rows
	 * counts newlines, so each row must end with ';'. For example, ("ID,NOM", "41", "1,a;2,b;")
	 * gives two columns typed 4 and 1 and two rows. Fields cannot contain a comma or a semicolon.
	 */
	public static Xdr xdr(String cols, String types, String data) {
		Xdr x = new Xdr();
		x.colName = (cols.replace(',', '\t') + "\n").getBytes();
		x.Indicateur = new byte[] { (byte) types.length(), 0, 9, 10 };
		x.type = new byte[types.length()];
		for (int i = 0; i < x.type.length; i++) x.type[i] = (byte) (types.charAt(i) - '0');
		x.data = data.replace(',', '\t').replace(';', '\n').getBytes();
		for (byte b : x.data) if (b == '\n') x.Rows++;
		return x;
	}

	static String all(Set s) {
		String r = "";
		while (s.next()) {
			for (int i = 0; i < s.Cols; i++) r += (i > 0 ? "," : "") + s.value(i);
			r += ";";
		}
		return r;
	}

	static Xdr left() { return xdr("ID,NOM", "41", "1,élan;2,bé;3,c;"); }
	static Xdr right() { return xdr("ID,VAL", "41", "1,x;3,zé;4,w;"); }

	@Test
	public void itsResultAndArraySetReadAccentedRows() {
		assertEquals("1,élan;2,bé;3,c;", all(new ItsResult(left())));
		assertEquals("1,élan;2,bé;3,c;", all(new ArraySet(left())));
		ArraySet a = new ArraySet(new ItsResult(left()));
		assertEquals("bé", a.value(1, "NOM"));
		a.index(0);
		// Once column 0 is indexed, getRow finds the zero-based row of a key: "3" is row 2.
		assertEquals(2, a.getRow("3"));
		ArraySet h = new ArraySet(xdr("K", "1", "Aa;BB;")); // meme hashCode
		h.index(0);
		// "Aa" and "BB" share one String hashCode, so the index must still tell them apart.
		assertEquals(1, h.getRow("BB"));
	}

	@Test
	public void sortArrayOnSeveralColumns() {
		Xdr x = xdr("NOM,N", "14", "b,2;A,1;a,3;B,1;");
		// Descending byte order puts lowercase before uppercase. NOCASE ignores case and breaks
		// ties on N, so A,1 comes before a,3.
		assertEquals("b,2;a,3;B,1;A,1;", all(new SortArray(new ArraySet(x), new byte[] { 0, 1 }, SortArray.DESC)));
		assertEquals("A,1;a,3;B,1;b,2;", all(new SortArray(new ArraySet(x), new byte[] { 0, 1 }, SortArray.NOCASE)));
		assertTrue(all(new SortArray(new ArraySet(x), 1, SortArray.DESC)).startsWith("a,3;b,2;"));
		Xdr n = xdr("N,D", "46", "10,1.5;-5,2.25;12345678901,0;-5,-10.5;");
		// Column 0 sorts as numbers, including a value beyond int range. The two -5 rows are
		// ordered by the decimal column, -10.5 before 2.25.
		assertEquals("-5,-10.5;-5,2.25;10,1.5;12345678901,0;", all(new SortArray(new ArraySet(n), new byte[] { 0, 1 }, 0)));
	}

	@Test
	public void joins() {
		byte[][] on = { { 0 }, { 0 } };
		// Both sets join on their column 0. The joined row has ID, NOM, VAL, so index 2 is VAL.
		Join j = new Join(new Set[] { new ItsResult(left()), new ItsResult(right()) }, on, Join.INNERJOIN);
		assertTrue(j.next());
		assertEquals("x", j.value("VAL"));
		assertEquals("élan", j.value("nom"));
		assertTrue(j.next());
		assertEquals("zé", j.value(2));
		assertFalse(j.next());
		assertTrue(j.eof());
		// LEFTJOIN keeps row 2 with an empty VAL. RIGHTJOIN puts the right set's columns first and
		// keeps 4 with an empty NOM.
		assertEquals("1,élan,x;2,bé,;3,c,zé;", all(new Join(new Set[] { new ItsResult(left()), new ItsResult(right()) }, on, Join.LEFTJOIN)));
		assertEquals("1,x,élan;3,zé,c;4,w,;", all(new Join(new Set[] { new ItsResult(left()), new ItsResult(right()) }, on, Join.RIGHTJOIN)));
		Xdr jx = new Join(new Set[] { new ItsResult(left()), new ItsResult(right()) }, on, Join.INNERJOIN).getXdr();
		// The header ends with a tab before its newline.
		assertEquals("ID\tNOM\tVAL\t\n", new String(jx.colName));
		// JoinResult pairs rows by position, not by key: its second row joins bé with zé. Both ID
		// columns are kept, so index 3 is VAL.
		JoinResult r = new JoinResult(new Xdr[] { left(), right() });
		assertTrue(r.next());
		assertEquals("x", r.value("VAL"));
		assertTrue(r.next());
		assertEquals("bé", r.value("NOM"));
		assertEquals("zé", r.value(3));
	}

	@Test
	public void unionTwoPasses() {
		Union u = new Union(new Set[] { new ItsResult(left()), new ItsResult(right()) }, Union.SIMPLE);
		String once = all(u);
		assertEquals("1,élan;2,bé;3,c;1,x;3,zé;4,w;", once);
		// moveFirst rewinds the union, so a second pass gives the same six rows.
		u.moveFirst();
		assertEquals(once, all(u));
		assertEquals(6, u.getXdr().Rows);
		// A SortArray member contributes its rows to the count the same way.
		assertEquals(6, new Union(new Set[] { new SortArray(new ArraySet(left()), 0, 0), new ItsResult(right()) }, Union.SIMPLE).getXdr().Rows);
	}

	@Test
	public void opSet() {
		Xdr x = xdr("NOM,N,D", "145", "Zed,-5,12.5;apple,3,;b,1,9.0;");
		// Without NOCASE the maximum is taken in byte order, where lowercase sorts after
		// uppercase, so b beats apple and Zed.
		assertEquals("b", new OpSet(new ItsResult(x), OpSet.UNIONMAX).value(0));
		assertEquals("2030-01-01", new OpSet(new ItsResult(xdr("D", "3", "2030-01-01;1901-01-01;")), OpSet.UNIONMAX).value(0));
		OpSet m = new OpSet(new ItsResult(x), OpSet.UNIONMAX | OpSet.NOCASE);
		// With NOCASE, Zed is the largest name, and the empty D field does not beat 12.5.
		assertEquals("Zed", m.value(0));
		assertEquals("12.5", m.value(2));
		OpSet c = new OpSet(new ItsResult(x), OpSet.CUMUL);
		// CUMUL sums each column: -5 + 3 + 1 = -1 and 12.5 + 9.0 = 21.5, with the empty field
		// adding nothing.
		assertEquals("-1", c.value(1));
		assertEquals("21.5", c.value(2));
	}

	@Test
	public void otherSets() {
		ItsResult r = new ItsResult(xdr("ID,NOM", "41", "7,<é>;9,b;"));
		// The hash is built before next() yet returns the current row's value under a lowercase
		// key.
		SetToHash h = new SetToHash(r);
		r.next();
		assertEquals("7", h.get("id"));
		assertArrayEquals(new int[] { 7, 9 }, new OidSet(xdr("ID", "4", "7;9;")).getOidSet());
		HtmlSet hs = new HtmlSet(xdr("NOM", "1", "<é>;"));
		hs.next();
		// Angle brackets become numeric entities, while the accented letter is kept.
		assertEquals("&#60;é&#62;", hs.htmlValue("NOM"));
		// With a null source, EmptyResult gives one row whose values read empty, then ends.
		EmptyResult e = new EmptyResult(null);
		assertTrue(e.next());
		assertEquals("", e.value("X"));
		assertFalse(e.next());
	}
}
