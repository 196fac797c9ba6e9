/*
 * Runs a polling agent that claims an idle work_agents row for its family, then repeatedly claims
 * the next due post_work job of that family, hands it to an AsyncWorker loaded by class name,
 * records the outcome and may requeue it. Start connects the session, claims the slot, then runs
 * the loop on the caller's thread, on a new thread ("alone") or not at all ("nostart"). The fields
 * cle1, cle2, operation, classe, flag and cputime describe the current job and are rewritten by
 * each getRow. Stop called during the loop only sets toStop; the loop then ends and run calls Stop
 * again to release the slot.
 */
package com.elneza.Serveur.Impl;

import com.elneza.Serveur.Agent;
import com.elneza.Serveur.TransInfo;
import com.elneza.Transport;
import com.elneza.beans.ServSession;
import com.elneza.lang.ResultSet.Set;

import java.net.InetAddress;
import java.util.Properties;
import java.util.StringTokenizer;

public class AsyncServ extends Thread implements Runnable, Agent {

    String Instance;
    protected String Famille;
    /**
     * working is 1 while work runs; cle1 is the claimed post_work key, 0 when no job is held.
     */
    int working = 0, cle1, flag;
    protected int cle2, timeout;
    protected String operation;
    String classe;
    AsyncWorker wclass;
    protected ServSession session;
    /**
     * Holds the claim time in milliseconds, then setStatut turns it into the elapsed time.
     */
    long cputime = 0;

    /**
     * Volatile because Stop may run on another thread while the loop thread reads it in getRow.
     */
    volatile boolean toStop = false;

    private final int SLEEP_SCHEDULE = 1000;

    /**
     * Doubles backslashes, then single quotes, so a value fits inside a single-quoted SQL literal:
     * O'B\ becomes O''B\\. Null stays null.
     */
    private static String sqlQuote(String s) {
        if (s == null) {
            return null;
        }
        return s.replace("\\", "\\\\").replace("'", "''");
    }

    private void startAgent() throws Exception {
        String sql[] = {
            "update work_agents set statut=1,starttime=now(),curcle=0,"
            + "stop = 0,countErr=0,WorkTime=0,WCount=0,machine='"
            + InetAddress.getLocalHost()
            + "',instance_agent = @id := instance_agent,timeout = @tm := timeout "
            + " where statut = 0 and famille = '" + sqlQuote(Famille) + "' order by instance_agent limit 1",
            "select @tm,@id"
        };
        Set rs;
        Instance = null;
        rs = session.execute(sql);
        // The first result row must hold "1" and a second row must follow with @tm and @id;
        // otherwise Instance stays null and the exception below is thrown.
        if (rs.next() && "1".equals(rs.value(0)) && rs.next()) {
            this.timeout = Integer.parseInt(rs.value(0));
            this.Instance = rs.value(1);
            // A slot whose name does not begin with the family name is rejected.
            if (!this.Instance.startsWith(this.Famille)) {
                this.Instance = null;
            }
            if (timeout == 0) {
                timeout = 600;
            }
        }
        if (this.Instance == null) {
            throw new Exception("Pas D'instance libre");
        }
    }

    private synchronized void stopAgent() {
        this.session.execute("update work_agents set statut = 0 where instance_agent = '" + sqlQuote(Instance) + "'");
    }

    /**
     * Returns 1 on a local stop request, -1 when the slot row has a nonzero stop column, otherwise
     * 0 after trying to claim the oldest due job, ordered by priorite then cle. With no job cle1
     * stays 0 and the slot is marked statut 3; with one it is marked statut 2, Wcount rises and
     * timing starts.
     */
    private int getRow() {
        if (toStop) {
            return 1;
        }
        Set rs = this.session.execute("select stop from work_agents where instance_agent ='" + sqlQuote(Instance) + "' and stop != 0 ");
        if (rs.next()) {
            return -1;
        }
        String sql[] = {
            "update post_work set statut = 1, instance_agent ='" + sqlQuote(Instance) + "',in_agent = now(), cle = @id := cle "
            + " where famille ='" + sqlQuote(Famille) + "' and statut = 0 and priorite < now()"
            + " order by priorite , cle limit 1",
            "select @id"
        };
        this.cle1 = 0;
        this.cle2 = 0;
        rs = this.session.execute(sql);
        if (rs.next() && "1".equals(rs.value(0)) && rs.next() && rs.value(0).length() > 0) {
            this.cle1 = Integer.parseInt(rs.value(0));
        }
        if (this.cle1 > 0) {
            // Uses @id, set in this same session by the claiming update.
            rs = this.session.execute("select clef_client,operation,classe,flag from post_work where cle = @id ");
            if (rs.next()) {
                this.cle2 = Integer.parseInt(rs.value(0));
                this.operation = rs.value("operation");
                this.classe = rs.value("classe");
                // An empty class name becomes null, so no worker is loaded for it.
                if (this.classe.length() == 0) {
                    this.classe = null;
                }
                this.flag = Integer.parseInt(rs.value("flag"));
            } else {
                this.cle1 = 0;
            }
        }
        this.cputime = 0;
        if (this.cle1 == 0) {
            this.session.execute("update work_agents set statut = 3,lastcheck = now() "
                    + "   where instance_agent = '" + sqlQuote(Instance) + "'");
        } else {
            this.session.execute("update work_agents set lastcheck = now(),statut = 2, Wcount = Wcount+1,"
                    + "curcle = " + this.cle1 + "  where instance_agent = '" + sqlQuote(Instance) + "'");
            this.cputime = System.currentTimeMillis();
        }
        return 0;
    }

