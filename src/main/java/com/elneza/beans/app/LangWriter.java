/*
 * Translates message keys into the context's language using a map loaded once from the langue_msg
 * table. msg is the entry point: it triggers the first load, then returns the column for the
 * context's language, falling back to the key itself. In debug mode a key missing from the table
 * is added to the map and written back to langue_msg, so new keys show up in the database for
 * translation. The map and the init flag are static and shared by every caller.
 */
package com.elneza.beans.app;

import com.elneza.beans.Contexte;
import com.elneza.lang.ResultSet.Set;
import com.elneza.sql.escape;
import com.elneza.util.Substitue;

import java.util.HashMap;

public class LangWriter {

    /**
     * Maps a key (column 0 of langue_msg) to an array holding the other columns, so language n is
     * read at index n-1.
     */
    private static volatile HashMap table = null;
    private static volatile boolean isInit = false;

    /**
     * Synchronized and re-checks isInit, so threads racing on the first msg load the table only
     * once. A null result or fewer than two columns still sets isInit; table then stays null and
     * msg returns keys unchanged.
     */
    static private synchronized void refresh(Contexte _ctx) {
        if (isInit) return;
        Set rs = _ctx.execute("select * from langue_msg order by 1");
        if (rs == null || rs.Cols < 2) {
		isInit = true;
		return;
	}
        // The map is filled locally and only assigned to the shared field once complete. Example:
        // a row (k, a, b) with three columns becomes k -> {a, b}.
        HashMap table = new HashMap(rs.rs.Rows + 1);
	int mx = rs.Cols;
        while (rs.next()) {
	    String _tmp[] = new String[mx-1];
            for (int _x = 1; _x < mx; _x++)
		 _tmp[_x-1] = rs.value(_x);
            table.put(rs.value(0), _tmp);
        }
        LangWriter.table = table;
        isInit = true;
    }

    /**
     * Builds the column list from the length of trans. Two translations give
     * "(langue_ref,langue_1,langue_2) values(key,t1,t2)", with each value passed through
     * escape.cote. A null trans writes only langue_ref.
     */
    static void flush(Contexte _ctx, String key, String trans[]) {
        String lst_val = escape.cote(key);
        String lst_cols = "(langue_ref";
        if (trans != null) {
            for (int loop = 0; loop < trans.length; loop++) {
                lst_val += ("," + escape.cote(trans[loop]));
                lst_cols += ",langue_" + (loop + 1);
            }
        }
        _ctx.execute("replace into langue_msg " + lst_cols + ") values(" + lst_val + ")");
    }

    /**
     * When msg calls this with null, the key is stored with a null value, so containsKey is true
     * afterwards and the same key is not written again.
     */
    static public synchronized void put(Contexte _ctx, String key, String[] trans) {
        table.put(key, trans);
        if (_ctx.debug) 
		flush(_ctx, key, trans);
    }

    static public String msg(String key, Contexte _ctx) {
        String ret = null;
        // Language 0 outside debug needs no lookup, so the table is not even loaded.
        if (_ctx.lang == 0 && _ctx.debug == false) 
		return key;
        if (isInit == false) 
		refresh(_ctx);
        if (table != null) {
            String[] trans = (String[]) table.get(key);
            if (trans != null)
                    ret = _ctx.lang == 0 ? key : trans[_ctx.lang - 1];
            else if ( _ctx.debug && table.containsKey(key) == false)
                put(_ctx, key, null);
        }
        return ret == null ? key : ret;
    }

    static public String[] messages(String key) {
        return (String[]) table.get(key);
    }
    
    
    static public String HtmlEncode(String o) {
        return Substitue.htmlEncode(o);
    }
    
}
