package com.ixdavex.commons.aider.net.tcpclient;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;

/**
 * One thread owns the selector and fans connect, receive and disconnect events out to every
 * registered listener.
 */
public class TcpClient implements Runnable, TcpClientListener {

	private Selector selector;
	private Thread listen;
	private List<TcpClientListener> listeners;
	private Logger logger = Logger.getLogger(TcpClient.class);
	/**
	 * This is in milliseconds. While run holds the selector lock inside select, send waits for
	 * that lock before it can register, so this bounds the wait.
	 */
	private static final int TIMEOUT = 1000; //the timeout for selector
	
	/**
	 * If opening fails, the stack trace is printed and the fields stay null.
	 */
	public TcpClient() {
		try {
			selector = Selector.open();
			listen = new Thread(this);
			listeners = new CopyOnWriteArrayList<TcpClientListener>();
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	
	public void start() {
		try {
			// A Thread can be started only once. A second call throws IllegalThreadStateException,
			// which is swallowed here.
			listen.start();
		}
		catch(Exception ex) {
			//do nothing
		}
	}
	
	public void stop() {
		try {
			listen.interrupt();
		}
		catch(Exception ex) {
			//do nothing
		}
	}
	
	public void hold() {
		try {
			// Blocks the caller until the listen thread ends.
			listen.join();
		}
		catch(Exception ex) {
			//do nothing
		}
	}
	
	public void addListener(TcpClientListener listener) {
		// Adding the same listener twice is ignored.
		if(!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}
	
	public void removeListener(TcpClientListener listener) {
		if(listeners.contains(listener)) {
			listeners.remove(listener);
		}
	}
	
	public void send(String ip, int port, byte[] data) {
		try {
			logger.debug("send, inside this method");
			//the context for this client
			TcpClientContext context = null;
			//generate the key
			String key = ip + ":" + port;
			//if handler does not have the key, create a new connection
			if(!TcpClientContextHandler.getHandler().contains(key)) {
				logger.debug("send, This system does not contain the key : " + key);
				SocketChannel client = SocketChannel.open();
				client.configureBlocking(false);
				// The context is stored before connect so that the connect event can map the
				// channel back to its key.
				context = TcpClientContextHandler.getHandler().add(key, client);
				// connect comes before register, so the selector never sees the channel
				// without a pending connection.
				client.connect(new InetSocketAddress(ip, port));
				//acquire selector lock
				logger.debug("send, About to acquire lock to the selector");
				synchronized(selector) {
					logger.debug("send, Acquired lock to the selector");
					// The channel is registered for read, connect and write together, so once
					// connected it is selected as writable on every pass.
					client.register(selector, SelectionKey.OP_READ | SelectionKey.OP_CONNECT | SelectionKey.OP_WRITE);
				}
				logger.debug("send, Released lock to the selector");
			}
			else {
				logger.debug("send, This system already contains the key : " + key);
				context = TcpClientContextHandler.getHandler().get(key);
			}
			//insert data to queue
			if(context != null) {
				logger.debug("send, Data to send has been inserted to queue");
				context.insert(data);
			}
			else {
				logger.debug("send, Data could not be inserted to the queue");
			}
		}
		catch (Exception ex) {
			logger.error("send,", ex);
		}
	}
	
	private String getIp(String key) {
		String [] items = key.split(":");
		// Returns null when the key has no ':'. For example, "h:80" gives "h".
		if((items!=null) && (items.length>1)) {
			return items[0];
		}
		return null;
	}
	
	private int getPort(String key) {
		String [] items = key.split(":");
		if((items!=null) && (items.length>1)) {
			// Throws NumberFormatException when the part after ':' is not numeric.
			return Integer.parseInt(items[1]);
		}
		return 0;
	}
	
	protected void processSelectionKey(SelectionKey selKey) throws IOException {
		// since the ready operations are cumulative, need to check readiness for each operation
		SocketChannel client = (SocketChannel)selKey.channel();
		// Connect takes precedence. A key that is both readable and writable has only the read
		// handled in this pass.
		if (selKey.isValid() && selKey.isConnectable()) {
			if(client != null) {
				String key = TcpClientContextHandler.getHandler().getKey(client);
				if(key != null) {
					TcpClientContext context = TcpClientContextHandler.getHandler().get(key);
					if(context != null) {
						String ip = getIp(key);
						int port = getPort(key);
						// false means the connection is still pending, so onConnect fires only
						// once it completes. A refused connection throws here.
						if (client.finishConnect()) 
						{
							onConnect(ip, port);
						}
					}
				}
			}
		}
		else if (selKey.isValid() && selKey.isReadable()) {
			if(client != null) {
				String key = TcpClientContextHandler.getHandler().getKey(client);
				if(key!= null) {
					TcpClientContext context = TcpClientContextHandler.getHandler().get(key);
					if(context != null) {
						String ip = getIp(key);
						int port = getPort(key);
						// A new direct buffer, sized to the socket receive buffer, is allocated
						// for every read.
						ByteBuffer buffer = ByteBuffer.allocateDirect(client.socket().getReceiveBufferSize());
						buffer.clear();
						int bytesRead = -1;
						try {
							bytesRead = client.read(buffer);
						}
						catch(IOException ex) {
							// A connection reset by the peer is handled as a closed one.
						}
						// -1 is end of stream. The channel is closed and its context dropped, so
						// the next send to this address connects again.
						if(bytesRead == -1) {
							client.close();
							TcpClientContextHandler.getHandler().remove(key);
							onDisconnect(ip, port);
							//selector will automatically remove selection key on close
						}
						else {
							byte [] bytes = new byte[bytesRead];
							buffer.flip();
							buffer.get(bytes, 0, bytesRead);
							// Each call delivers whatever bytes arrived, so one sent message may
							// come in split or merged with others.
							onReceive(ip, port, bytes);
						}
					}
				}
			}
		}
		else if(selKey.isValid() && selKey.isWritable()) {
			String key = TcpClientContextHandler.getHandler().getKey(client);
			if(key != null) {
				TcpClientContext context = TcpClientContextHandler.getHandler().get(key);
				if(context != null) {
					String ip = getIp(key);
					int port = getPort(key);
					if(!context.isEmpty()) {
						// One queued array is written per writable event.
						byte [] data = context.remove();
						if(data != null) {
							ByteBuffer buffer = ByteBuffer.allocateDirect(data.length);
							buffer.put(data);
							buffer.flip();
							int bytes = client.write(buffer);
							// A non-blocking write may take only part of the array; the rest
							// follows until nothing is left.
							while(bytes >= 0 && buffer.hasRemaining()) {
								bytes = client.write(buffer);
							}
							if(bytes < 0) {
								//client disconnected
								onDisconnect(ip, port);
							}
						}
					}
				}
			}
		}
	}
	
	public void run() {
		while(!Thread.currentThread().isInterrupted()) {
			SelectionKey selKey = null;
			try {
				Iterator<SelectionKey> keyIter = null;
				int select = 0;
				//wait for an event
				logger.debug("run, About to acquire lock to the selector");
				synchronized(selector) {
					logger.debug("run, Acquired lock to the selector");
					select = selector.select(TIMEOUT);
					// The selected keys are iterated after the lock is released.
					if(selector.selectedKeys() != null) {
						keyIter = selector.selectedKeys().iterator();
					}
				}
				logger.debug("run, Released lock to the selector");
				//process selection key based on event
				if(select > 0) {
					logger.debug("run, The selector returned a positive value : " + select);
					if(keyIter!=null) {
						while(keyIter.hasNext()) {
							selKey = keyIter.next();
							if(selKey != null) {
								processSelectionKey(selKey);
							}
							// The key must be removed from the selected set, or it stays there and
							// is handled again on a later pass.
							keyIter.remove();
						}
					}
				}
			}
			catch (Exception ex) {
				ex.printStackTrace();
				if(selKey != null) {
					// Cancelling drops the failing channel from the selector. The loop then
					// carries on with the next select, until stop interrupts the thread.
					selKey.cancel();
					// The channel, a refused connection say, is closed and its context dropped,
					// so a later send to the same address connects again.
					TcpClientContextHandler.getHandler().remove(TcpClientContextHandler.getHandler().getKey((SocketChannel)selKey.channel()));
					try {
						selKey.channel().close();
					}
					catch(IOException e) {
						//do nothing
					}
				}
			}
		}
	}

	/**
	 * Listener callbacks run on the selector thread.
	 */
	public void onConnect(String ip, int port) {
		for(TcpClientListener listener : listeners) {
			listener.onConnect(ip, port);
		}
	}

	public void onDisconnect(String ip, int port) {
		for(TcpClientListener listener : listeners) {
			listener.onDisconnect(ip, port);
		}
	}

	public void onReceive(String ip, int port, byte[] data) {
		for(TcpClientListener listener : listeners) {
			listener.onReceive(ip, port, data);
		}
	}
}
