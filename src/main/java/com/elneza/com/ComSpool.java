/*
 * Pools ComRpc connections to one server in a circular linked list guarded by a semaphore, plus
 * one admin channel kept outside the ring. Query claims a free channel with getCanal, sends
 * through it, then frees it or marks it for removal. A daemon watchdog wakes every timeout ms,
 * removes one marked channel, and grows or shrinks the ring according to the refusal counters
 * gathered since its last run.
 */
package com.elneza.com;

import com.elneza.ItsDefs;
import com.elneza.Transport;
import com.elneza.lang.Lock;
import com.elneza.lang.SimplSem;

import java.io.IOException;

public class ComSpool implements ItsRemote, Runnable  {
    private class Canal {
        ComRpc com;
        /**
         * As set here: 0 free, 1 claimed or still being opened, 2 closed, 3 admin channel, 4 to be
         * dropped by the watchdog.
         */
        byte statut ;
        Canal next;
    }
    int port = 6543;
    String Serveur ;
    Canal cur ;
    Canal adm ;
    Lock sem ;

    transient Thread _watchdog;
    /**
     * refus counts queries refused for lack of a free channel. paslibre counts replies carrying
     * crErr 9002. The watchdog resets both each cycle.
     */
    int timeout = 30000 ; int count = 0 ; int refus = 0;
    int paslibre =0;
    int maxThread = 0;

    public ComSpool(String srv) throws Exception {
        sem = new SimplSem();

        int x = srv.indexOf("//");
        if (x != -1) 
            srv = srv.substring(x+2);

        x = srv.indexOf(':');

        if ( x != -1 ) {
            port = Integer.parseInt(srv.substring(x+1));
            Serveur = srv.substring(0,x);
        } else {
            Serveur = srv;
        }

        // The admin channel passes the same control exchange but is never linked into the ring, so
        // Query does not use it.
        adm = connect();
        if (adm == null)
            throw new IOException("Connexion impossible");

        adm.statut = 3;

        // The loop runs once, so the ring starts with a single channel.
        for (int i=0;i<1;i++) {
            Canal nw = connect();
            if (nw == null)
                throw new IOException("Connexion impossible");
            addCanal(nw);
        }

        _watchdog = new Thread(this, "ComSpool Watch("+this.hashCode()+")");
        _watchdog.setPriority(Thread.MIN_PRIORITY);
        _watchdog.setDaemon(true);
        _watchdog.start();
    }

    /**
     * With no free channel the request comes back at once with crErr 9002 and statut 3. A reply
     * whose statut is not 3, or an exception, marks the channel 4 for the watchdog. Statut 3 frees
     * it.
     */
    public Transport Query(Transport trans) {
        Canal curCom = null;
        try {
            if ((curCom = getCanal()) == null) 
                { trans.crErr = 9002; trans.statut = 3; refus++; return trans; }
            trans = curCom.com.Query(trans);
            if (trans.statut != 3)
                curCom.statut = 4;
            else
                curCom.statut = 0;
            if (trans.crErr == 9002) paslibre++;
        } catch(Exception e) {
            if (curCom != null) curCom.statut = 4;
            trans.crErr = 9010;
        }
        return trans;
    }

    /**
     * Advances cur around the ring at most one lap and claims the first channel with statut 0 by
     * setting it to 1. For example, with A(1)->B(0) and cur A, it returns B and leaves cur on B.
     * If every channel is busy it returns null. It needs a non-empty ring.
     */
    private Canal getCanal() {
        sem.Wait();
        Canal cur1 = cur;
        do {
            cur = cur.next;
        } while (cur.statut != 0 && cur != cur1);
        Canal Ret = null;
        if (cur.statut == 0) {
            Ret = cur; cur.statut = 1;
        }
        sem.Free();
        return Ret;
    }


    /**
     * Inserts the channel just after cur, and a first channel is linked to itself.
     */
    private void addCanal(Canal canal) {
        canal.statut = 0;

        sem.Wait();
        if (cur != null) {
            canal.next  = cur.next;
            cur.next    = canal;
        } else {
            canal.next = canal;
            cur = canal;
        }
        count++;
        sem.Free();
    }

    /**
     * A new channel must answer the STATUT control with 0. Otherwise it is closed, and null is
     * also returned on any exception.
     */
    private Canal connect() {
        try {
            Canal nw = new Canal();
            nw.com = new ComRpc(Serveur,port);
            nw.statut = 1;
            if (control(nw) != 0) { nw.com.close(); nw = null; }
            return nw;
        } catch (Exception e) { return null; }
    }

    /**
     * Closes the connection, then unlinks it under the semaphore. It walks from cur to find the
     * channel and its predecessor. When the channel is cur itself, the predecessor is found by
     * going round the ring, and cur moves to that predecessor.
     */
    private void dropCanal(Canal canal) {
        canal.com.close();
        sem.Wait();
        Canal x = cur;
        Canal _p = null;

        while (x != canal) 
        { _p = x; if (x.next == cur) break; x = x.next; }

        if (x == canal) {
            if (_p == null) {
                _p = x;
                while (_p.next != x)  _p = _p.next; 
            }
            _p.next = x.next;
            count--; cur=_p; canal = null;
        }
        sem.Free();
    }

    public boolean check() {
        Canal tst = cur;
        if (cur != null)
            return tst.com.check();
        else return false;
    }

    /**
     * Marks and closes every ring channel once, stopping after one lap.
     */
    public void close() {
        try {
            _watchdog.interrupt();
        } catch (Exception tt) { }

        try {
            Canal tst = cur;
            while (tst != null)  {
                tst.statut = 2;
                tst.com.close();
                tst = tst.next;
                // the channel list is circular
                if (tst == cur) break;
            }
        } catch (Exception tt) { }
    }

    /**
     * A successful STATUT reply carries the server's thread limit as an Integer in trans.out,
     * which is stored in maxThread.
     */
    private int control(Canal canal) {
        Transport trans ;
        trans = new Transport();

        trans.Service = 0;
        trans.jeton = System.currentTimeMillis();
        trans.Cmd = ItsDefs.STATUT ;
        trans.Protocol = 34;
        trans.crErr = 0 ;
        int Ret = 0 ;
        try {
            trans = canal.com.Query(trans);
        } catch (Exception e) { Ret = 9010; }
        if (trans.crErr == 0 ){ Ret = trans.crErr ; maxThread = ((Integer) trans.out).intValue(); }
        trans = null;
        return Ret ;
    }

    /**
     * An interrupt during sleep ends the thread, which is how close stops it. Each cycle drops at
     * most one channel marked 4.
     */
    public void run() {
        Canal tst ;
        while (true) {
            try { Thread.sleep(timeout); } catch (InterruptedException ie ) { return; };
            tst = null;
            tst = cur;
            try {

                do {
                    if (tst.statut == 4) { dropCanal(tst); break; }
                    tst = tst.next;
                } while ( tst != cur );

                // Example: refus 2 with paslibre 0 adds one channel, while refus 0 with paslibre 3
                // (3 > 0) drops one free channel. Exceptions, including getCanal returning null,
                // are swallowed before the counters reset.
                if (refus > 0 && paslibre == 0) {
                    Canal nw = connect();
                    if (nw != null) addCanal(nw);
                } else if (paslibre > ( refus+refus)) {
                    dropCanal(getCanal());
                }

            } catch(Exception e) {};
            refus = 0 ; paslibre = 0;
            tst = null;
        }

    }
}
