/*
 * Accepts TCP connections on one port, filters each by its source address, and runs a daemon
 * ConnexionWorker thread per connection. The workers are tracked in a Vector whose dead entries
 * are nulled and reused. listen blocks forever once start is called.
 */
package com.elneza.com;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Vector;

public class Serv {

    private ServerSocket sv;
    private Vector Thr ; 
    private ServCom Service ;
    /**
     * With every bit set, (b & -1) == b holds for any byte, so fireWall accepts all addresses.
     */
    private byte[] mask = { -1, -1, -1 , - 1 };
    int count = 0;

    public Serv(ServCom s,int port, byte[] mask) throws Exception {
        Service = s;
        Thr = new Vector();
        mkListener(port);
    }

    public void start() throws Exception {
        listen();
    }

    public void Stop() throws Exception {
        stopService();
    }

    /**
     * Returns the number of live workers, nulling each dead slot and decrementing count for it.
     */
    public int check() {
        int Ret = 0 ;
        for ( int i=0;i<Thr.size();i++) {
            Thread t =(Thread) Thr.elementAt(i);
            if ( t != null) {
                if (t.isAlive()) { Ret++; continue; } 
                t = null;
                Thr.setElementAt(t,i);
                count--;
            }
        }
        return Ret;
    }

    /**
     * Dead workers are pruned first. A worker that has already finished is neither counted nor
     * stored, and a live one takes the first null slot or is appended.
     */
    private void addElement(ConnexionWorker c) {
        try {
            check();
            if (c.isAlive()) {
                count++;
                System.err.println("Nouvelle connexion :"+c.getName() + " count "+count);
                for (int x=0;x<Thr.size();x++)
                    if (Thr.elementAt(x) == null) {
                        Thr.setElementAt(c,x);
                        return;
                    }
                Thr.addElement(c);
            }
        } catch (Exception e) { e.printStackTrace(); }
    }

    private void mkListener(int port) throws Exception {
        sv = new ServerSocket(port);
    }

    /**
     * The worker is started before it is registered, so it may already be dead when addElement
     * checks it.
     */
    private synchronized void dispatch(Socket s)throws Exception {
        ConnexionWorker c = new ConnexionWorker(Service,s);
        c.setDaemon(true);
        c.start();
        addElement(c);
    }

    /**
     * Each of the first four address bytes passes when it has no bit outside its mask byte. For
     * example, with mask 15, byte 10 passes (10 & 15 = 10) and byte 20 fails (20 & 15 = 4).
     */
    private boolean fireWall(Socket s)  {

        byte tb[] = s.getInetAddress().getAddress();
        boolean Ret = ((tb[0] & mask[0]) == tb[0]);
        Ret = Ret && ((tb[1] & mask[1]) == tb[1]);
        Ret = Ret && ((tb[2] & mask[2]) == tb[2]);
        Ret = Ret && ((tb[3] & mask[3]) == tb[3]);

        if (!Ret)
            System.err.println("Connection de "+s.toString()+" rejetée");
        else
            System.err.println("Connection de "+s.toString()+" acceptée");

        return Ret;

    }

    /**
     * Never returns. Errors from accept or from worker creation are printed and listening
     * continues.
     */
    private void listen() {
        System.err.println("Listen...");
        while ( true ) {
            try {
                Socket s = sv.accept();
                if (!fireWall(s)) {
                    s.close();
                    s = null; continue;
                }
                dispatch(s);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void stopService() {
    }

    /**
     * Closes the listening socket, closes every recorded worker, then empties the Vector.
     */
    protected  void clean() throws Throwable {
        System.err.println("Fin Serveur...");
        try { if (sv !=null) sv.close(); sv=null;} catch(Exception e) { }

        Enumeration e = Thr.elements();
        while (e.hasMoreElements()) {
            ConnexionWorker con = (ConnexionWorker) e.nextElement();
            if (con != null)
                try { con.clean(); } catch(Exception ee) {}

        }
        Thr.setSize(0);
    }

    protected void finalize() throws Throwable {
        clean();
    }
}
