/*
 * Runs requests carried by a Transport against a database through JDBC. Start loads a driver class
 * and builds connection properties from a bundled .conf resource and the URL's query parameters.
 * It then opens one shared connection and Statement that most handlers reuse. Execute picks a
 * handler from the runtime types of req.in and req.out, and the handler writes its answer into
 * req.out and req.Protocol. On failure Execute may reopen the connection and retry once.
 * Transactional statements use a separate non-autocommit connection kept in TransInfo.obj, which
 * CommitTrans or RollTrans closes.
 */
package com.elneza.Serveur.Impl;

import com.elneza.EtnErr;
import com.elneza.ItsDefs;
import com.elneza.Serveur.Agent;
import com.elneza.Serveur.TransInfo;
import com.elneza.Transport;
import com.elneza.lang.ExtQry;
import com.elneza.lang.ResultSet.CodeXdrSql;
import com.elneza.lang.ResultSet.ItsResult;
import com.elneza.lang.Xdr;
import com.elneza.sql.escape;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Iterator;
import java.util.Properties;
import java.util.StringTokenizer;

public class MySql implements Agent {
    /**
     * Shared connection opened by connect and set to null by Stop; hasToConnect treats null or
     * closed as a reason to reconnect.
     */
    private Connection conn;
    private Statement genericStmt;
    /**
     * JDBC URL with its query part removed, set by getProperties and reused by connect and
     * noCommitCon.
     */
    private String urlcon;

    /**
     * Properties passed to DriverManager: the values from the .conf resource, then overridden by
     * the URL parameters.
     */
    Properties prop = null;

    /**
     * Capability flags returned by meta request 1 and passed to CodeXdrSql.encode for every
     * encoded result set.
     */
    private final int Support = 0x08; // flags support

    /**
     * Looks for a resource named after the simple class name plus .conf, beside this class. If it
     * cannot be read, prop stays empty, because it is assigned before load, and only the URL
     * parameters apply.
     */
    protected void getProperties(byte[] url) {
        try {
            prop = new Properties();
            String cname = this.getClass().getName();
            String mname = cname.substring(cname.lastIndexOf('.') + 1);
            prop.load(this.getClass().getResource(mname + ".conf").openStream());
        } catch (Exception e) {
            System.out.println("INFO: Mysql :propriétés par défaut");
        }
        // url?cle=valeur&cle=valeur&
        String d = new String(url);
        // Appending '?' lets the split below run the same way in every case: for a URL without
        // parameters, urlcon is the whole URL and the tokenizer sees an empty tail, adding
        // nothing.
        if (d.indexOf('?') == -1) d += "?"; // url sans parametres
        int x;
        x = d.indexOf('?');
        urlcon = d.substring(0, x);
        // Each &-separated token becomes a property, and a token without '=' maps to an empty
        // string. A later duplicate key replaces the earlier one, so a?user=u&ssl gives user=u and
        // ssl=''.
        StringTokenizer etok = new StringTokenizer(d.substring(x + 1), "&");
        String tok;
        while (etok.hasMoreTokens()) {
            tok = etok.nextToken();
            if ((x = tok.indexOf('=')) == -1)
                prop.put(tok, "");
            else
                prop.put(tok.substring(0, x), tok.substring(x + 1));
        }
    }

    /**
     * Definit l'objet à ouvrir
     */

    private void setParm(byte[] d, byte[] urlcon) throws ClassNotFoundException {
        // getProperties runs before the class load, so urlcon and prop are set even if the driver
        // name is wrong. A bad name throws ClassNotFoundException out of Start before any
        // connection is tried.
        String s = new String(d);
        getProperties(urlcon);
        Class.forName(s);
    }

