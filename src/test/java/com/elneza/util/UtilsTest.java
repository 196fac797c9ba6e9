/*
 * Round-trip and expectation tests for the util and io helpers: Base64 as functions and as
 * streams, text conversions, AES and stream encryption, tag scanning of a directory, property
 * lookup inside a zip, result caching, the growing buffer and the substitution filter. Inputs are
 * built in memory or in temporary files.
 */
package com.elneza.util;

import static org.junit.Assert.*;

import com.elneza.Client.Impl.ClientSpooled;
import com.elneza.io.BaliseInputFilter;
import com.elneza.io.GrowBuffer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Hashtable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.junit.Test;

public class UtilsTest {
	@Test
	public void base64RoundTrips() throws Exception {
		// Lengths 3 to 6 cover every remainder of a three-byte group, so both padded and unpadded
		// endings are exercised.
		for (String s : new String[] { "abc", "abcd", "abcde", "abcdef" }) {
			assertEquals(s, new String(Base64.decode(Base64.encode(s.getBytes()))));
			ByteArrayOutputStream e = new ByteArrayOutputStream();
			Encode64 enc = new Encode64(e);
			enc.write(s.getBytes());
			enc.close();
			// Output is compared only after close(), so any trailing partial group must have been
			// written by then.
			assertEquals(Base64.encode(s.getBytes()), e.toString());
			ByteArrayOutputStream d = new ByteArrayOutputStream();
			Decode64 dec = new Decode64(d);
			dec.write(e.toByteArray());
			dec.close();
			assertEquals(s, d.toString());
		}
	}

	@Test
	public void textTools() {
		assertEquals("été & <", new Html2Iso().decode("&eacute;t&eacute; &amp; &lt;"));
		// A lone & and the unknown c&d are left as they are, and only &amp; is decoded.
		assertEquals("a & b & c&d", new Html2Iso().decode("a & b &amp; c&d"));
		assertEquals("ELEVE CA", Substitue.toUpperFr("élève çà"));
		assertEquals("eleve", Substitue.toAscii7("élève"));
		assertEquals("a&#60;b&#32;é", Substitue.htmlEncode("a<b é"));
		assertEquals("a''b", Substitue.dblCote("a'b"));
	}

	@Test
	public void cryptRoundTrips() throws Exception {
		Crypt c = new Crypt();
		assertEquals("secret", c.aesDecode("clef", c.aesEncode("clef", "secret".getBytes())));
		// The raw and the hex-encoded ciphertext both decode with the same aesDecode call.
		assertEquals("secret", c.aesDecode("clef", c.aesEncodeHex("clef", "secret".getBytes())));
		EncryptStream es = new EncryptStream(16);
		es.write("données".getBytes());
		assertFalse(es.toString().contains("donn"));
		byte[] back = new byte[64];
		// A single read is expected to return the whole decrypted text.
		int n = new DecryptStream(es.toByteArray()).read(back);
		assertEquals("données", new String(back, 0, n));
	}

	@Test
	public void tagGetFindsTheTags() throws Exception {
		File dir = Files.createTempDirectory("tags").toFile();
		Files.write(new File(dir, "a.txt").toPath(), "debut <RECHERCHE Projet=\"P1\" Date=\"2020\" Objet=\"o\" Input=\"i\" Output=\"x\"/> fin".getBytes());
		TagGet t = new TagGet(dir.getPath());
		assertEquals(1, t.count());
		String d = new String(t.getXdr().data);
		// Fields come back separated by byte 1 in the order Projet, Date, file path, Objet, Input,
		// Output, and the record ends with byte 2.
		assertTrue(d, d.startsWith("P1\0012020\001" + new File(dir, "a.txt") + "\001o\001i\001x\001"));
		assertTrue(d.endsWith("\002"));
		// une balise a cheval sur deux lectures
		Files.write(new File(dir, "b.txt").toPath(), (" ".repeat(8190) + "<RECHERCHE Projet=\"P2\"/>").getBytes());
		// A new TagGet scans the folder again, so the count now covers both files.
		assertEquals(2, new TagGet(dir.getPath()).count());
	}

	@Test
	public void getParmReadsAZip() throws Exception {
		File z = File.createTempFile("conf", ".jar");
		ZipOutputStream zo = new ZipOutputStream(new FileOutputStream(z));
		zo.putNextEntry(new ZipEntry("a.properties"));
		zo.write("k=v\n".getBytes());
		zo.close();
		// The archive is found from its path without the .jar suffix.
		assertEquals("v", new GetParm(z.getPath().replace(".jar", "")).getProperty("k", "a.properties"));
		// An absent archive gives null rather than an exception.
		assertNull(new GetParm(z.getPath() + "-absent").getProperty("k", "a.properties"));
	}

	@Test
	public void cacheKeepsTheFirstResult() throws Exception {
		ClientSpooled c = new ClientSpooled();
		// Clears any entry left under the key so that the first execute fills the cache.
		cache.remove(c, "essai");
		cache.execute(c, "select 'a'", "essai");
		// The same key with other SQL still returns the cached rows holding a.
		com.elneza.lang.ResultSet.Set s = cache.execute(c, "select 'b'", "essai");
		assertTrue(s.next());
		assertEquals("a", s.value(0));
		assertTrue(cache.remove(c, "essai"));
	}

	@Test
	public void buffersAndFilters() throws Exception {
		GrowBuffer g = new GrowBuffer(1000);
		byte[] data = new byte[2500];
		for (int i = 0; i < data.length; i++) data[i] = (byte) i;
		// Writes of 1500 and then 1000 bytes cross the 1000-byte chunk boundary twice, and the
		// copy must keep byte order.
		g.write(data, 0, 1500);
		g.write(data, 1500, 1000);
		assertEquals(2500, g.size());
		assertArrayEquals(data, g.toByteArray());
		GrowBuffer plein = new GrowBuffer(1000);
		plein.write(data, 0, 2000);
		// 2000 bytes in 1000-byte chunks exactly fill two, and chunkSize reports 2.
		assertEquals(2, plein.chunkSize());
		Hashtable h = new Hashtable();
		h.put("nom", "Lea");
		byte[] b = new byte[100];
		BaliseInputFilter f = new BaliseInputFilter(new ByteArrayInputStream("Bonjour <%=nom%> !".getBytes()), h);
		int n = f.read(b);
		assertEquals("Bonjour Lea !", new String(b, 0, n));
		// After the substituted text, the filter reports end of stream.
		assertEquals(-1, f.read(b));
		h.put("nom", "é");
		// The value is expected in UTF-8, whose first byte for é is 0xc3, returned unsigned by
		// read().
		assertEquals(0xc3, new BaliseInputFilter(new ByteArrayInputStream("<%=nom%>".getBytes()), h).read());
	}
}
