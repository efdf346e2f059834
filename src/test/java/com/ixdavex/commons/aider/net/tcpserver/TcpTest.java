/*
 * Tests TcpServer and TcpClient over loopback on free ports. One Recorder is the listener for both
 * sides and writes server events, client events and the ClientContext of each server callback to
 * separate queues. Tests can therefore check the order of events on each side and that one
 * connection keeps one context. The tests cover port reuse after stop, disconnects and resets,
 * reconnects after a close or a refusal, and 8 MB sent whole in both directions.
 */
package com.ixdavex.commons.aider.net.tcpserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ixdavex.commons.aider.net.tcpclient.TcpClient;
import com.ixdavex.commons.aider.net.tcpclient.TcpClientContextHandler;
import com.ixdavex.commons.aider.net.tcpclient.TcpClientListener;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class TcpTest {
	/**
	 * 8 << 20 is 8 × 1,048,576 = 8,388,608 bytes, so the data crosses the socket in many reads and
	 * writes.
	 */
	static final int BIG = 8 << 20;

	/** Records every callback of both sides as text; the server echoes, on "big" sends 8 MB or, on "bye", closes. */
	static class Recorder implements TcpReceiveListener, TcpClientListener {
		BlockingQueue<String> events = new LinkedBlockingQueue<String>();
		BlockingQueue<String> clientEvents = new LinkedBlockingQueue<String>();
		/**
		 * Every server callback adds its context, so a test can take them in order and assert that
		 * one connection keeps the same instance.
		 */
		BlockingQueue<ClientContext> contexts = new LinkedBlockingQueue<ClientContext>();
		/**
		 * Set by serve, so replies go back through the same server that received the data.
		 */
		TcpServer server;

		public void onAcceptConnection(ClientContext ctx) {
			contexts.add(ctx);
			events.add("accept");
		}

		public void onDisConnect(ClientContext ctx) {
			contexts.add(ctx);
			events.add("server disconnect");
		}

		public void onReceive(byte[] data, ClientContext ctx) {
			contexts.add(ctx);
			events.add("server receive " + new String(data));
			try {
				// bye closes the channel from the server side so the client sees a disconnect, big
				// replies with BIG zero bytes, and anything else is echoed.
				if ("bye".equals(new String(data))) ctx.getChannel().close();
				else if ("big".equals(new String(data))) server.send(ctx, new byte[BIG]);
				else server.send(ctx, data);
			} catch (IOException e) {
				events.add(e.toString());
			}
		}

		public void onConnect(String ip, int port) {
			clientEvents.add("connect " + ip);
		}

		public void onDisconnect(String ip, int port) {
			clientEvents.add("client disconnect " + ip);
		}

		public void onReceive(String ip, int port, byte[] data) {
			clientEvents.add("client receive " + new String(data));
		}

		String next() throws InterruptedException {
			// Returns null after five seconds, so a missing event fails assertEquals instead of
			// blocking until the test's 20 s timeout.
			return events.poll(5, TimeUnit.SECONDS);
		}

		String nextOfClient() throws InterruptedException {
			return clientEvents.poll(5, TimeUnit.SECONDS);
		}
	}

	/**
	 * Binds and closes a socket on port 0 to learn a port that is free at that moment.
	 */
	private static int freePort() throws IOException {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	private static Recorder serve(int port) {
		Recorder recorder = new Recorder();
		recorder.server = new TcpServer(port);
		recorder.server.setTcpServerListener(recorder);
		recorder.server.listen();
		return recorder;
	}

	@Test(timeout = 20000)
	public void echoRoundTripThenBothStop() throws Exception {
		int port = freePort();
		Recorder recorder = serve(port);
		TcpClient client = new TcpClient();
		client.addListener(recorder);
		client.start();

		client.send("127.0.0.1", port, "ping".getBytes());
		assertEquals("connect 127.0.0.1", recorder.nextOfClient());
		assertEquals("accept", recorder.next());
		assertEquals("server receive ping", recorder.next());
		assertEquals("client receive ping", recorder.nextOfClient());
		ClientContext ctx = recorder.contexts.take();
		// accept and receive for one connection carry the same context.
		assertSame(ctx, recorder.contexts.take());
		client.send("127.0.0.1", port, "pong".getBytes());
		assertEquals("server receive pong", recorder.next());
		assertEquals("client receive pong", recorder.nextOfClient());
		assertSame(ctx, recorder.contexts.take());

		client.stop();
		client.hold();
		try {
			// While the first server still holds the port, constructing a second TcpServer on it
			// throws IllegalStateException.
			new TcpServer(port);
			fail("the port is in use");
		} catch (IllegalStateException expected) {
		}
		recorder.server.stop();
		// After stop the port can be bound again, and the new server accepts a plain socket.
		Recorder again = serve(port);
		new Socket("127.0.0.1", port).close();
		assertEquals("accept", again.next());
		again.server.stop();
	}

	@Test(timeout = 20000)
	public void disconnectsReachTheOtherSide() throws Exception {
		int port = freePort();
		Recorder recorder = serve(port);
		new Socket("127.0.0.1", port).close();
		assertEquals("accept", recorder.next());
		assertEquals("server disconnect", recorder.next());
		ClientContext ctx = recorder.contexts.take();
		assertSame(ctx, recorder.contexts.take());
		// The context can still be in the handler just after the disconnect event, so the test
		// polls for up to 100 × 10 ms until it is gone.
		for (int i = 0; i < 100 && ClientContextHandler.getHandler().containsKey(ctx.getChannel()); i++)
			Thread.sleep(10);
		assertFalse(ClientContextHandler.getHandler().containsKey(ctx.getChannel()));
		Socket reset = new Socket("127.0.0.1", port);
		assertEquals("accept", recorder.next());
		// Linger on with a timeout of 0 makes close send a reset instead of a normal close, and
		// the server must report that as a disconnect too.
		reset.setSoLinger(true, 0);
		reset.close();
		assertEquals("server disconnect", recorder.next());

		TcpClient client = new TcpClient();
		client.addListener(recorder);
		client.start();
		client.send("127.0.0.1", port, "bye".getBytes());
		assertEquals("connect 127.0.0.1", recorder.nextOfClient());
		assertEquals("accept", recorder.next());
		assertEquals("server receive bye", recorder.next());
		assertEquals("client disconnect 127.0.0.1", recorder.nextOfClient());
		// a send after the disconnect connects again
		client.send("127.0.0.1", port, "again".getBytes());
		assertEquals("accept", recorder.next());
		assertEquals("server receive again", recorder.next());
		client.stop();
		client.hold();
		recorder.server.stop();
	}

	@Test(timeout = 20000)
	public void aRefusedConnectionIsTriedAgainAtTheNextSend() throws Exception {
		int port = freePort();
		TcpClient client = new TcpClient();
		client.start();
		client.send("127.0.0.1", port, "refused".getBytes());
		// Waits up to 300 × 10 ms for the refused connection's entry, keyed host:port, to leave
		// the client's handler before the server starts.
		for (int i = 0; i < 300 && TcpClientContextHandler.getHandler().contains("127.0.0.1:" + port); i++)
			Thread.sleep(10);
		Recorder recorder = serve(port);
		client.send("127.0.0.1", port, "later".getBytes());
		assertEquals("accept", recorder.next());
		assertEquals("server receive later", recorder.next());
		client.stop();
		client.hold();
		recorder.server.stop();
	}

	@Test(timeout = 20000)
	public void largeDataIsSentWhole() throws Exception {
		int port = freePort();
		Recorder recorder = serve(port);
		try (Socket socket = new Socket("127.0.0.1", port)) {
			socket.setSoTimeout(5000);
			socket.getOutputStream().write("big".getBytes());
			assertEquals(BIG, socket.getInputStream().readNBytes(BIG).length);
		}
		recorder.server.stop();

		// A plain ServerSocket with backlog 1 on loopback lets the test read the client's bytes
		// without TcpServer.
		try (ServerSocket plain = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			TcpClient client = new TcpClient();
			client.start();
			client.send("127.0.0.1", plain.getLocalPort(), new byte[BIG]);
			try (Socket socket = plain.accept()) {
				socket.setSoTimeout(5000);
				// readNBytes blocks until all BIG bytes arrive or the stream ends, so a length of
				// BIG shows that nothing was cut.
				assertEquals(BIG, socket.getInputStream().readNBytes(BIG).length);
			}
			client.stop();
			client.hold();
		}
	}
}
