/*
 * Tests the HTTP connector against an in-process HttpServer on a free loopback port, covering
 * destination parsing, GET, POST and PUT bodies, basic authentication and the read timeout. The
 * server records each request in requests as method, URI and body, and the tests search that list.
 * Each test gets its connector through connector(), which writes one settings file that names
 * HttpConnector, its policy and a timeout of 1, then points connector-config at that file. Tests
 * run in name order, so the missing-configuration test comes before any test sets the property.
 */
package com.ixdavex.commons.aider.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ixdavex.commons.aider.ApplicationUtils;
import com.ixdavex.commons.aider.exceptions.ConnectorConfigurationNotFoundException;
import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import org.apache.commons.httpclient.auth.AuthScope;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ConnectorTest {
	@ClassRule public static TemporaryFolder folder = new TemporaryFolder();
	private static HttpServer server;
	private static String base;
	/**
	 * Written from the server's executor threads and read from the test thread, hence a
	 * copy-on-write list.
	 */
	private static List<String> requests = new CopyOnWriteArrayList<String>();

	@BeforeClass
	public static void startServer() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// A cached pool lets the slow handler sleep without blocking requests from other tests.
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", exchange -> {
			String body = new String(exchange.getRequestBody().readAllBytes());
			requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + body);
			String type = exchange.getRequestHeaders().getFirst("Content-type");
			// POST is answered with the request's Content-type and body joined by a colon, so the
			// test sees that both arrived; any other method gets hello.
			reply(exchange, "POST".equals(exchange.getRequestMethod()) ? type + ":" + body : "hello");
		});
		server.createContext("/slow", exchange -> {
			// Three seconds is past the connector's one-second timeout, so the client gives up
			// before this reply.
			try { Thread.sleep(3000); } catch (InterruptedException e) { }
			reply(exchange, "late");
		});
		server.createContext("/secure", exchange -> {
			requests.add(exchange.getRequestMethod() + " /secure " + exchange.getPrincipal().getUsername());
			reply(exchange, "secret");
		}).setAuthenticator(new BasicAuthenticator("aider") {
			public boolean checkCredentials(String user, String password) {
				return "user".equals(user) && "pass".equals(password);
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	private static void reply(HttpExchange exchange, String body) throws java.io.IOException {
		// The length sent is body.length(), the count of chars, which equals the byte count only
		// for the ASCII replies used here.
		exchange.sendResponseHeaders(200, body.length());
		exchange.getResponseBody().write(body.getBytes());
		exchange.close();
	}

	@AfterClass
	public static void stopServer() {
		server.stop(0);
	}

	private static Connector connector(Destination dest) throws Exception {
		File config = new File(folder.getRoot(), "connector.settings");
		// The file is written once per class and then reused, but the property is set on every
		// call, so each lookup sees this file.
		if (!config.exists())
			Files.write(config.toPath(), ("<connector-config><connection>"
					+ "<connector timeout=\"1\">com.ixdavex.commons.aider.net.http.HttpConnector</connector>"
					+ "<policy>com.ixdavex.commons.aider.net.http.HttpConnectionPolicy</policy>"
					+ "</connection></connector-config>").getBytes());
		ApplicationUtils.setProperty("connector-config", config.getPath());
		return ConnectionManager.getConnectionManager().getConnector(dest);
	}

	@Test
	public void aMissingConfigurationThrows() {
		try {
			// In name order this test runs before connector() has ever set connector-config.
			ConnectionManager.getConnectionManager();
			fail("no connector-config property");
		} catch (ConnectorConfigurationNotFoundException expected) {
		}
	}

	@Test
	public void destinationsParseWithAndWithoutPath() throws Exception {
		Destination full = new Destination("http://127.0.0.1:8080/app/page?x=1");
		assertEquals(ConnectionType.http, full.getProtocol());
		assertEquals("127.0.0.1", full.getHost());
		assertEquals(8080, full.getPort());
		// The query string is everything after the host and port, without the leading slash; for a
		// bare host it is empty and the port defaults to 80.
		assertEquals("app/page?x=1", full.getQueryString());
		Destination bare = new Destination("http://example.org");
		assertEquals(ConnectionType.http, bare.getProtocol());
		assertEquals("example.org", bare.getHost());
		assertEquals(80, bare.getPort());
		assertEquals("", bare.getQueryString());
		Destination unknown = new Destination("ftp://127.0.0.1/file");
		// An unknown scheme gives no protocol, and the manager then returns no connector instead
		// of throwing.
		assertNull(unknown.getProtocol());
		assertNull(connector(unknown));
	}

	@Test
	public void getFetchesTheBody() throws Exception {
		Destination bare = new Destination(base);
		assertEquals("hello", new String(connector(bare).getBytes(bare)));
		Destination page = new Destination(base + "/page");
		try (InputStream in = connector(page).getStream(page)) {
			assertEquals("hello", new String(in.readAllBytes()));
		}
	}

	@Test
	public void postAndPutSendTheirBodies() throws Exception {
		Destination dest = new Destination(base + "/upload");
		Connector conn = connector(dest);
		assertEquals("text/plain:ping", new String(conn.post(dest, "text/plain", "ping".getBytes())));
		// put appends the given name to the destination path and sends the stream as the body, as
		// the recorded request shows.
		assertTrue(conn.put(dest, "report.txt", new ByteArrayInputStream("data".getBytes())));
		assertTrue(requests.contains("PUT /upload/report.txt data"));
	}

	@Test
	public void credentialsAnswerBasicAuth() throws Exception {
		Destination anonymous = new Destination(base + "/secure");
		// Without credentials the connector does not get the protected body.
		assertFalse("secret".equals(new String(connector(anonymous).getBytes(anonymous))));
		Destination dest = new Destination(base + "/secure");
		// ANY_REALM applies the credentials whatever realm the server names, which here is aider.
		dest.setCredentials(AuthScope.ANY_REALM, "user", "pass");
		assertEquals("secret", new String(connector(dest).getBytes(dest)));
		assertTrue(requests.contains("GET /secure user"));
	}

	@Test
	public void fileTimeoutIsSeconds() throws Exception {
		Destination dest = new Destination(base + "/slow");
		long start = System.currentTimeMillis();
		try {
			connector(dest).getBytes(dest);
			fail("the reply comes after the timeout");
		} catch (java.net.SocketTimeoutException expected) {
			assertTrue(System.currentTimeMillis() - start < 2500);
		}
	}
}
