/*
 * Runs SQL for a server agent over one JDBC connection and encodes the results into the Transport
 * that carried the request. Start parses the driver class and connection string, then connects.
 * Execute uses isProc to pick a path: plain SQL, a stored procedure returning a cursor,
 * parameter-bound callable SQL, a metadata query, or one statement run once per row of a supplied
 * Xdr. If a call fails and the error looks like a lost connection, Execute reconnects once and
 * repeats the same path. ExecuteNoCommit, CommitTrans and RollTrans keep a separate non-autocommit
 * connection in TransInfo.obj for explicit transactions.
 */
package com.elneza.Serveur.Impl;

import com.elneza.EtnErr;
import com.elneza.ItsDefs;
import com.elneza.Serveur.Agent;
import com.elneza.Serveur.TransInfo;
import com.elneza.Transport;
import com.elneza.lang.ResultSet.CodeXdrSql;
import com.elneza.lang.ResultSet.ItsResult;
import com.elneza.lang.Xdr;
import com.elneza.sql.RewriteSql;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

public class SqlService implements Agent {
    /**
     * Shared by every Execute path; connect replaces both conn and genericStmt, so a statement
     * always belongs to the current connection.
     */
    private Connection conn;
    private Statement genericStmt;
    private String dsn, usr, pass;
    /**
     * Driver family bit set by setParm (1 oracle, 2 .inet.tds, 4 postgresql, 8 mysql, 0
     * otherwise); it selects session setup in connect, trimming in codeResult and the answer of
     * doMeta.
     */
    private int Support = 0;

    /**
     * Returns 3 for an Object[] input, 5 for an Integer, 6 when out is an Xdr with rows; otherwise
     * scans the SQL bytes. Leading bytes up to a space are skipped; if the first other byte is
     * '{', the next '?' gives 2, while '(' or a byte above '0' gives 1. Example: "{?= call f}"
     * gives 2, "{call p(?)}" gives 1, "select 1" gives 0.
     */
    private int isProc(Transport e) {
        Object o = e.in;
        if (o instanceof Object[])
            return 3;
        if (o instanceof Integer)
            return 5;
        if (e.out != null && e.out instanceof Xdr && ((Xdr) e.out).Rows != 0)
            return 6;
        byte code[] = (byte[]) o;
        int i, min;
        min = -1;
        for (i = 0; i < code.length; i++)
            if (code[i] == '{') {
                min = i;
                break;
            } else if (code[i] > ' ')
                break;
        if (min == -1)
            return 0;
        for (i = min + 1; i < code.length; i++)
            if (code[i] == '?')
                return 2;
            else if (code[i] == '(' || code[i] > '0')
                return 1;
        return 0;

    }

    /**
     * db is split on its first comma and the remainder on its next comma: "url,u,p" gives dsn
     * "url", usr "u", pass "p", and any further commas stay in the password. A comma at position 0
     * is not treated as a separator.
     */
    private void setParm(byte param[], byte db[]) throws ClassNotFoundException {
        String PARM = new String(db);
        String class_name, user = "";
        String pass = "";
        int i;

        class_name = new String(param);
        // Loads the JDBC driver so DriverManager can find it, and fails here with
        // ClassNotFoundException if the class is absent.
        Class.forName(class_name);
        if (class_name.indexOf("oracle") >= 0)
            Support = 1;
        else if (class_name.indexOf(".inet.tds") >= 0)
            Support = 2;
        else if (class_name.indexOf("postgresql") >= 0)
            Support = 4;
        else if (class_name.indexOf("mysql") >= 0)
            Support = 8;
        i = PARM.indexOf(',');
        if (i > 0) {
            user = PARM.substring(i + 1);
            PARM = PARM.substring(0, i);
            i = user.indexOf(',');
            if (i > 0) {
                pass = user.substring(i + 1);
                user = user.substring(0, i);
            }

        }
        dsn = PARM;
        usr = user;
        this.pass = pass;
    }