    /**
     * Blocks on the family's semaphore for up to timeout, then always sleeps one more second.
     */
    protected void waitJob() {
        this.session.execute("do semWait('" + sqlQuote(this.Famille) + "'," + timeout + ")");
        try {
            currentThread().sleep(SLEEP_SCHEDULE);
        } catch (Exception e) {
        }
    }

    /**
     * Code 0 marks the job statut 4, any other code statut 5 with erreur set; the elapsed
     * milliseconds go into worktime and CountErr rises on failure. Nothing happens when no job is
     * held.
     */
    private void setStatut(int code) {
        if (this.cle1 != 0) {
            this.session.execute("update post_work set statut = " + (code == 0 ? 4 : 5) + ",erreur = "
                    + code + ",out_agent = now() where cle = " + this.cle1);
            this.cputime = System.currentTimeMillis() - this.cputime;
            this.session.execute("update work_agents set CountErr = CountErr +" + (code == 0 ? 0 : 1)
                    + ",worktime = worktime+" + this.cputime + "  where instance_agent ='" + sqlQuote(Instance) + "'");
        }
    }

    protected void finalize() throws Throwable {
        this.Stop();
    }

    /**
     * working makes a concurrent Stop only flag the loop; once cleared, Stop releases the slot. If
     * Stop throws, the slot is still released through stopAgent.
     */
    public void run() {
        this.working = 1;
        this.work();
        this.working = 0;
        try {
            this.Stop();
        } catch (Exception e) {
            e.printStackTrace();
            this.stopAgent();
        }
    }

    /**
     * With no job on the first try, waits once and tries again; that second try may still return 0
     * with cle1 at 0, so the loop also runs idle passes.
     */
    private int getJob() {
        if (getRow() != 0) {
            return -1; // doit s'arreter
        }
        if (this.cle1 != 0) {
            return 0;
        }
        waitJob();
        return this.getRow();
    }

    /**
     * A null classe keeps the loaded worker, which is how idle passes reach keepAlive. A different
     * class name stops the old worker before loading the new one; a load failure clears both
     * fields so work records -1.
     */
    private void setClassInstance() {
        if (this.classe == null) {
            return;
        }
        if (wclass != null && !classe.equals(wclass.getClass().getName())) {
            wclass.stop();
            wclass = null;
        }
        if (wclass != null) {
            return; // la bonne classe est deja chargee
        }
        try { // creation de la bonne classe

            wclass = (AsyncWorker) Class.forName(classe).newInstance();
            wclass.start(session);
        } catch (Exception e) {
            System.err.println(e.toString());
            this.classe = null;
            wclass = null;
        }
    }

    /**
     * Without a job the worker is only pinged through keepAlive; otherwise it receives both keys
     * and the operation text.
     */
    private int doJob() {
        if (wclass == null) {
            return 0;
        }
        if (this.cle1 == 0) {
            return wclass.keepAlive();
        }
        return wclass.work(this.cle1, this.cle2, this.operation);
    }

    // delai en secondes : nombre suivi d'une unite (d/j, w, h, m)
    private int getTime(String s) {
        // Leading digits accumulate, spaces are skipped, and the first other character is the
        // unit, lowercased by or-ing 0x20. "2 h" gives 7200; "90" ends on '0', matches no unit and
        // stays 90 seconds.
        if (s.length() == 0) {
            return 0;
        }
        int i, a;
        char c = 0;
        a = 0;
        for (i = 0; i < s.length(); i++) {
            c = s.charAt(i);
            if (c >= '0' && c <= '9') {
                a = a * 10 + (c - '0');
                continue;
            }
            if (c == ' ') {
                continue;
            }
            break;
        }
        switch (c | 0x20) {
            case 'd':
            case 'j':
                a *= 86400;
                break;
            case 'w':
                a *= 604800;
                break;
            case 'h':
                a *= 3600;
                break;
            case 'm':
                a *= 60;
                break;
        }
        return a;
    }

