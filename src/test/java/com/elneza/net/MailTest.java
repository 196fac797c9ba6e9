/*
 * Runs an in-memory GreenMail SMTP server for the class and checks what Mail and Alerter send
 * through it: a message with a binary attachment, and an alert that Alerter then parses back from
 * its raw form.
 */
package com.elneza.net;

import static org.junit.Assert.*;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Random;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.elneza.util.Alerter;

public class MailTest {
	static GreenMail smtp;

	@BeforeClass
	public static void start() {
		// Listens on the standard SMTP port on loopback, where both clients under test are
		// pointed.
		smtp = new GreenMail(new ServerSetup(25, "127.0.0.1", "smtp"));
		smtp.start();
	}

	@AfterClass
	public static void stop() {
		smtp.stop();
	}

	@Test
	public void mailWithAnAttachment() throws Exception {
		byte[] data = new byte[1000];
		// A fixed seed keeps the attachment bytes the same on every run.
		new Random(7).nextBytes(data);
		File f = File.createTempFile("piece", ".pdf");
		Files.write(f.toPath(), data);
		Mail m = new Mail("127.0.0.1");
		m.from = "alice@example.org";
		m.to = "bob@example.org";
		m.subject = "essai";
		m.body = "le corps";
		m.file = f.getPath();
		// send must return 0, and the message is then the first one the server received.
		assertEquals(0, m.send(File.createTempFile("smtp", ".txt").getPath()));
		MimeMessage r = smtp.getReceivedMessages()[0];
		assertEquals("bob@example.org", r.getHeader("To")[0]);
		MimeMultipart mp = (MimeMultipart) r.getContent();
		// Part 0 is the body text and part 1 the attachment, which must match the file byte for
		// byte once decoded.
		assertTrue(((String) mp.getBodyPart(0).getContent()).startsWith("le corps"));
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		mp.getBodyPart(1).getInputStream().transferTo(b);
		assertArrayEquals(data, b.toByteArray());
	}

	@Test
	public void alertSentThenReceived() throws Exception {
		// Clears messages left by the other test so that index 0 is this alert.
		smtp.reset();
		Alerter al = new Alerter("essai_2", "127.0.0.1");
		assertTrue(al.sendByMail("alerte@example.org", "alerte@example.org", "test1", "appli", "composant", "1234", "un message", "sans action"));
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		smtp.getReceivedMessages()[0].writeTo(raw);
		// receiveMail parses the raw message back into named fields, including the application,
		// the message text and an ips value longer than six characters.
		HashMap<String, String> hm = al.receiveMail(new ByteArrayInputStream(raw.toByteArray()));
		assertEquals("appli", hm.get("application"));
		assertEquals("un message", hm.get("message"));
		assertTrue(hm.get("ips").length() > 6);
	}
}