    /**
     * Decides whether an error means the connection was lost: "I/O" or "IOE" found after the start
     * of the message, a SQLState starting "S1000" or with '0', or error code 0 with "Connection
     * reset". A missing message or SQLState is replaced by "null" so the string tests run.
     */
    private boolean isClosed(Exception e) {
        String msg = e.getMessage();
        String sqlState = "null";
        int erc = 0;
        if (e instanceof SQLException) {
            sqlState = ((SQLException) e).getSQLState();
            if (sqlState == null)
                sqlState = "null";
            erc = ((SQLException) e).getErrorCode();
        }

        if (msg == null)
            msg = "null";
        if (msg.indexOf("I/O") > 0 || msg.indexOf("IOE") > 0
                || sqlState.startsWith("S1000") || sqlState.charAt(0) == '0')
            return true;
        if (erc == 0 && msg.indexOf("Connection reset") != -1)
            return true;

        return false;
    }

    private void connect() throws SQLException {
        // Cleared first so that if getConnection throws, the fields are null rather than pointing
        // at the old connection.
        conn = null;
        genericStmt = null;

        conn = DriverManager.getConnection(dsn, usr, pass);
        genericStmt = conn.createStatement();
        // Per-driver session setup so date literals are read day-first; mysql and .inet.tds get no
        // setup.
        if (Support == 0)
            genericStmt.execute("set dateformat dmy");
        else if (Support == 1)
            genericStmt.execute("alter session set nls_date_format='dd/mm/yyyy hh24:mi:ss'");
        else if (Support == 4) {
            genericStmt.execute("set  ENABLE_SEQSCAN to off");
            genericStmt.execute("SET DateStyle TO 'ISO, European'");
        }
    }

    /**
     * Used only by Execute's retry; any failure is reported as false so the caller falls back to
     * returning the original error.
     */
    private boolean reConnect() {
        boolean reload = false;

        try {
            connect();
            reload = true;
        } catch (Exception er1) {
            reload = false;
        }
        return reload;
    }

    public void Start(byte param[], byte db[]) throws Exception {
        setParm(param, db);
        connect();
    }

    public void Stop() throws SQLException {
        if (genericStmt != null)
            genericStmt.close();
        if (conn != null)
            conn.close();
        genericStmt = null;
        conn = null;
    }

    /**
     * For .inet.tds (Support bit 2) the TRIM flag is added to the protocol before encoding, so
     * results from that driver are trimmed.
     */
    private Xdr codeResult(Xdr result, ResultSet rs, int Proto) throws Exception {
        if (result == null)
            result = new Xdr();
        if ((Support & 2) == 2)
            Proto |= ItsDefs.TRIM;
        CodeXdrSql.encode(result, rs, (byte) Proto, Support);

        return result;
    }

    /**
     * dir bit 1 binds val as input by typ (0 null, 1 String, 2 Integer, 3 Double); bit 2 registers
     * an output of matching SQL type, with typ 4 using the same out type code doProc registers.
     * Returns 1 for an output parameter so prepare can count them.
     */
    private int bind(CallableStatement st, int i, Object val, int dir, int typ) throws Exception {
        if ((dir & 1) == 1) {
            switch (typ) {
                case 0:
                    st.setNull(i, 0);
                    break;
                case 1:
                    st.setString(i, (String) val);
                    break;
                case 2:
                    st.setInt(i, ((Integer) val).intValue());
                    break;
                case 3:
                    st.setDouble(i, ((Double) val).doubleValue());
                    break;
                default:
            }
        }
        if ((dir & 2) == 2) {
            switch (typ) {
                case 1:
                    st.registerOutParameter(i, Types.VARCHAR);
                    break;
                case 2:
                    st.registerOutParameter(i, Types.INTEGER);
                    break;
                case 3:
                    st.registerOutParameter(i, Types.DOUBLE);
                    break;
                case 4:
                    st.registerOutParameter(i, -10);
                    break;
                default:
            }
            return 1;
        }
        return 0;
    }

