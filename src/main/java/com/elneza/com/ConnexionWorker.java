/*
 * Server-side thread serving one accepted socket. It repeatedly reads a Transport, hands it to
 * ServCom.Query and writes the reply back. It stops at end of stream or on any error, then closes
 * its streams and socket.
 */
package com.elneza.com;

import com.elneza.Transport;

import java.io.EOFException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;

public class ConnexionWorker extends Thread {
    Socket socket ; ServCom svc ;
    ObjectInputStream in ;
    ObjectOutputStream out;

    /**
     * The input stream is built first because its constructor reads the client's stream header,
     * which ComRpc writes before it reads. The filter accepts com.elneza and its subpackages plus
     * the listed java packages, and "!*" rejects every other class.
     */
    public ConnexionWorker(ServCom _svc , Socket _s) throws Exception {
        svc = _svc; socket = _s;
        in = new ObjectInputStream(_s.getInputStream());
        // seules les classes d'un Transport sont lues
        in.setObjectInputFilter(ObjectInputFilter.Config.createFilter("com.elneza.**;java.lang.*;java.util.*;java.math.*;java.sql.*;!*"));
        out = new ObjectOutputStream(_s.getOutputStream());
        System.err.println(getName()+ "->"+socket.toString());
    }

    private Transport getTransport() throws Exception {
        return (Transport) in.readObject();
    }

    private void sendTransport(Transport trans) throws Exception {
        out.writeObject(trans);
        out.flush();
        // The reply is already serialized at this point, so clearing out only releases the local
        // reference to the result payload.
        trans.out = null;
        trans = null;
    }

    /**
     * Each resource is nulled after closing, so a second call from finalize does nothing.
     */
    public void clean() {
        if (in != null) try { in.close(); in = null; } catch (Exception e) {  }
        if (out != null) try { out.close(); out = null; } catch (Exception e) {  }
        if (socket != null) try { socket.close(); socket = null; } catch (Exception e) { }
        if (svc != null) { svc = null; }
    }
    protected void finalize() throws Throwable {
        clean();
    }

    /**
     * Any exception ends the loop. EOFException, raised when the client closes its end, is logged
     * as a normal end of connection.
     */
    public void run() {
        Transport trans;
        try {
            while (true) {
                trans = getTransport();
                trans = svc.Query(trans);
                sendTransport(trans);
                trans = null;
            }
        } catch (Exception e) {
            if (e instanceof EOFException)
                System.err.println("Fin Connexion pour "+getName());
            else
                System.err.println("Fin Connexion pour "+getName()+"evenement:"+e.getMessage());
        }
        clean();
    }
}
