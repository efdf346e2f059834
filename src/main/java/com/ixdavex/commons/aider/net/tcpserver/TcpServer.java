package com.ixdavex.commons.aider.net.tcpserver;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Iterator;

/**
 * <p>A <code>TcpServer</code> class represents a Tcp server that listens on the passed-in port. 
 *   Will accept any incoming connections and notify the attached @link TcpReceiveListener object.</p>
 *   
 *   <p>The notifications are notified via overriden functions or <code>TcpReceiveListener</code> objects.</p>
 *   
 * <p><b>Sample implementation of the TcpServer :</b></p>
 * 
 * <pre>
 * TcpReceiveListener listener = new TcpServerHandler();
 * TcpServer server = new TcpServer(1111);
 * server.setTcpServerListener(listener);
 * server.listen();
 * </pre>
 * 
 *
 */
public class TcpServer implements Runnable, TcpReceiveListener {

	private Selector selector = null;
	private ServerSocketChannel server = null;
	private TcpReceiveListener listener = null;
	private Thread listen = null;
	private int port = 0;

	/**
	 * <p>Default constructor. Creates a new TCP server on the passed in port.</p>
	 * @param _port valid free tcp port
	 * @throws IllegalStateException when the server cannot be opened on the port, as when it is in use
	 */
	public TcpServer(int _port) {

		try {
			port = _port;
			listen = new Thread(this);
			selector = Selector.open();
			server = ServerSocketChannel.open();
			// A channel must be non-blocking before it can be registered with a selector.
			server.configureBlocking(false);
			server.socket().bind(new InetSocketAddress(_port));
			server.register(selector, SelectionKey.OP_ACCEPT);
		} catch (Exception ex) {
			throw new IllegalStateException(ex);
		}
	}

	/**
	 * <p>A @link TcpReceiveListener object registered by the incoming TcpServer object.</p>
	 * @param _listener Valid @link TcpReceiveListener object
	 * 
	 * @see @link TcpReceiveListener
	 */
	public void setTcpServerListener(TcpReceiveListener _listener) {
		listener = _listener;
	}
	
	/**
	 * <p>Send a byte array to the specified client representing by the @link ClientContext object</p>
	 * @param ctx Valid @link ClientContext object
	 * @param data Valid byte array
	 */
	public void send(ClientContext ctx, byte[] data) {

		try {
			ByteBuffer out = ByteBuffer.allocateDirect(data.length);
			out.put(data);
			// flip sets position to 0 and limit to data.length, so write sends from the start of
			// the copied bytes.
			out.flip();
			// write returns the number of bytes written, which on a non-blocking channel can be
			// less than data.length, so it is called again until nothing is left.
			int len = ctx.getChannel().write(out);
			while (len >= 0 && out.hasRemaining())
				len = ctx.getChannel().write(out);
			if (len < 0) {
				onDisConnect(ctx);
			}
		} catch (Exception ex) {
			;
		}
	}

	/**
	 * <p>Begin listening on the pre-specified port on the listening thread</p>
	 */
	public void listen() {
		listen.start();	
		System.out.println("Server started listening @ " + port + " . . .");
	}
	
	/**
	 * <p>Stop listening on the socket and exit the thread context.</p>
	 */
	public void stop() {
		try {
			listen.interrupt();
		}
		catch(Exception ex) {
			;
		}
		finally {
			try {
				listen.join();
			} catch (InterruptedException e) {
				;
			}
		}
	}
	
	/**
	 * <p>Hold the listening thread</p>
	 */
	public void hold() {
		try {
			// Blocks the caller until the listening thread ends.
			listen.join();
		} catch (Exception ex) {
			;
		}
	}
	
	/**
	 * <p>Constructs the @link ClientContext object for a newly connected client</p>
	 * @param ctx
	 */
	protected ClientContext createClientContext(SocketChannel ctx) {
		return new ClientContext(ctx);
	}