    /**
     * param holds one direction byte per placeholder and val holds the SQL text at 0, param at 1
     * and values from 2, hence the i + 2 offset. A cursor flag (bit 4) rewrites the byte to 70,
     * which is 0x40|0x04|0x02, so SpecialSql later reads it as a 0x40 output. Other values get a
     * type flag 0x08, 0x10 or 0x20 in param, which SpecialSql masks with 0xF8 to pick the getter.
     * Returns the number of outputs, or -1 for an unsupported value type or too few values.
     */
    private int prepare(CallableStatement st, byte param[], Object val[]) throws Exception {

        try {
            int i, valide = 0;
            for (i = 0; i < param.length; i++) {
                if ((param[i] & 4) == 4) {
                    param[i] = 70;
                    valide += bind(st, i + 1, null, param[i], 4);
                } else if (val[i + 2] == null) {
                    valide += bind(st, i + 1, val[i + 2], param[i], 0);
                } else if (val[i + 2] instanceof String) {
                    param[i] |= 0x08;
                    valide += bind(st, i + 1, val[i + 2], param[i], 1);
                } else if (val[i + 2] instanceof Integer) {
                    param[i] |= 0x10;
                    valide += bind(st, i + 1, val[i + 2], param[i], 2);
                } else if (val[i + 2] instanceof Double) {
                    param[i] |= 0x20;
                    valide += bind(st, i + 1, val[i + 2], param[i], 3);
                } else
                    return -1;
            }
            return valide;
        } catch (ArrayIndexOutOfBoundsException e) {
            return -1;
        }
    }

    private void closeCall(CallableStatement st) {
        try {
            st.clearParameters();
            st.close();
        } catch (Exception t0) {
        }

    }

    private void SpecialSql(Transport p) throws Exception {

        Object o[] = (Object[]) p.in;
        String txt = new String((byte[]) o[0]);
        System.out.println("Avant SpecialSql:" + txt);
        // The text is read again from o[0] after this call, so whatever compress leaves there is
        // what gets prepared.
        RewriteSql.compress(o);
        String proc = new String((byte[]) o[0]);
        ResultSet res = null;
        byte param[] = (byte[]) o[1];
        CallableStatement st = conn.prepareCall(proc);
        try {
        int nOut = prepare(st, param, o);
        if (nOut == -1) {
            closeCall(st);
            EtnErr.appErr(p, 2, "Parametres incorrects :" + proc);
            p.Protocol = ItsDefs.CMDRESUL;
            return;
        }

        // If the first result is an update count, getMoreResults moves on so a following result
        // set is still encoded.
        if (st.execute() || st.getMoreResults()) {
            // Keeps the request's bits above the low seven and drops the rest; the final protocol
            // adds RECORDSET to these bits.
            int proto = p.Protocol & ~0x7f;
            res = st.getResultSet();
            if (res != null) {
                p.out = codeResult((Xdr) p.out, res, proto);
            }
        }
        // Output values are written back into o at their input slot (i + 2), and p.in is set to o,
        // so the caller reads outputs from the array it sent.
        if (nOut > 0)
            for (int i = 0; i < param.length; i++)
                if ((param[i] & 2) == 2)
                    switch (param[i] & 0xF8) {
                        case 0x08:
                            o[i + 2] = st.getString(i + 1);
                            break;
                        case 0x10:
                            o[i + 2] = new Integer(st.getInt(i + 1));
                            break;
                        case 0x20:
                            o[i + 2] = new Double(st.getDouble(i + 1));
                            break;
                        case 0x40:
                            // A cursor output overwrites res, so the reply is a RECORDSET if
                            // either the statement or a cursor produced rows.
                            res = (ResultSet) st.getObject(i + 1);
                            if (res != null)
                                p.out = codeResult((Xdr) p.out, res, p.Protocol & ~0x7f);
                            break;
                    }
        if (res == null)
            p.Protocol = ItsDefs.CMDRESUL;
        else
            p.Protocol = (byte) (ItsDefs.RECORDSET | (p.Protocol & ~0x7f));
        p.in = o;
        p.appErr = null;
        } finally {
            closeCall(st);
        }

    }

