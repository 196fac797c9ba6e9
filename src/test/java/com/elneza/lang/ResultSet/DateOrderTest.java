/*
 * Checks that a date column compares as dates when its values mix a day/month/year form with the
 * year-first form.
 */
package com.elneza.lang.ResultSet;

import static org.junit.Assert.*;

import com.elneza.lang.Xdr;
import org.junit.Test;

public class DateOrderTest {
	static Xdr dates() {
		Xdr x = new Xdr();
		x.Indicateur = new byte[] { 2, 0, 9, 10 };
		x.colName = "NOM\tQUAND\n".getBytes();
		x.type = new byte[] { 1, 3 };
		x.data = "b\t15/03/2021 10:00\nc\t1999-12-31\na\t2021-03-15 09:59:59\n".getBytes();
		x.Rows = 3;
		return x;
	}

	@Test
	public void sortArrayOrdersDatesOfBothForms() {
		SortArray s = new SortArray(new ArraySet(dates()), 1, 0);
		String order = "";
		while (s.next()) order += s.value(0);
		// c holds the oldest date, and a falls one second before b on the same day, so ascending
		// order gives c, a, b.
		assertEquals("cab", order);
	}

	@Test
	public void opSetKeepsTheLatestDateYearsApart() {
		OpSet o = new OpSet(new ItsResult(dates()), OpSet.UNIONMAX);
		// The maximum is b's value, returned in its original slash form.
		assertEquals("15/03/2021 10:00", o.value(1));
	}
}