	/**
	 * <p>A SelectionKey pool processor called during socket selects.</p>
	 * @param selKey valid @link SelectionKey object
	 * @throws IOException
	 * 
	 * @see java.nio.channels.SelectionKey;
	 */
	protected void processSelectionKey(SelectionKey selKey) throws IOException {

		ServerSocketChannel server = null;
		SocketChannel client = null;

		if ((selKey.isValid()) && (selKey.isAcceptable())) {
			server = (ServerSocketChannel) selKey.channel();
			if (server != null) {
				// On a non-blocking server channel accept returns null when no connection is
				// pending.
				SocketChannel nclient = server.accept();
				if (nclient != null) {
					nclient.configureBlocking(false);
					// Read events are handled on this same thread, so addContext below runs before
					// any read for this client is processed.
					nclient.register(selector, SelectionKey.OP_READ);
					ClientContext ctx = createClientContext(nclient);
					ClientContextHandler.getHandler().addContext(ctx);
					// The context is read back from the handler so the listener gets the stored
					// one, which is not ctx if the channel was already mapped.
					onAcceptConnection(ClientContextHandler.getHandler().getContext(nclient));
				}
			}
		} else if ((selKey.isValid()) && (selKey.isReadable())) {

			client = (SocketChannel) selKey.channel();

			if (client != null) {
				// The buffer is sized to the socket's receive buffer, so one onReceive carries at
				// most that many bytes and may hold part of a message or several.
				ByteBuffer buff = ByteBuffer.allocateDirect(client.socket().getReceiveBufferSize());
				ClientContext ctx = ClientContextHandler.getHandler().getContext(client);
				buff.clear();
				
				int len = -1;
				try {
					len = client.read(buff);
				} catch (IOException ex) {
					// A connection reset by the peer is handled as a closed one.
					;
				}
				// -1 means the peer closed its side. The channel is closed before the listener is
				// told.
				if (len == -1) {
					client.close();
					onDisConnect(ctx);
				} else {
					// A read can return 0 bytes, which hands an empty array to onReceive.
					byte[] buffer = new byte[len];
					// Switches the buffer to draining: position 0, limit len.
					buff.flip();
					buff.get(buffer, 0, len);
					onReceive(buffer, ctx);
				}
			}
		}
	}
	
	/**
	 * <p>Thread context overriden function for the <code>TcpServer</code> listening thread</p>
	 */
	public void run() {

		while (!Thread.currentThread().isInterrupted()) {
			SelectionKey selKey = null;
			try {

				int n = 0;
				Iterator<SelectionKey> i = null;

				synchronized (selector) {
					n = selector.select();
					i = selector.selectedKeys().iterator();
				}

				if ((n > 0) && (i != null)) {
					while (i.hasNext()) {
						selKey = i.next();
						if (selKey != null)
							processSelectionKey(selKey);
						// Keys stay in the selected set until removed; without this the same key
						// would come back from the next select with no new event.
						i.remove();
					}
				}
			} catch (Exception ex) {

				if (selKey != null) {
					// Cancelling the failing key deregisters its channel so it is not selected
					// again.
					selKey.cancel();
				}
				;
			}
		}
		try {
			// stop interrupted the thread: close the selector and free the port.
			selector.close();
			server.close();
		} catch (IOException ex) {
			;
		}
	}

	/**
	 * <p>Notify upon client connection</p>
	 */
	public void onAcceptConnection(ClientContext ctx) {
		listener.onAcceptConnection(ctx);
	}

	/**
	 * <p>Notify upon client disconnection</p>
	 */
	public void onDisConnect(ClientContext ctx) {
		listener.onDisConnect(ctx);
		// The listener runs first, while the context is still in the handler, and removal follows.
		ClientContextHandler.getHandler().removeContext(ctx.getChannel());
	}

	/**
	 * <p>Notify when bytes available for reading</p>
	 */
	public void onReceive(byte[] data, ClientContext ctx) {
		listener.onReceive(data, ctx);
	}

}