    /**
     * The operation text is the delay; 0 means no requeue, and shorter delays are raised to 60
     * seconds. A nonzero f puts this same row back at statut 0 with a later priorite; 0 inserts a
     * copy with the same family, operation, class, client key and flag. Returns 0 when exactly one
     * row changed, else -1.
     */
    private int doBatch(int f) { // on remet dans post_work
        int i = getTime(this.operation);
        if (i == 0) {
            return 0; // aucune action
        }
        if (i < 60) {
            i = 60;
        }
        String smore = "now() + interval " + i + " second";
        if (f != 0) {
            this.session.execute("update post_work set statut = 0 "
                    + ", priorite = " + smore + "  where cle=" + this.cle1);
        } else {
            this.session.execute("insert into post_work(famille,operation,classe,clef_client,flag,priorite)values('"
                    + sqlQuote(this.Famille) + "','" + sqlQuote(this.operation) + "','" + sqlQuote(this.classe) + "'," + this.cle2 + "," + this.flag + "," + smore + ")");
        }
        return this.session.UpdateCount == 1 ? +0 : -1;
    }

    private int doFlag(boolean apres) {
        if (!apres) {
            return 0; // pas apres le job

        }
        if (wclass == null || this.cle1 == 0) {
            return 0; // aucune action possible
        }
        // flag 3 reuses the row through doBatch(1); flag 2 inserts a new row through doBatch(0).
        if ((this.flag & 3) != 0) {
            return this.doBatch(this.flag & 1);
        }
        return 0; // aucune action

    }

    private int MapResult(int rep)
    {
         return rep;
    }
    /**
     * An idle pass before any job has no class, gets -1, but setStatut skips it because cle1 is 0.
     * Returns the non-zero getJob code that ended the loop.
     */
    private int work() {
        int r;
        int j;
        while ((j = getJob()) == 0) {
            setClassInstance();
            if (wclass == null) {
                r = -1; // si classe erronee

            } else {
                r = this.doJob();
                
            }
            setStatut(this.MapResult(r));
            doFlag(true);
        }
        return j;
    }

    /**
     * param holds whitespace-separated user, password, family and an optional mode. The default
     * mode runs the loop here and blocks until the agent stops.
     */
    public void Start(byte[] pool, byte[] param) throws Exception {
        int kw = 0;
        // lecture des paramètres
        StringTokenizer stk = new StringTokenizer(new String(param));
        String stUser = stk.nextToken();
        String stPass = stk.nextToken();

        session = new ServSession();
        session.connect(new String(pool), stUser, stPass);
        if (!stk.hasMoreTokens()) {
            throw new Exception("Parametres Incorrects");
        }
        this.Famille = stk.nextToken();
        startAgent();

        if (stk.hasMoreTokens()) {
            String s = stk.nextToken();
            if (s.equals("alone")) {
                kw = 1;
            } else if (s.equals("nostart")) {
                kw = 2;
            }

        }
        if (kw == 0) {
            run();
        } else if (kw == 1) {
            start();
        }
    }

    public synchronized void Stop() throws Exception {
        if (working != 0) {
            this.toStop = true;
            return;
        }

        if (wclass != null) {
            wclass.stop();
        }
        wclass = null;
        this.stopAgent();
        System.err.println("Instance " + Instance + " -> arretee");
    }

    public void Execute(Transport req) {
    }

    public void ExecuteNoCommit(Transport req, TransInfo ti) {
    }

    public void CommitTrans(TransInfo ti) {
    }

    public void RollTrans(TransInfo ti) {
    }

    public AsyncServ() {
    }

    /**
     * Reads AsyncServ.conf beside the class: Classe is the pool, Param the parameters, Instance
     * the total agent count. Instance=3 starts one agent, then two more; unless Param says
     * "alone", each waits for the previous loop to end.
     */
    public AsyncServ(String argv[]) throws Exception {
        int ninst;
        Properties properties = new Properties();
        properties.load(this.getClass().getResource("AsyncServ.conf").openStream());
        byte[] pool = properties.getProperty("Classe").getBytes();
        byte[] param = properties.getProperty("Param").getBytes();
        String z = properties.getProperty("Instance");

        AsyncServ s = new AsyncServ();
        s.Start(pool, param);
        if (z != null) {
            ninst = Integer.parseInt(z.trim());
            System.out.println("ninst..." + ninst);
            while (--ninst > 0) {

                s = new AsyncServ();
                s.Start(pool, param);
            }
        }

    }

    /**
     * Any startup exception is printed and main returns.
     */
    public static void main(String argv[]) {
        try {
            AsyncServ asyncServ = new AsyncServ(argv);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
