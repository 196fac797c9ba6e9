/*
 * Checks two UDP helpers on local ports. MessageQueue must deliver messages by id, including
 * accented text and a 116-character message. Dgram's client must get an acknowledgement from its
 * server.
 */
package com.elneza.net;

import static org.junit.Assert.*;

import org.junit.Test;

public class UdpTest {
	@Test
	public void messageQueueDelivers() throws Exception {
		Thread t = new Thread(new MessageQueue(17779, 20));
		t.setDaemon(true);
		t.start();
		new MessageQueue("127.0.0.1", 17779, "123", "café crème");
		// The accented text must come back unchanged under its id.
		assertEquals("café crème", MessageQueue.getMessage("123", 5000));
		String plein = "x".repeat(116);
		new MessageQueue("127.0.0.1", 17779, "124", plein);
		assertEquals(plein, MessageQueue.getMessage("124", 5000));
	}

	@Test
	public void dgramIsAcknowledged() throws Exception {
		Thread t = new Thread(() -> {
			try { new Dgram(25400, true, null).serv(); } catch (Exception e) { }
		});
		t.setDaemon(true);
		t.start();
		// The pause gives the server thread time to bind before the client sends; 0 from client is
		// the expected result.
		Thread.sleep(300);
		assertEquals(0, new Dgram(25400, true, null).client("bonjour"));
	}
}
