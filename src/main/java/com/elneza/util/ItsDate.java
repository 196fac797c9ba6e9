package com.elneza.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;

public class ItsDate
{
	public static String date(long ms)
	{
		return new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date(ms));
	}

	/**
	 * Lit dd/mm/yyyy[ hh:mm[:ss]] ou yyyy-mm-dd[ hh:mm[:ss]]
	 * @return la date en secondes
	 */
	public static long getDate(String s)
	{
		String t[] = s.trim().split("[ /:.T-]+");
		if (t.length < 3) throw new NumberFormatException(s);
		int v[] = new int[6];
		for (int i = 0; i < t.length && i < 6; i++) v[i] = Integer.parseInt(t[i]);
		if (t[0].length() != 4)
		{
			int j = v[0]; v[0] = v[2]; v[2] = j;
		}
		GregorianCalendar gc = new GregorianCalendar(v[0], v[1] - 1, v[2], v[3], v[4], v[5]);
		return gc.getTimeInMillis() / 1000;
	}
}
