/*
 * Tests the HTTP client pieces against a local HttpServer: HttpConnecteur with basic
 * authentication, a redirect and a cookie, SendFile's upload, the chunked writer, and Cookie's
 * expiry parsing.
 */
package com.elneza.net;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.HashMap;
import org.junit.Test;

public class HttpTest {
	static void reply(HttpExchange x, int code, String body) throws java.io.IOException {
		byte[] b = body.getBytes();
		// HttpServer takes -1 to mean a response with no body, whereas 0 would mean a chunked body
		// of unknown length.
		x.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
		if (b.length > 0) x.getResponseBody().write(b);
		x.close();
	}

	static String read(InputStream in) throws java.io.IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		in.transferTo(b);
		return b.toString();
	}

	@Test
	public void connecteurAuthRedirectAndCookie() throws Exception {
		HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		s.createContext("/auth", x -> {
			// Only a request whose Authorization header carries u:p in Basic form gets "ok"; any
			// other gets a 401 with a challenge.
			if (("Basic " + com.elneza.util.Base64.encode("u:p".getBytes())).equals(x.getRequestHeaders().getFirst("Authorization")))
				reply(x, 200, "ok");
			else {
				x.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"its\"");
				reply(x, 401, "");
			}
		});
		s.createContext("/redir", x -> {
			x.getResponseHeaders().add("Location", "/page");
			// The cookie's Domain is localhost, which is why base uses localhost rather than an
			// IP.
			x.getResponseHeaders().add("Set-Cookie", "sid=abc; Domain=localhost; Path=/");
			reply(x, 302, "");
		});
		// Echoes the Cookie header so the test can see the cookie was sent after the redirect.
		s.createContext("/page", x -> reply(x, 200, "cookie:" + x.getRequestHeaders().get("Cookie")));
		s.createContext("/put", x -> reply(x, 200, x.getRequestMethod() + ":" + read(x.getRequestBody())));
		s.start();
		try {
			String base = "http://localhost:" + s.getAddress().getPort();
			HashMap<String, Object> conf = new HashMap<>();
			conf.put("httpUser", "u");
			conf.put("httpPassword", "p");
			HttpConnecteur h = new HttpConnecteur(null, conf);
			assertEquals("ok", read(h.getUrl(base + "/auth", 0)));
			String page = read(h.getUrl(base + "/redir", 0));
			assertTrue(page, page.contains("sid=abc"));
			// getLastUrl gives the URL reached after the redirect.
			assertEquals(base + "/page", h.getLastUrl());
			// The handler echoes the method and body, so the reply shows a PUT of the given
			// content.
			assertEquals("PUT:contenu", new SendFile().send(base + "/put", "contenu", "u:p".getBytes()));
		} finally {
			s.stop(0);
		}
	}

	@Test
	public void chunkedResponse() throws Exception {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		HttpChunkedReponse c = new HttpChunkedReponse(b, 4);
		c.write("hello".getBytes());
		c.flush();
		c.flush();
		c.write('!');
		c.close();
		// With a 4-byte buffer, writing "hello" emits a chunk "hell" of length 0004. The first
		// flush emits "o" and the second has nothing to send. close then emits "!" followed by the
		// 0000 end chunk.
		assertEquals("0004\r\nhell\r\n0001\r\no\r\n0001\r\n!\r\n0000\r\n\r\n", b.toString());
	}

	@Test
	public void cookieExpiresIsGmt() throws Exception {
		// The expected value is the epoch milliseconds of the expires time read as GMT, so the
		// test does not depend on the machine's time zone.
		assertEquals(1426828800000L, new Cookie("a=b; expires=Fri, 20-Mar-2015 05:20:00 GMT").expire);
	}
}
