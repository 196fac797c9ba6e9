package com.elneza.lang.ResultSet;

import com.elneza.ItsDefs;
import com.elneza.lang.Xdr;
import com.elneza.lang.XdrEncoder;
import com.elneza.lang.XdrTypes;

import java.io.ByteArrayOutputStream;
import java.sql.ResultSetMetaData;
import java.sql.Types;

/**
 * Code un java.sql.ResultSet dans un Xdr
 * Indicateur : [0] nombre de colonnes, [1] format, [2] separateur de champs, [3] separateur de lignes
 */
public class CodeXdrSql
{
	static byte getType(ResultSetMetaData md, int i) throws Exception
	{
		switch (md.getColumnType(i))
		{
			case Types.BINARY :
			case Types.VARBINARY :
			case Types.LONGVARBINARY :
			case Types.BLOB : return XdrTypes.BLOB;
			case Types.DATE :
			case Types.TIME :
			case Types.TIMESTAMP : return XdrTypes.DATE;
			case Types.BIT :
			case Types.BOOLEAN :
			case Types.TINYINT :
			case Types.SMALLINT :
			case Types.INTEGER :
			case Types.BIGINT : return md.isAutoIncrement(i) ? XdrTypes.AUTOINCREMENT : XdrTypes.INT;
			case Types.REAL :
			case Types.FLOAT :
			case Types.DOUBLE : return XdrTypes.DOUBLE;
			case Types.NUMERIC :
			case Types.DECIMAL : return XdrTypes.NUMERIC;
			case Types.LONGVARCHAR :
			case Types.LONGNVARCHAR :
			case Types.CLOB : return XdrTypes.LONGVARCHAR;
		}
		return XdrTypes.VARCHAR;
	}

	static void writeLg(ByteArrayOutputStream out, int lg, int fmt)
	{
		out.write(lg & 0xFF);
		out.write((lg >> 8) & 0xFF);
		if ((fmt & XdrTypes.SMALL) != 0) return;
		out.write((lg >> 16) & 0xFF);
		out.write((lg >> 24) & 0xFF);
	}

	public static void encode(Xdr x, java.sql.ResultSet rs, byte flags, int support) throws Exception
	{
		ResultSetMetaData md = rs.getMetaData();
		int n = md.getColumnCount();
		if (x.Indicateur == null)
			x.Indicateur = new byte[] { 0, XdrTypes.NORMAL, 9, 10 };
		byte ind[] = x.Indicateur;
		ind[0] = (byte) n;
		int code = ind[1] & (XdrTypes.COMPRESSED | XdrTypes.CRYPTED);
		if ((flags & ItsDefs.COMPRESS) != 0) code |= XdrTypes.COMPRESSED;
		int fmt = ind[1] & XdrTypes.ALLFORMAT;
		ind[1] = (byte) fmt;
		boolean trim = (flags & ItsDefs.TRIM) != 0;

		ByteArrayOutputStream out = new ByteArrayOutputStream(1024);
		x.type = new byte[n];
		for (int i = 1; i <= n; i++)
		{
			x.type[i - 1] = getType(md, i);
			out.write(Encoding.getBytes(md.getColumnLabel(i).toUpperCase()));
			out.write(i < n ? ind[2] : ind[3]);
		}
		x.colName = out.toByteArray();

		out.reset();
		x.Rows = 0;
		while (rs.next())
		{
			for (int i = 1; i <= n; i++)
			{
				byte b[];
				if (x.type[i - 1] == XdrTypes.BLOB)
					b = rs.getBytes(i);
				else
				{
					String s = rs.getString(i);
					if (s != null && trim) s = s.trim();
					b = (s == null) ? null : Encoding.getBytes(s);
				}
				if (b == null) b = new byte[0];
				if (fmt == XdrTypes.NORMAL)
				{
					out.write(b);
					out.write(i < n ? ind[2] : ind[3]);
				}
				else
				{
					writeLg(out, b.length, fmt);
					out.write(b);
				}
			}
			x.Rows++;
		}
		rs.close();
		x.data = out.toByteArray();
		if (code != 0)
			XdrEncoder.encode(x, code);
	}
}
