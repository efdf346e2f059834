package com.ixdavex.commons.aider.net.tcpserver;

/**
 * <p>API for user implementation of the <code>TcpServer</code></p>
 * 
 * <p>User should implement the event handler functions to receive the accept, receive and
 * 	disconnect calls from the <code>TcpServer</code>.</p>
 * 
 * @see com.ixdavex.commons.aider.net.tcpserver
 * 
 * <p><b>Sample implementation :</b></p>
 * 
 * <pre>
 * public class TcpServerHandler implements TcpReceiveListener {
 * 
 * 	public TcpServerHandler() {
 * 		...
 * 	}
 * 
 * 	public void onAcceptConnection(ClientContext ctx) {
 * 		
 * 	}
 * 
 * 	public void onReceive(byte[] data, ClientContext ctx) {
 * 		
 * 	}
 * 
 * 	public void onDisConnect(ClientContext ctx) {
 * 		
 * 	}
 * }
 * </pre>
 * 
 *
 */
public interface TcpReceiveListener {
	
	/**
	 * <p>The client's connection coming from the TcpServer</p>
	 * @param ctx Valid <code>ClientContext</code> object
	 */
	void onAcceptConnection(ClientContext ctx);
	
	/**
	 * <p>The client's disconnection coming from the TcpServer</p>
	 * @param ctx Valid <code>ClientContext</code> object
	 */
	void onDisConnect(ClientContext ctx);
	
	/**
	 * <p>Data received coming from the TcpServer</p>
	 * @param data Received byte array
	 * @param ctx Valid <code>ClientContext</code> object
	 */
	void onReceive(byte[] data, ClientContext ctx);
	
}
