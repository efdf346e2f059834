/*
 * Holds the socket channel for one remote address and a first-in, first-out queue of byte arrays
 * waiting to be written.
 */
package com.ixdavex.commons.aider.net.tcpclient;

import java.nio.channels.SocketChannel;
import java.util.concurrent.LinkedBlockingQueue;

public class TcpClientContext {

	private SocketChannel channel = null;
	private LinkedBlockingQueue<byte[]> sendQ = null;
	
	public TcpClientContext() {
		sendQ = new LinkedBlockingQueue<byte[]>();
	}
	
	public void setChannel(SocketChannel channel) {
		this.channel = channel;
	}

	public SocketChannel getChannel() {
		return channel;
	}
	
	public void insert(byte [] data) {
		if(sendQ != null) {
			sendQ.add(data);
		}
	}
	
	public byte [] remove() {
		if(sendQ != null) {
			// Throws when the queue is empty, so callers check isEmpty first.
			return sendQ.remove();
		}
		return null;
	}
	
	public boolean isEmpty() {
		if(sendQ != null) {
			return sendQ.isEmpty();
		}
		return false;
	}
}
