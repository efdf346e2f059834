/*
 * Points the connector settings at the first argument and asks the connection manager for a
 * connector that matches the URL in the second argument. It then prints the bytes fetched from
 * that URL as text in the platform charset.
 */
package com.ixdavex.commons.aider.test;

import com.ixdavex.commons.aider.ApplicationUtils;
import com.ixdavex.commons.aider.net.ConnectionManager;
import com.ixdavex.commons.aider.net.Connector;
import com.ixdavex.commons.aider.net.Destination;

/**
 * The library's example: prints what the connector for a URL fetches from it.
 * Usage: ConnectorExample connector-settings-file url
 */
public class ConnectorExample {

	public static void main(String[] args) throws Exception {
		if (args.length < 2) {
			System.err.println("usage: ConnectorExample <connector-settings-file> <url>");
			System.exit(2);
		}
		ApplicationUtils.setProperty("connector-config", args[0]);
		Destination dest = new Destination(args[1]);
		Connector conn = ConnectionManager.getConnectionManager().getConnector(dest);
		// No connector comes back when none accepts the URL's protocol, as the connector tests
		// show for an ftp URL; exit code 1 keeps this apart from the usage error's 2.
		if (conn == null) {
			System.err.println("No connector for " + args[1]);
			System.exit(1);
		}
		System.out.println(new String(conn.getBytes(dest)));
	}
}
