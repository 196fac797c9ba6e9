/*
 * Tests the HTML and XML parsing tools, many through their main methods: table extraction, frame
 * and form parsing, page import with rewritten links, the Checker monitor and the capture
 * converter. serve() stands up a local HTTP server for the network cases. java() runs a main in a
 * separate JVM when exit codes, the working directory or stdin matter.
 */
package com.elneza.lang.parser;

import static org.junit.Assert.*;

import com.elneza.Mains;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import org.junit.Test;

public class ParsersTest {
	static final String PAGE = "<html><head><script src=\"js/app.js?v=2\"></script><link rel=\"stylesheet\" href=\"style.css\"></head>"
			+ "<body><% x %><img src=\"img/logo.png\"><form name=\"f1\" action=\"go.jsp\" method=\"post\"><input type=\"text\" name=\"nom\" value=\"Léa\">"
			+ "<input type=\"hidden\" name=\"id\" value=\"7\"></form></body></html><!-- fin -->";

	/**
	 * Binds to loopback on port 0 so the system picks a free port, which callers read back through
	 * getAddress. Paths ending in .html or / get PAGE, encoded as ISO-8859-1 so its accented
	 * letter is a single byte. Any other path gets "contenu de " plus the path, which lets a test
	 * tell which URL was fetched.
	 */
	static HttpServer serve() throws Exception {
		HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		s.createContext("/", x -> {
			String p = x.getRequestURI().getPath();
			byte[] b = (p.endsWith(".html") || p.endsWith("/") ? PAGE : "contenu de " + p).getBytes("ISO-8859-1");
			x.sendResponseHeaders(200, b.length);
			x.getResponseBody().write(b);
			x.close();
		});
		s.start();
		return s;
	}

	@Test
	public void tableParserGivesTabSeparatedRows() throws Exception {
		File f = File.createTempFile("table", ".html");
		Files.write(f.toPath(), "<p>avant</p><table><tr><td>a 1</td><td>b&nbsp;</td></tr><tr><td>c</td><td>d</td></tr></table><table><tr><td>e</table>".getBytes());
		// Each cell is followed by a tab and each row by a newline. &nbsp; is dropped, text
		// outside tables is skipped, and the second table's unclosed cell still yields e.
		assertEquals("a 1\tb\t\nc\td\t\ne\t\n", Mains.run("", () -> TableParser.main(new String[] { f.getPath() })));
	}

	/** un flux qui rend ses octets un par un, comme un socket lent */
	public static java.io.InputStream parMorceaux(byte[] b) {
		// Only the array read is overridden; it passes at most one byte per call, so parsers must
		// cope with short reads.
		return new java.io.FilterInputStream(new java.io.ByteArrayInputStream(b)) {
			public int read(byte[] t, int o, int l) throws java.io.IOException { return super.read(t, o, Math.min(l, 1)); }
		};
	}

	@Test
	public void saxParserOnAStreamInPieces() throws Exception {
		FrameParser f = new FrameParser();
		// The stream holds a comment and an attribute value containing ? and =, and neither may
		// disturb the two frames.
		f.parse(parMorceaux(("<frameset><!-- note --><frame name=\"haut\" src=\"menu.html\" title=\"p?x=\">"
				+ "<frame name=\"bas\" src=\"corps.html\"></frameset>").getBytes()));
		assertEquals(2, f.count());
		assertEquals("corps.html", f.getFrameAttr(1, "src"));
	}

	@Test
	public void formAndFrameParsers() throws Exception {
		HttpServer s = serve();
		try {
			// FormParser fetches the page over HTTP and reports one form, its action and its field
			// names.
			String out = Mains.run("", () -> FormParser.main(new String[] { "http://127.0.0.1:" + s.getAddress().getPort() + "/p.html" }));
			assertTrue(out, out.contains("count:1"));
			assertTrue(out, out.contains("FORM Action:go.jsp"));
			assertTrue(out, out.contains("nom"));
		} finally {
			s.stop(0);
		}
		// FrameParser.main gets its input through Mains.run and prints one line per frame.
		String out = Mains.run("<frameset><frame name=\"haut\" src=\"menu.html\"><frame name=\"bas\" src=\"corps.html\"></frameset>",
				() -> FrameParser.main(new String[0]));
		assertEquals("src:menu.html - nom: haut\nsrc:corps.html - nom: bas\n", out);
	}

	@Test
	public void importUrlSavesThePageAndItsParts() throws Exception {
		HttpServer s = serve();
		File dir = Files.createTempDirectory("pages").toFile();
		try {
			// ImportUrl saves the page into the directory and the script, stylesheet and image
			// next to it. The loop waits up to 5 seconds for all three to be non-empty before
			// reading them.
			ImportUrl.main(new String[] { "http://127.0.0.1:" + s.getAddress().getPort() + "/site/p.html", dir.getPath() });
			File[] parts = { new File(dir, "js/app.js"), new File(dir, "css/style.css"), new File(dir, "img/logo.png") };
			for (int i = 0; i < 50 && !(parts[0].length() > 0 && parts[1].length() > 0 && parts[2].length() > 0); i++) Thread.sleep(100);
			// The script is fetched relative to the page's directory, and both its saved name and
			// its link drop the query string. The stylesheet is saved under css/ even though its
			// server path has no such folder.
			assertEquals("contenu de /site/js/app.js", new String(Files.readAllBytes(parts[0].toPath())));
			assertEquals("contenu de /site/style.css", new String(Files.readAllBytes(parts[1].toPath())));
			assertTrue(parts[2].length() > 0);
			String page = new String(Files.readAllBytes(new File(dir, "p.html").toPath()), "ISO-8859-1");
			// The form action is rewritten to go through s.jsp with the original target as __url_,
			// and a hidden __url_ field is added.
			assertTrue(page, page.contains("action=\"s.jsp?__url_=go.jsp\""));
			assertTrue(page, page.contains("src=\"js/app.js\"") && page.contains("href=\"css/style.css\""));
			// The server tag and the comment after </html> are kept as they were.
			assertTrue(page, page.contains("name=\"__url_\"") && page.contains("x %><img") && page.endsWith("</html><!-- fin -->"));
			File d2 = Files.createTempDirectory("racine").toFile();
			// A URL ending in / is saved as index.html.
			ImportUrl.main(new String[] { "http://127.0.0.1:" + s.getAddress().getPort() + "/site/", d2.getPath() });
			assertTrue(new File(d2, "index.html").length() > 0);
		} finally {
			s.stop(0);
		}
	}

