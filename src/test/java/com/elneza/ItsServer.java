package com.elneza;

import com.elneza.Client.Route;
import com.elneza.com.ServCom;

import java.net.Socket;

/** Serveur ITS des tests : demarre une fois par JVM depuis la racine du projet */
public class ItsServer {
	static boolean[] up = new boolean[65536];

	public static synchronized void start(int port) throws Exception {
		if (up[port]) return;
		Thread t = new Thread(() -> {
			try { new ServCom(new String[] { "" + port }); } catch (Exception e) { e.printStackTrace(); }
		});
		t.setDaemon(true);
		t.start();
		for (int i = 0; i < 100; i++) {
			try { new Socket("localhost", port).close(); break; } catch (Exception e) { Thread.sleep(200); }
		}
		up[port] = true;
	}

	public static Transport query(int service, int cmd, int protocol, Object in, Object out) throws Exception {
		start(6543);
		Transport t = new Transport();
		t.jeton = System.nanoTime();
		t.Service = (byte) service;
		t.Cmd = (byte) cmd;
		t.Protocol = (byte) protocol;
		t.in = in;
		t.out = out;
		return Route.get("its://localhost:6543").Query(t);
	}
}