    /**
     * A result set is encoded as a RECORDSET; otherwise out is the update count.
     */
    private void doSql(Statement statement, Transport in) throws Exception {

        if (statement.execute(new String((byte[]) in.in))) {
            ResultSet res = statement.getResultSet();
            int proto = (in.Protocol & ~0x7f);
            in.out = codeResult((Xdr) in.out, res, proto);
            in.Protocol = (byte) (ItsDefs.RECORDSET | proto);
        } else {
            int nop = statement.getUpdateCount();
            // For a positive count, the first generated key replaces the count when the driver
            // supplies one: inserting one row that gets key 42 returns 42. Failure to read keys
            // leaves the count.
            if (nop > 0) {
                int k = 0;
                try {
                    ResultSet rs = statement.getGeneratedKeys();
                    if (rs != null && rs.next()) {
                        k = rs.getInt(1);
                    }
                } catch (Exception e) {
                    k = 0;
                }
                if (k != 0)
                    nop = k;
            }
            in.out = new Integer(nop);
            in.Protocol = ItsDefs.CMDRESUL;
        }
        in.appErr = null;

    }

    private void doMeta(Transport in) {
        int proc = ((Integer) (in.in)).intValue();
        switch (proc) {
            case 1:
                int ret = 0;
                in.Protocol = ItsDefs.CMDRESUL;
                switch (Support) {
                    case 1:
                        ret = 1;
                        break;
                    case 3:
                        ret = 3;
                        break;
                    case 4:
                        ret = 2;
                        break;
                }
                in.out = new Integer(ret);
                break;

            default:
                EtnErr.appErr(in, 4, "Fonction " + proc + " Non impl\u00e9ment\u00e9e");

        }
    }

    /**
     * Parameter 1 is registered as a cursor output, executed, and its result set encoded. With
     * cast 1 the first character is replaced, so "{call p}" becomes "{?= call p}" and the cursor
     * is returned by a function call.
     */
    private void doProc(Transport in, int cast) throws Exception {

        String proc = new String((byte[]) in.in).trim();
        if (cast == 1)
            proc = "{?= " + proc.substring(1);

        CallableStatement call = null;
        call = conn.prepareCall(proc);
        try {
        call.registerOutParameter(1, -10);
        call.execute();
        ResultSet res = (ResultSet) call.getObject(1);
        int proto = (in.Protocol & ~0x7f);
        in.out = codeResult((Xdr) in.out, res, proto);
        in.Protocol = (byte) (ItsDefs.RECORDSET | proto);
        in.appErr = null;
        } finally {
            call.close();
        }

    }

    /**
     * Appends one line for the first row of rs: columns joined by the separator byte from
     * Indicateur[3], then that byte again. An empty result gives cols - 1 separators plus the
     * final one. Column count is stored in Indicateur[0] only while no row has been added yet.
     */
    private String addResult(ResultSet rs, Xdr out) throws Exception {
        String res = "";
        if (out.Rows == 0)
            out.Indicateur[0] = (byte) rs.getMetaData().getColumnCount();
        int cols = out.Indicateur[0];
        char sep = (char) (out.Indicateur[3] & 0xFF);
        if (!rs.next()) {
            System.err.println("addResult Next false");
            for (int i = 0; i < cols - 1; i++) {
                res += sep;
            }
        } else {
            for (int i = 1; i < cols; i++)
                res += rs.getString(i) + sep;
            res += rs.getString(cols);
        }
        res += (char) (out.Indicateur[3] & 0xFF);
        rs.close();
        return res;
    }

    /**
     * Runs one prepared statement once for each row of the incoming Xdr, binding each column in
     * order and sending empty strings as SQL NULL. Each run adds one line to the reply: its update
     * count and a newline, or the first row of its result set through addResult. Example: two
     * update runs touching 1 and 0 rows give "1\n0\n" with Rows 2.
     */
    private void doEx(Transport in) throws Exception {
        String sql = new String((byte[]) in.in).trim();
        ItsResult rows = new ItsResult((Xdr) in.out);
        PreparedStatement stmt = conn.prepareStatement(sql);
        String value = "";
        Xdr out = new Xdr();
        out.Indicateur = new byte[4];
        out.Indicateur[0] = 1;
        out.Indicateur[2] = 9;
        // Separator byte 10 is a newline, used both between update counts and, through addResult,
        // between columns.
        out.Indicateur[3] = 10;
        out.Rows = 0;
        try {
        while (rows.next()) {
            for (int i = 0; i < rows.Cols; i++)
                if (rows.value(i).length() > 0)
                    stmt.setString(i + 1, rows.value(i));
                else
                    stmt.setNull(i + 1, 0);
            boolean more = false;
            // Stays -1 when the statement gives neither a result set nor an update count.
            int nop = -1;
            if (stmt.execute()) {
                more = true;
            } else if ((nop = stmt.getUpdateCount()) != -1) {
                more = stmt.getMoreResults();
            }
            if (!more)
                value = value + nop + '\n';
            else
                value = value + addResult(stmt.getResultSet(), out);
            out.Rows++;
        }
        } finally {
            stmt.close();
        }
        out.data = value.getBytes();
        in.out = out;
        in.Protocol = ItsDefs.RECORDSET;

    }