	static Process java(File dir, String main, String... args) throws Exception {
		// The classpath joins compiled classes and copied dependencies with ':', the Unix path
		// separator.
		String cp = new File("target/classes").getAbsolutePath() + ":" + new File("target/dependency").getAbsolutePath() + "/*";
		String[] cmd = new String[args.length + 4];
		cmd[0] = "java"; cmd[1] = "-cp"; cmd[2] = cp; cmd[3] = main;
		System.arraycopy(args, 0, cmd, 4, args.length);
		// stderr is merged into stdout so callers drain a single stream. They read it fully before
		// waitFor so the child never blocks on a full pipe.
		return new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
	}

	@Test
	public void checkerExitsWithAlertsAndLateItems() throws Exception {
		File dir = Files.createTempDirectory("checker").toFile();
		// disque's value of 95 is above its max of 90; cpu carries an old date with a maxdate
		// limit.
		Files.write(new File(dir, "c.xml").toPath(), ("<checker name=\"prod\"><site name=\"web\" description=\"site\">"
				+ "<node name=\"disque\" description=\"d\" value=\"95\" min=\"70\" max=\"90\"/>"
				+ "<node name=\"cpu\" description=\"c\" value=\"10\" min=\"70\" max=\"90\" date=\"2000/01/01 00:00:00\" maxdate=\"5\"/>"
				+ "</site></checker>").getBytes());
		Process p = java(dir, "com.elneza.lang.parser.Checker", "c.xml");
		String out = new String(p.getInputStream().readAllBytes());
		// Checker exits with 2 for this file, and its output is attached to the assertion message.
		assertEquals(out, 2, p.waitFor());
		assertTrue(out, out.contains("<font color='red'><B>*</B></font><B>disque</B>"));
		// cpu keeps a green marker but gets the red flag image, tied to its date.
		assertTrue(out, out.contains("<font color='green'><B>*</B></font><img src=\"../img/redflag.jpg\""));
	}

	@Test
	public void ie9CaptureToWgetAndJava() throws Exception {
		File dir = Files.createTempDirectory("ie9").toFile();
		// The template takes the method, one request header name and an optional postData block.
		// The URL's &amp; must come back as a plain &.
		String entry = "<entry><pageref>0</pageref><request><method>%s</method><url>http://127.0.0.1/a?x=1&amp;y=2</url>"
				+ "<headers><header><name>%s</name><value>sid=1</value></header></headers>%s</request><response><status>200</status>"
				+ "<headers><header><name>Content-Type</name><value>text/html</value></header></headers><content><text>page</text></content></response></entry>";
		File cap = new File(dir, "cap.xml");
		Files.write(cap.toPath(), ("<log><entries>" + String.format(entry, "GET", "Cookie", "") + String.format(entry, "POST", "Accept", "<postData><text>a=1</text></postData>")
				+ "</entries></log>").getBytes());
		// Without arguments, the capture is read from stdin and a summary is printed to stdout.
		Process p = java(dir, "com.elneza.lang.parser.util.ParseIE9Xml");
		p.getOutputStream().write(Files.readAllBytes(cap.toPath()));
		p.getOutputStream().close();
		String out = new String(p.getInputStream().readAllBytes());
		assertEquals(0, p.waitFor());
		assertTrue(out, out.contains("request:POST\thttp://127.0.0.1/a?x=1&y=2") && out.contains("postData:a=1"));
		// With a file name argument, the same capture becomes a wget script or a Java class
		// written in the working directory.
		for (String f : new String[] { "nav.wg", "Nav.java" }) {
			p = java(dir, "com.elneza.lang.parser.util.ParseIE9Xml", f);
			p.getOutputStream().write(Files.readAllBytes(cap.toPath()));
			p.getOutputStream().close();
			p.getInputStream().readAllBytes();
			assertEquals(0, p.waitFor());
		}
		String wg = new String(Files.readAllBytes(new File(dir, "nav.wg").toPath()));
		assertTrue(wg, wg.contains("--post-data \"a=1\"") && wg.contains("-O $pages/p1.html"));
		// Nav.java must compile against the project's classes, and javac's errors are shown if it
		// does not.
		Process javac = new ProcessBuilder("javac", "-cp", new File("target/classes").getAbsolutePath(), "-d", dir.getPath(),
				new File(dir, "Nav.java").getPath()).redirectErrorStream(true).start();
		String err = new String(javac.getInputStream().readAllBytes());
		assertEquals(err, 0, javac.waitFor());
		assertTrue(new File(dir, "Nav.class").exists());
	}
}