    /**
     * Decides whether a failed request should be retried on a new connection. It answers yes when
     * there is no open connection; otherwise it answers yes only for the listed vendor codes of an
     * SQLException. The memory codes close everything and answer no, so Execute does not retry. An
     * exception while checking also yields false.
     */
    private boolean hasToConnect(Exception ex) {
        try {
            if (conn == null || conn.isClosed())
                return true;

            if (!(ex instanceof SQLException))
                return false;

            SQLException se = (SQLException) ex;
            int x = se.getErrorCode();
            System.err.println("hasToConnect:" + se.getSQLState() + "err:" + x);
            switch (x) {
                case 1037: // Out of memory (Needed %d bytes) 
                case 1038: // Out of memory in '%s'
                case 1041: //Out of memory (errno: %d)
                    Stop();
                    return false;
                case 1040: // Too many connections 
                case 1042: // Can't get hostname for your address 
                case 1043: // Bad handshake 
                case 1047: // Unknown command 
                case 1081: // Can't create IP socket 
                    return true;
            }
            return false;
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Calling Stop first releases the previous statement and connection, so reconnecting replaces
     * them rather than keeping both open.
     */
    private void connect() throws SQLException {
        Stop();
        conn = DriverManager.getConnection(urlcon, prop);
        genericStmt = conn.createStatement();
    }

    /**
     * Returns false instead of throwing when the new connection fails. conn is then null after
     * Stop, so the next failing request again makes hasToConnect return true.
     */
    private boolean reConnect() {
        try {
            System.out.println("Avt :reconnect");
            connect();
            System.out.println("Après :reconnect");
            return true;
        } catch (Exception e) {

        }
        return false;
    }


    /**
     * Ouvre l'objet
     */
    public void Start(byte[] d, byte[] urlcon) throws Exception {
        // setParm must run first because connect needs urlcon and prop; exceptions from either
        // step propagate to the caller.
        setParm(d, urlcon);
        connect();
    }

    /**
     * Stoppe l'objet
     */
    public void Stop() {
        // Each close is guarded on its own, so a failure closing the statement still lets the
        // connection close. Both fields are nulled at the end, so a second Stop does nothing.
        if (genericStmt != null)
            try {
                genericStmt.close();
            } catch (Exception e) {
            }


        if (conn != null)
            try {
                if (!conn.isClosed())
                    conn.close();
            } catch (Exception e) {
            }
        ;
        genericStmt = null;
        conn = null;
    }


    /**
     * Reuses the caller's Xdr when one is given; otherwise it allocates one before encoding.
     */
    private Xdr codeResult(Xdr x, java.sql.ResultSet r, int TypeResult) throws Exception {
        if (x == null)
            x = new Xdr();
        CodeXdrSql.encode(x, r, (byte) TypeResult, Support);

        return x;
    }


    private void doMeta(Transport req) {
        // req.in holds a meta function number. Only 1 is answered, with the Support flags as a
        // CMDRESUL; any other number sets application error 4.
        int i = ((Integer) req.in).intValue();

        switch (i) {
            case 1:
                req.Protocol = ItsDefs.CMDRESUL;
                req.out = new Integer(Support);
                return;
        }
        EtnErr.appErr(req, 4, "Fonction "
                + i + " Non implémentée");
    }

    /**
     * Returns the first generated key when rows changed and the key is non-zero; otherwise it
     * returns the update count. Inserting one row with new id 42 returns 42, an update of 3 rows
     * without keys returns 3, and a select gives -1 from getUpdateCount.
     */
    private int setCmdResul(java.sql.Statement stmt) throws Exception {
        int g = stmt.getUpdateCount();
        if (g > 0) {
            int n = 0;
            try {
                java.sql.ResultSet r = stmt.getGeneratedKeys();
                if (r != null && r.next())
                    n = r.getInt(1);
            } catch (Exception e) {
                n = 0;
            }
            if (n != 0)
                return n;
        }
        return g;
    }

    private void doSql(java.sql.Statement stmt, Transport req) throws Exception {
        // Execution de la commande

        String sql;
        // Bytes are decoded with the platform charset. Any type other than byte[] or String throws
        // ClassCastException.
        if (req.in instanceof byte[])
            sql = new String((byte[]) req.in);
        else
            sql = (String) req.in;
        // In debug mode, statements longer than 4096 characters print only their first 4000.
        if (req.debug != 0) {
            if (sql.length() > 4096)
                System.out.println(sql.substring(0, 4000));
            else
                System.out.println(sql);
        }
        // Generated keys are requested so setCmdResul can report an inserted id for statements
        // that are not queries.
        if (stmt.execute(sql, java.sql.Statement.RETURN_GENERATED_KEYS)) {
            // Une requete select

            java.sql.ResultSet r = stmt.getResultSet();

            // Bits above 0x7f of the incoming protocol byte are kept and carried into both the
            // encoding type and the reply protocol. A request with the 0x80 bit set therefore gets
            // RECORDSET|0x80.
            byte flag_special = (byte) (req.Protocol & ~0x7f);
            req.out = codeResult((Xdr) req.out, r, flag_special);
            req.Protocol = (byte) (ItsDefs.RECORDSET | flag_special);
        } else {
            req.Protocol = ItsDefs.CMDRESUL;
            req.out = new Integer(setCmdResul(stmt));
        }
        req.appErr = null;
    }

    /**
     * Appends one line per executed statement and counts it in c_sql.Rows. For a query, the line
     * holds the first row's columns joined by Indicateur[2]; otherwise it holds the update result.
     * Only the first row of a result set is written.
     */
    private void addResult(java.io.ByteArrayOutputStream r,
                           Xdr c_sql, java.sql.Statement s,
                           boolean trouve) throws Exception {

        java.sql.ResultSet res = null;
        int res_cmd = -1;

        if (trouve)
            res = s.getResultSet();
        else
            res_cmd = setCmdResul(s);

        // Indicateur[0] fixes the field count for every later line. When it is zero, the count is
        // taken from this result set, and it is raised to 2 when smaller, so a one-column first
        // select gives two fields.
        int n = c_sql.Indicateur[0]; // Nombre de colonnes à recevoir
        int x;
        if (n == 0) {
            if (trouve)
                n = res.getMetaData().getColumnCount();
            if (n < 2)
                n = 2;
            c_sql.Indicateur[0] = (byte) n;
        }
        // Format du premier resultat
        // [0]Nombre de colonnes
        // [1]Numero de debut
        // [2]Séparateur de colonnes 
        // [3]Separateur de lignes
        if (!trouve) {
            // x=1 records that the update count or key filled the first field, so the padding
            // below supplies the rest.
            x = 1;
            r.write(("" + res_cmd).getBytes());
        } else if (res.next()) {
            //Conversion des donnees
            java.sql.ResultSetMetaData rsm = res.getMetaData();
            int i, z;
            i = rsm.getColumnCount();
            // Stops at the smaller of the expected and actual column counts. A SQL NULL writes
            // nothing, which leaves an empty field.
            for (x = 0; x < n && x < i; x++) {
                if (x != 0)
                    r.write(c_sql.Indicateur[2]);
                z = x + 1;

                String res_str = res.getString(z);

                if (res_str != null)
                    r.write(res_str.getBytes());
            }
        }
        else
            x = 1;
        if (trouve)
            res.close();

        // Complète les colonnes manquantes par des séparateurs
        for (; x < n; x++) {
            // For example, with n=3 and an update count of 5, the line is 5, two separators, then
            // Indicateur[3]. An empty result set with n=3 writes two separators, giving three
            // empty fields.
            r.write(c_sql.Indicateur[2]);
        }
        r.write(c_sql.Indicateur[3]);
        c_sql.Rows++;
    }

    /**
     * Runs one prepared statement once per row of the Xdr in req.out. Each field binds the
     * matching ? as text, and an empty field binds SQL NULL. Each execution adds one line through
     * addResult. The reply copies the incoming separators, and Indicateur[0] starts at 0 so the
     * first execution sets the column count.
     */
    private void doEx(Transport req) throws Exception {
        // Conversion de la requette en chaine
        String sql;
        if (req.in instanceof byte[])
            sql = new String((byte[]) req.in).trim();
        else if (req.in instanceof String)
            sql = ((String) req.in).trim();
        else {
            // Any other input type reports error 4 before a statement is prepared.
            EtnErr.appErr(req, 4, "Appel Incorrect");
            req.Protocol = ItsDefs.CMDRESUL;
            return;

        }
        ItsResult r = new ItsResult((Xdr) req.out);

        java.sql.PreparedStatement stmt = conn.prepareStatement(sql);
        int i;
        java.io.ByteArrayOutputStream resu_out = new java.io.ByteArrayOutputStream(1024);
        Xdr d = new Xdr();
        d.Indicateur = new byte[4];
        d.Indicateur[2] = r.rs.Indicateur[2];
        d.Indicateur[3] = r.rs.Indicateur[3];
        d.Rows = 0;
        while (r.next()) {
            for (i = 0; i < r.Cols; i++) {
                if (r.value(i).length() > 0)
                    stmt.setString(i + 1, r.value(i));
                else
                    stmt.setNull(i + 1, 0);
            }
            addResult(resu_out, d, stmt, stmt.execute());
        }

        stmt.close();
        d.data = resu_out.toByteArray();
        req.out = d;
        r.close();
        req.Protocol = ItsDefs.RECORDSET;
    }

    private void doBatch(Transport req) throws Exception {
        String[] s = (String[]) req.in;
        java.io.ByteArrayOutputStream resu_out = new java.io.ByteArrayOutputStream(1024);
        Xdr d = new Xdr();
        d.Indicateur = new byte[4];
        d.Indicateur[2] = 9; // tab
        d.Indicateur[3] = 10; // newline
        int i;
        // Blank entries are skipped and produce no line. Each entry, and then req.in itself, is
        // cleared once consumed. Lines use tab between fields and newline after each row.
        for (i = 0; i < s.length; i++) {
            if (req.debug != 0)
                System.out.println("Batch->" + s[i]);
            if (s[i].trim().length() != 0) // evite Empty query
                addResult(resu_out, d, genericStmt,
                        genericStmt.execute(s[i]));
            s[i] = null;
        }
        req.in = null;
        d.data = resu_out.toByteArray();
        req.Protocol = ItsDefs.RECORDSET;
        req.out = d;
    }

    /**
     * Builds one Xdr per query. A caller Xdr with Indicateur is reused; otherwise a new one copies
     * the last separators seen, starting from {0,1,9,10}. With req.out = [A, null], the second
     * query inherits A's Indicateur.
     */
    private void doMultipleSelect(Transport req) throws Exception {
        String[] s = (String[]) req.in;
        Xdr[] d = new Xdr[s.length];
        Xdr[] d0 = (Xdr[]) req.out;
        byte[] def = new byte[]{0, 1, 9, 10};
        int i;
        for (i = 0; i < d.length; i++) {
            if (d0.length > i && d0[i] != null && d0[i].Indicateur != null) {
                d[i] = d0[i];
                def = d0[i].Indicateur;
            } else {
                d[i] = new Xdr();
                d[i].Indicateur = new byte[4];
                System.arraycopy(def, 0, d[i].Indicateur, 0, 4);
            }

        }
        for (i = 0; i < s.length; i++) {
            if (req.debug != 0)
                System.out.println("Multi->" + s[i]);
            // A statement that returns no result set keeps its prepared Xdr as it is.
            if (genericStmt.execute(s[i])) {
                java.sql.ResultSet r = genericStmt.getResultSet();
                d[i] = codeResult(d[i], r, 0);
            }
            s[i] = null;
        }
        req.out = d;
        req.in = null;
        req.Protocol = ItsDefs.ARRAY;
    }

    /**
     * Element 0 is the SQL text and element 1 is not bound. Elements from 2 onward bind in order
     * to ?1, ?2 and so on. Byte arrays go in as binary streams, InputStreams go through setObject,
     * and other values are bound as strings. So {sql, buf, bytes, 7} binds the bytes to ?1 and "7"
     * to ?2.
     */
    private void SpecialSql(Transport req) throws Exception {
        if (req.debug != 0)
            System.out.println("Special");
        java.sql.PreparedStatement p;
        Object[] objs = (Object[]) req.in;
        String s;
        if (objs[0] instanceof String)
            s = (String) objs[0];
        else
            s = new String((byte[]) objs[0]);
        p = conn.prepareStatement(s);
        byte[] buf = (byte[]) objs[1];
        int i;
        for (i = 2; i < objs.length; i++) {
            if (objs[i] instanceof byte[]) {
                byte[] b = (byte[]) objs[i];
                p.setBinaryStream(i - 1, new java.io.ByteArrayInputStream(b), b.length);
            } else if (objs[i] instanceof java.io.InputStream)
                p.setObject(i - 1, objs[i]);
            else
                p.setString(i - 1, objs[i] + "");
        }
        p.execute();
        p.clearParameters();
        // Nettoyage
        for (i = 0; i < objs.length; i++)
            objs[i] = null;
        buf = null;
        req.in = null;

        req.Protocol = ItsDefs.CMDRESUL;
        req.out = new Integer(setCmdResul(p));
        p.close();
    }

    /**
     * Flag 1 replaces the first six characters of the query with "select sql_calc_found_rows" and
     * runs it through doSql, which leaves the encoded rows in req.out. It then stores the
     * found_rows() total in req.in as text. Other flags report error 4.
     */
    private void doFlags(Transport req) throws Exception {
        ExtQry x = (ExtQry) req.in;
        java.sql.ResultSet r;
        switch (x.flags) {
            case 1:
                req.in = "select sql_calc_found_rows " + x.sql.substring(6);
                doSql(genericStmt, req);
                r = genericStmt.executeQuery("select found_rows()");
                r.next();
                req.in = r.getString(1);
                r.close();
                req.Protocol = ItsDefs.SPECIALSET;
                return;
        }
        System.err.println("doFlags: Non ImplementÃ©");
        EtnErr.appErr(req, 4, "Appel Non SupportÃ©");
        req.Protocol = ItsDefs.CMDRESUL;

    }

    /**
     * A String[] is joined by tabs, so {a,b} gives a\tb. An empty array or any other type gives
     * null.
     */
    String possibleMultiVal(Object o) {
        if (o == null)
            return null;
        if (o instanceof String)
            return (String) o;
        if (o instanceof String[]) {
            String[] vals = (String[]) o;
            if (vals.length == 0)
                return null;
            String s = vals[0];
            int i;
            for (i = 1; i < vals.length; i++)
                s = s + '\t' + vals[i];
            return s;
        }
        return null;
    }

    /**
     * Type 1 builds an insert, 3 a replace and 2 an update from the Map in req.out, with keys as
     * column names and values passed through escape.cote. Column and value lists come from the
     * same pass over the keys, so they stay aligned. With {id=1} and table t, type 1 yields insert
     * into t (id) values (quoted 1).
     */
    void execMap(Statement s, int type, Transport req, String table, String where) throws Exception {
        java.util.Map m = (java.util.Map) req.out;
        StringBuffer b1 = new StringBuffer(2048), b2 = new StringBuffer(1024);
        char c;
        if (type != 2) {
            c = '(';
            b1.append(((type == 1) ? "insert" : "replace") + " into " + table + " ");
            b2.append(") values ");
            Iterator i = m.keySet().iterator();
            while (i.hasNext()) {
                String k = (String) i.next();
                b1.append(c + k);
                b2.append(c + escape.cote(possibleMultiVal(m.get(k))));
                if (c == '(')
                    c = ',';
            }
            b1.append(b2.toString() + ')');
        } else {
            c = ' ';
            b1.append("update " + table + " set ");
            Iterator i = m.keySet().iterator();
            while (i.hasNext()) {
                String k = (String) i.next();
                b1.append(c + k + "=" + escape.cote(possibleMultiVal(m.get(k))));
                if (c == ' ')
                    c = ',';
            }
            b1.append(" where " + where);
        }
        // Execution de la commande
        System.err.println(b1.toString());
        s.executeUpdate(b1.toString());
        req.Protocol = ItsDefs.CMDRESUL;
        req.out = new Integer(setCmdResul(s));
    }

    /**
     * Only the first letter of the first word selects the command, and the second word is the
     * table. For update, nextToken("") returns the rest of the input, leading space included, as
     * the where text. For example, "update t id=3" ends with where  id=3. A missing table or an
     * unknown letter reports error 4.
     */
    private void doMap(Statement s, Transport req) throws Exception {
        String cmd;
        StringTokenizer tokens = new StringTokenizer((String) req.in, " \t\r\n");
        if (tokens.hasMoreTokens()) {
            cmd = tokens.nextToken();
            if (tokens.hasMoreTokens())
                switch (cmd.charAt(0)) {
                    case 'I':
                    case 'i':
                        execMap(s, 1, req, tokens.nextToken(), null);
                        return;
                    case 'R':
                    case 'r':
                        execMap(s, 3, req, tokens.nextToken(), null);
                        return;
                    case 'U':
                    case 'u':
                        execMap(s, 2, req, tokens.nextToken(), tokens.nextToken(""));
                        return;
                }
        }
        EtnErr.appErr(req, 4, "Appel Non SupportÃ©");
        req.Protocol = ItsDefs.CMDRESUL;
    }


    /**
     * Maps the number chosen by Execute to its handler.
     */
    private void exec(Transport req, int proc) throws Exception {
        switch (proc) {
            case 0:
                doSql(genericStmt, req);
                break;
            case 1:
                doEx(req);
                break;
            case 2:
                doBatch(req);
                break;
            case 3:
                doMeta(req);
                break;
            case 4:
                SpecialSql(req);
                break;
            case 5:
                doFlags(req);
                break;
            case 6:
                doMap(genericStmt, req);
                break;
            case 7:
                doMultipleSelect(req);
                break;
            default:
                EtnErr.appErr(req, 4, "Appel Non Supporté");
                req.Protocol = ItsDefs.CMDRESUL;
                break;
        }
    }

    /**
     * Envoi d'une requete a l'objet
     */
    public void Execute(Transport req) {
        // req.in is tested before req.out. String[] must be checked before Object[] because a
        // String[] is also an Object[]. Plain SQL is the fallback, also used when req.out holds an
        // Xdr with zero rows.
        int proc = 0;

        if (req.in instanceof String[]) {
            proc = 2;
            if (req.out instanceof Xdr[])
                proc = 7;
        } else if (req.in instanceof Integer)
            proc = 3;
        else if (req.in instanceof Object[])
            proc = 4;
        else if (req.in instanceof ExtQry)
            proc = 5;
        else if (req.out != null) {
            if (req.out instanceof Xdr && ((Xdr) req.out).Rows != 0)
                proc = 1;
            else if (req.out instanceof java.util.Map)
                proc = 6;
        }
        // The request runs again at most once, and only when hasToConnect accepts the exception
        // and reconnecting succeeds. The reported message comes from the last attempt, and req.in
        // is cleared.
        try {
            exec(req, proc);
        } catch (Exception e) {
            Exception e2 = e;
            e.printStackTrace();
            if (hasToConnect(e)) {
                if (reConnect()) {
                    System.out.println("Reconnecte....");
                    try {
                        exec(req, proc);
                        return;
                    } catch (Exception e1) {
                        e2 = e1;
                        System.err.println("Erreur niveau2:" + e2.toString());
                    }
                }
            }
            EtnErr.appErr(req, 2, e2.getMessage());
            // Nettoyage
            req.in = null;
        }
    }

    /**
     * Ouvre une connexion sans commit automatique
     */

    private Connection noCommitCon(Transport req, TransInfo tx) throws Exception {
        // Opens a connection separate from conn with the same URL and properties; req and tx are
        // not used.
        Connection xA = DriverManager.getConnection(urlcon, prop);
        xA.setAutoCommit(false);
        return xA;
    }

    /**
     * The first call for a transaction stores its connection in tx.obj, and later calls reuse it.
     * All statements of tx therefore stay in one uncommitted unit until CommitTrans or RollTrans.
     */
    public void ExecuteNoCommit(Transport req, TransInfo tx) {
        try {
            if (tx.obj == null)
                tx.obj = noCommitCon(req, tx);
            doSql(((Connection) tx.obj).createStatement(), req);
        } catch (Exception e) {
            EtnErr.appErr(req, 2, e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Commits or rolls back, then closes the connection. An already closed connection counts as
     * success, while an exception is printed and returns false.
     */
    private boolean Valider(TransInfo tx, boolean Valide) {
        Connection xA = (Connection) tx.obj;
        try {
            if (!xA.isClosed()) {
                if (Valide)
                    xA.commit();
                else
                    xA.rollback();
                xA.close();
            }
            return true;
        } catch (Exception z) {
            z.printStackTrace();
        }
        return false;
    }

    /**
     * TOP de commit des transactions
     */
    public void CommitTrans(TransInfo tx) {
        // If the commit fails, a rollback is tried and tx.obj is cleared, so a later
        // ExecuteNoCommit on tx opens a new connection.
        if (!Valider(tx, true)) { Valider(tx, false); tx.obj = null; } // echec vu par Transaction
    }

    /**
     * TOP de roll des transactions
     */
    public void RollTrans(TransInfo tx) {
        Valider(tx, false);
    }

}
