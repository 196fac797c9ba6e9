/*
 * Checks the Xdr format's converters. It writes an Xdr and reads it back over a stream that yields
 * one byte per read, and encodes and decodes the data under each flag. It also builds an Xdr from
 * a hashtable or from written lines, renders XML, and runs a query through BigSet into Xdr, CSV
 * and tab output. first() reads the first two values of the first row for comparison.
 */
package com.elneza.lang;

import static com.elneza.lang.ResultSet.ResultSetsTest.xdr;
import static org.junit.Assert.*;

import com.elneza.lang.ResultSet.FiletoRs;
import com.elneza.lang.ResultSet.ItsResult;
import com.elneza.lang.Xml.Rs2Xml;
import com.elneza.lang.parser.ParsersTest;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.channels.Channels;
import java.nio.file.Files;
import java.util.Hashtable;
import org.junit.Test;

public class XdrTest {
	static String first(Xdr x) {
		ItsResult r = new ItsResult(x);
		r.next();
		return r.value(0) + "," + r.value(1);
	}

	@Test
	public void serializeWriteThenRead() {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		assertTrue(XdrSerialize.writeXdr(b, xdr("A,B", "11", "élan,x;y,z;")));
		// parMorceaux returns a single byte per read, so readXdr has to loop over short reads.
		Xdr x = XdrSerialize.readXdr(ParsersTest.parMorceaux(b.toByteArray()));
		assertEquals(2, x.Rows);
		assertEquals("élan,x", first(x));
	}

	@Test
	public void encodeThenDecode() throws Exception {
		for (int flag : new int[] { 0x40, 0x80, 0xC0 }) {
			Xdr x = xdr("A,B", "11", "élan,x;y,z;");
			byte[] plain = x.data;
			XdrEncoder.encode(x, flag);
			// The flag lands in the top two bits of Indicateur[1], and the encoded bytes no longer
			// show the plain row boundary.
			assertEquals(flag, x.Indicateur[1] & 0xC0);
			assertFalse(new String(x.data, "ISO-8859-1").contains("x\ny"));
			ItsResult r = new ItsResult(x);
			// Reading through ItsResult decodes into r.rs, restoring the original bytes and
			// clearing Indicateur[1].
			assertArrayEquals(plain, r.rs.data);
			assertEquals(0, r.rs.Indicateur[1]);
			assertEquals("élan,x", first(r.rs));
		}
		// decode on data that was never encoded still gives readable rows.
		assertEquals("élan,x", first(new XdrDecoder().decode(xdr("A,B", "11", "élan,x;y,z;"))));
	}

	@Test
	public void otherXdrSources() throws Exception {
		Hashtable h = new Hashtable();
		h.put("nom", "été");
		ItsResult r = new ItsResult(new HashToXdr(h).getXdr());
		r.next();
		assertEquals("été", r.value("NOM"));

		Xdr f = new Xdr();
		FiletoRs w = new FiletoRs();
		w.init(f);
		w.write("a\tb\n".getBytes());
		// writeFully is fed a stream wrapped through a channel. The two lines give two rows, and
		// Indicateur[0] takes its column count, 2, from the first line.
		w.writeFully(Channels.newInputStream(Channels.newChannel(new ByteArrayInputStream("c\n".getBytes()))));
		w.close();
		assertEquals(2, f.Rows);
		assertEquals(2, f.Indicateur[0]);

		ByteArrayOutputStream b = new ByteArrayOutputStream();
		new Rs2Xml("DOC", new ItsResult(xdr("NOM", "1", "é<&;"))).writeTo(b);
		// Each row becomes a ROWn element holding its number, with & and < escaped and the accent
		// kept.
		assertTrue(b.toString("ISO-8859-1").endsWith("<DOC><ROW1>1<NOM>é&lt;&amp;</NOM></ROW1></DOC>"));
	}

	@Test
	public void bigSetThroughTheXdrProgram() throws Exception {
		String q = "select 'élan' as nom, 2 as n";
		File tmp = File.createTempFile("big", ".xdr");
		// Each BigSet gets the temporary file's path. getCsv quotes both header and values, while
		// writeTo with "stdout" writes tab-separated lines to the given stream and returns 0.
		assertEquals("élan,2", first(new BigSet(tmp.getPath()).getXdr(q)));
		File csv = new BigSet(tmp.getPath()).getCsv(q);
		assertEquals("\"NOM\",\"N\"\n\"élan\",\"2\"\n", new String(Files.readAllBytes(csv.toPath()), "UTF-8"));
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		assertEquals(0, new BigSet("stdout").writeTo(b, "tab", q));
		assertEquals("NOM\tN\nélan\t2\n", b.toString("UTF-8"));
		csv.delete();
	}
}
