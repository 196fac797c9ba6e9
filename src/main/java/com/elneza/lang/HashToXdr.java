/*
 * Builds a one-row Xdr from a Hashtable of string keys and string values. Keys, upper-cased, go
 * into colName and values go into data. Both are joined by the inIntervalle byte and ended by the
 * inEntre byte, in one pass over the keys, so the two lists line up. Indicateur[0] holds the entry
 * count and Indicateur[2] and Indicateur[3] hold the two separators. Indicateur[1] stays 0, so
 * XdrDecoder treats the data as neither compressed nor encrypted.
 */
package com.elneza.lang;

public class HashToXdr {
	Xdr xs;
	private void init (java.util.Hashtable inTable, int inIntervalle, int inEntre)
	{
		// The count is kept in a single byte, so a table of 256 entries wraps to 0.
		byte para = (byte)(inTable.size());
		xs = new Xdr ();
		xs.Rows = 1;
		xs.Indicateur = new byte [4];
		xs.Indicateur[0] = (byte)(para & 0xff);
		xs.Indicateur[2] = (byte)(inIntervalle & 0xff);
		xs.Indicateur[3] = (byte)(inEntre & 0xff);
		try {
			java.io.ByteArrayOutputStream idBos = new java.io.ByteArrayOutputStream(500);
			java.io.ByteArrayOutputStream valBos = new java.io.ByteArrayOutputStream(2000);

			// A separator goes before every entry except the first. For example, {a=1} and {b=2}
			// with the defaults give colName "A\tB\n" and data "1\t2\n", in enumeration order.
			boolean passage = true;
			java.util.Enumeration e = inTable.keys();
			while (e.hasMoreElements())
			{
				String id = (String)(e.nextElement());
				if (passage)
					passage = false;
				else
				{
					idBos.write (inIntervalle);
					valBos.write (inIntervalle);
				}
				idBos.write(id.toUpperCase().getBytes());
				valBos.write(((String)(inTable.get(id))).getBytes());
			}
			idBos.write (inEntre);
			valBos.write (inEntre);
			xs.colName = idBos.toByteArray();
			xs.data = valBos.toByteArray();
			idBos.close();

			valBos.close();
			idBos = null;
			valBos = null;
		}
		catch (Exception ioe){}
	}

	public HashToXdr (java.util.Hashtable inTable, int inIntervalle, int inEntre)
	{
		init (inTable,inIntervalle,inEntre);
	}

	public HashToXdr (java.util.Hashtable inTable)
	{
		init (inTable,9,10);
	}

	public Xdr getXdr ()
	{
		return xs;
	}
}
