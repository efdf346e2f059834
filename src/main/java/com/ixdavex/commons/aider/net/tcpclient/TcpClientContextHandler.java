/*
 * Keeps one process-wide map from an "ip:port" key to its connection context, and creates that
 * instance when the class loads. Every method locks that single instance, so sender and selector
 * threads see a consistent map.
 */
package com.ixdavex.commons.aider.net.tcpclient;

import java.nio.channels.SocketChannel;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class TcpClientContextHandler {

	private Map<String, TcpClientContext> map = null;
	
	private static  TcpClientContextHandler instance = null;
	
	static {	
		instance = new TcpClientContextHandler();
	}
	
	private TcpClientContextHandler() {
		map = new HashMap<String, TcpClientContext>();
	}
	
	public static TcpClientContextHandler getHandler() {
		return instance;
	}
	
	/**
	 * Returns null when the key already exists, so a second channel for the same address is never
	 * stored.
	 */
	protected synchronized TcpClientContext add(String key, SocketChannel channel) {
		if(!map.containsKey(key)) {
			TcpClientContext context = new TcpClientContext();
			context.setChannel(channel);
			map.put(key, context);
			return context;
		}
		return null;
	}
	
	/**
	 * Drops the context of a closed connection.
	 */
	protected synchronized TcpClientContext remove(String key) {
		return map.remove(key);
	}
	
	public synchronized TcpClientContext get(String key) {
		return map.get(key);
	}
	
	public synchronized boolean contains(String key) {
		return map.containsKey(key);
	}
	
	/**
	 * Finds the key by a linear scan that compares channel identity. Returns null when the channel
	 * was removed or never added.
	 */
	public synchronized String getKey(SocketChannel client) {
		Iterator<String> iterator = map.keySet().iterator();
		while(iterator.hasNext()) {
			String key = iterator.next();
			TcpClientContext context = map.get(key);
			if(context.getChannel()==client) {
				return key;
			}
		}
		return null;
	}
}
