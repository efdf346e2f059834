/*
 * Callbacks for connect, disconnect and received data, each naming the remote ip and port.
 */
package com.ixdavex.commons.aider.net.tcpclient;

public interface TcpClientListener {

	void onConnect(String ip, int port);
	
	void onDisconnect(String ip, int port);
	
	void onReceive(String ip, int port, byte data[]);
	
}