    public void Execute(Transport p) {
        // Text requests are turned into bytes because isProc and the do methods read in as byte[].
        if (p.in instanceof String) p.in = ((String) p.in).getBytes();
        int type = isProc(p);
        // On Oracle a "{call ...}" without a leading '?' is run through doProc with cast 1, so it
        // is called as a cursor-returning function.
        if (type == 1 && Support == 1)
            type = 4;

        try {
            switch (type) {
                case 2:
                    doProc(p, 0);
                    break;
                case 3:
                    SpecialSql(p);
                    break;
                case 4:
                    doProc(p, 1);
                    break;
                case 5:
                    doMeta(p);
                    break;
                case 6:
                    doEx(p);
                    break;
                default:
                    doSql(genericStmt, p);
            }
        } catch (Exception e) {
            System.out.println(e.toString());
            // A single retry is made only when the error looks like a lost connection and
            // reconnecting succeeds; otherwise the first error's message is returned as a command
            // result.
            if (isClosed(e) == false || reConnect() == false) {
                EtnErr.appErr(p, 2, e.getMessage());
                p.Protocol = ItsDefs.CMDRESUL;
                return;
            }
            System.out.println("Reconnecte....");
            try {
                switch (type) {
                    case 2:
                        doProc(p, 0);
                        break;
                    case 3:
                        SpecialSql(p);
                        break;
                    case 4:
                        doProc(p, 1);
                        break;
                    case 5:
                        doMeta(p);
                        break;
                    case 6:
                        doEx(p);
                        break;
                    default:
                        doSql(genericStmt, p);
                }
            } catch (Exception e1) {
                EtnErr.appErr(p, 2, e1.getMessage());
                p.Protocol = ItsDefs.CMDRESUL;
            }
        }

    }

    /**
     * Opens a connection separate from conn with autocommit off, so statements stay pending until
     * CommitTrans or RollTrans.
     */
    private Connection noCommitCon(Transport p, TransInfo c) throws Exception {
        Connection currentCnx = null;
        currentCnx = DriverManager.getConnection(dsn, usr, pass);
        currentCnx.setAutoCommit(false);
        return currentCnx;
    }

    public void ExecuteNoCommit(Transport p, TransInfo c) {
        if (p.in instanceof String) p.in = ((String) p.in).getBytes();
        try {
            // The transaction connection is created on the first call and reused by later calls
            // with the same TransInfo; no reconnect is tried here.
            if (c.obj == null)
                c.obj = noCommitCon(p, c);

            doSql(((Connection) (c.obj)).createStatement(), p);
        } catch (Exception e) {
            EtnErr.appErr(p, 2, e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Commits or rolls back and then closes the connection; a connection already closed is skipped
     * and counts as success. Returns false if any step throws.
     */
    private boolean Valider(TransInfo c, boolean isCommit) {
        Connection con = (Connection) (c.obj);
        try {
            if (!con.isClosed()) {
                if (isCommit)
                    con.commit();
                else
                    con.rollback();
                con.close();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
        return true;
    }

    public void CommitTrans(TransInfo c) {
        // If commit fails, a rollback is tried on the same connection and the stored connection is
        // cleared.
        if (!Valider(c, true)) { Valider(c, false); c.obj = null; } // echec vu par Transaction
    }

    public void RollTrans(TransInfo c) {
        Valider(c, false);
    }
}
