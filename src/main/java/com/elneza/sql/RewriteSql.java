package com.elneza.sql;

import java.io.ByteArrayOutputStream;

public class RewriteSql {

	/**
	 * returns the position of the next ? outside quotes in the SQL char array. returns SQL.length if none are found
	 * 
	 * @param SQL
	 * @param offset
	 *            position where the search starts in the SQL char array
	 * @return position of the next ? or SQL.length
	 */
	private static int next(byte[] SQL, int offset) {
		// A ? between apostrophes is literal text, never a placeholder.
		boolean flag_quote = false;
		for (int i = offset; i < SQL.length; i++) {
			if (SQL[i] == '\'') {
				// A doubled apostrophe is one escaped quote and leaves the quote state unchanged,
				// so in 'it''s ?' the ? is still quoted.
				if (((i + 1) < SQL.length) && (SQL[i + 1] == '\'')) // simple apostrophe SQL escape
				{
					i++;
					continue;
				}
				if (flag_quote == true) {
					flag_quote = false;
				} else {
					flag_quote = true;
				}
			} else if (SQL[i] == '?') {
				if (flag_quote == false) {
					return i;
				}
			}
		}
		return SQL.length;
	}

	/**
	 * adds an Integer to the SQLchar array
	 * 
	 * @param buf_out
	 * @param param
	 * @throws Exception
	 */
	private static void writeInt(ByteArrayOutputStream buf_out, Integer param) throws Exception {
		if (param == null) {
			buf_out.write("nUll".getBytes());
		} else {
			buf_out.write(param.toString().getBytes());
		}
	}

	private static void writeDouble(ByteArrayOutputStream buf_out, Double param) throws Exception {
		if (param == null) {
			buf_out.write("nUll".getBytes());
		} else {
			buf_out.write(param.toString().getBytes());
		}
	}

	private static void writeString(ByteArrayOutputStream buf_out, String param) throws Exception {
		// Null and empty strings both become SQL NULL, and the string "null" also becomes the NULL
		// keyword rather than a quoted literal.
		if ((param == null) || (param.length() == 0)) {
			buf_out.write("nUll".getBytes());
		} else if (param.equals("null")) {
			buf_out.write("nUlL".getBytes());
		} else {
			byte[] b_param = param.getBytes();
			buf_out.write('\''); // apostrophes for a string, even when it starts with one
			for (int i = 0; i < b_param.length; i++) {
				if (b_param[i] == '\'') {
					buf_out.write('\''); // simple apostrophe SQL escape
				}
				buf_out.write(b_param[i]);
			}
			buf_out.write('\'');
		}
	}

	private static void writeBytes(ByteArrayOutputStream buf_out, byte[] param) throws Exception {
		if ((param == null) || (param.length <= 0)) {
			buf_out.write("nUll".getBytes());
		} else {
			// Bytes are written as they are, without quotes, so they must already be valid SQL
			// text.
			buf_out.write(param);
		}
	}

	/**
	 * adds a <?> parameter to the SQLchar array
	 * 
	 * @param buf_out
	 * @param param
	 * @throws Exception
	 */
	private static void add(ByteArrayOutputStream buf_out, Object param) throws Exception {
		if (param == null) {
			buf_out.write("nuLL".getBytes());
		} else {
			if (param instanceof Integer) {
				writeInt(buf_out, (Integer) param);
			} else if (param instanceof String) {
				writeString(buf_out, (String) param);
			} else if (param instanceof Double) {
				writeDouble(buf_out, (Double) param);
			} else if (param instanceof byte[]) {
				writeBytes(buf_out, (byte[]) param);
			} else {
				throw new Exception("Etn.sql.Rewrite Type inconnu");
			}
		}
	}

	/**
	 * param[] <br>
	 * param[0] it the SQLbyte stream <br>
	 * param[1] array of marked ? params[2..n] its corresponding parameter values <br>
	 * replace marked ? by their values and keep unmarked ? <br>
	 * returns number of unmarked ? or -1 if none are marked
	 * 
	 * @param param
	 * @throws Exception
	 */
	private static int get(Object[] param) throws Exception {
		// The layout is param[0] for the SQL bytes, param[1] for one flag per ?, and param[2..]
		// for the values. For example, "select ?,? from t where a='?'" with flags {1,2} and values
		// 5,"x" gives "select 5,? from t where a='?'" and returns 1.
		byte[] SQL = (byte[]) param[0];
		byte[] marked = (byte[]) param[1];
		if (param.length != (marked.length + 2)) {
			throw new Exception("Nombre de parametres incorrect");
		}
		ByteArrayOutputStream buf_out = new ByteArrayOutputStream(SQL.length + SQL.length);
		int last_index_SQL = 0;
		int unmarked_count = 0;
		boolean changed = false;
		for (int i = 0; i < marked.length; i++) {
			int next_index_SQL = next(SQL, last_index_SQL);
			buf_out.write(SQL, last_index_SQL, next_index_SQL - last_index_SQL);
			if (marked[i] == 1) // marked params
			{
				add(buf_out, param[i + 2]);
				// Only nonzero flags survive compress, so this reset drops the values already
				// substituted.
				marked[i] = 0; // reset for compression sake
				changed = true;
			} else // unmarked
			{
				buf_out.write('?');
				unmarked_count++;
			}
			last_index_SQL = next_index_SQL + 1;
		}
		// When no flag equals 1, param[0] is left untouched and -1 tells compress to do nothing.
		if (!changed) // avoid unnecessairy stuff
		{
			unmarked_count = -1;
		} else {
			buf_out.write(SQL, last_index_SQL, SQL.length - last_index_SQL);
			param[0] = buf_out.toByteArray();
		}
		buf_out.close();
		return unmarked_count;
	}

	/**
	 * compress the params size<br>
	 * param[] <br>
	 * param[0] it the SQLbyte stream <br>
	 * param[1] array of marked ? params[2..n] its corresponding parameter values<br>
	 * returns params[] with marked params removed; correct with new param[1] length
	 * 
	 * @param param
	 * @throws Exception
	 */
	public static void compress(Object[] param) throws Exception {
		int index_unmarked = get(param);
		if (index_unmarked == -1) {
			return;
		}
		byte[] rewrite = new byte[index_unmarked];
		byte[] marked = (byte[]) param[1];
		int j = 0;
		// The remaining values shift to the front. param keeps its length, so only the first
		// param[1].length + 2 slots are meaningful.
		for (int i = 0; i < marked.length; i++) {
			if (marked[i] != 0) {
				rewrite[j] = marked[i];
				param[j + 2] = param[i + 2];
				j++;
			}
		}
		param[1] = rewrite;
	}
}
