/*
 * Client end of one socket connection that exchanges serialized Transport objects, one reply read
 * per request written. The object streams are created lazily in Query. The output stream is built
 * and flushed before the input stream because the peer's ObjectInputStream constructor waits for
 * this side's stream header. Building the input first would leave both ends blocked.
 */
package com.elneza.com;

import com.elneza.Transport;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;

public class ComRpc implements ItsRemote {
    Socket socket ;
    ObjectInputStream in ;
    ObjectOutputStream out;

    public ComRpc(String srv,int port) throws Exception {
        connect(srv,port) ;
    }

    /**
     * Each close is caught separately, so one failure does not stop the remaining ones.
     */
    public void close() {
        try { in.close(); } catch (Exception ee) { }
        try { out.close();} catch (Exception ee) { }
        try { socket.close();} catch (Exception ee) {}
        in = null ; out = null; socket = null;
    }

    public Transport Query(Transport trans) throws Exception {
        if (out == null )
            out = new ObjectOutputStream(socket.getOutputStream());
        out.writeObject(trans);
        out.flush();
        if (in == null )
            in = new ObjectInputStream(socket.getInputStream());
        return (Transport) in.readObject();
    }

    private void connect(String srv,int port) throws Exception {
        socket = new Socket(srv,port);
    }

    /**
     * getTcpNoDelay throws once the socket is closed, and after close() socket is null, so both
     * cases report false.
     */
    public boolean check(){
        try {
            socket.getTcpNoDelay();
        } catch (Exception e) { 
            return false;
        }
        return true;
    }
}
