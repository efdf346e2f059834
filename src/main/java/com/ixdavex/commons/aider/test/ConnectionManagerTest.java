package com.ixdavex.commons.aider.test;

import com.ixdavex.commons.aider.ApplicationUtils;
import com.ixdavex.commons.aider.exceptions.ConnectorConfigurationNotFoundException;
import com.ixdavex.commons.aider.net.ConnectionManager;
import com.ixdavex.commons.aider.net.Destination;
import com.ixdavex.commons.aider.net.http.HttpConnector;

import java.io.File;

import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.log4j.Logger;
import org.apache.log4j.xml.DOMConfigurator;

/**
 * This class tests the ConnectionManager class and its related classes,
 * the connectors obtained from it and the Destination they are attached to.
 */
public class ConnectionManagerTest {
	
	static Logger logger;
	
	
	/**
	 * The main function where the execution starts.
	 * 
	 * @param args
	 */
	public static void main(String[] args) {
		
		// Make these properties available.
		
		ApplicationUtils.setProperty("home", "F:\\Projects\\Java\\SpartanServer\\SpartanServer");
		
		// The home property must be set before this line. The separator is appended so that the
		// relative config path below joins onto it.
		String startupPath = ApplicationUtils.getProperty("home").concat(File.separator);
		
		// Logging is configured before the logger is fetched and before any test runs, so the
		// debug output of the tests goes to the configured appenders.
		DOMConfigurator.configure(startupPath + "config\\logconfig.xml");
		
		logger = Logger.getLogger("com.ixdavex.connectionmanager.CNConnectionManagerTest");
		
		// Any exception from the test is printed and ends the run, including a missing connector
		// configuration.
		try {
			testCN1();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * The first test case that creates an HTTP connector and tries to consume it.
	 * 
	 *  This test focuses on the connection manager and the HTTP connector and the Destination.
	 */
	static void testCN1() throws ConnectorConfigurationNotFoundException {
		
		// This path is built from home, so home must already be set. For example, a home of "X"
		// gives "X\config\connector-info.settings".
		ApplicationUtils.setProperty("connector-config", ApplicationUtils.getProperty("home") + "\\config\\connector-info.settings");
		
		ConnectionManager conn_manager = ConnectionManager.getConnectionManager();
		
		Destination dest = new Destination("http://192.168.2.51:2000/");
		dest.setCredentials(AuthScope.ANY_REALM, "USERNAME", "PASSWORD");
		logger.debug("Getting Connector");
		
		// The cast assumes the manager returns an HttpConnector for this destination. Any other
		// connector type throws ClassCastException here.
		HttpConnector conn = (HttpConnector) conn_manager.getConnector(dest);
		logger.debug("Getting Connector");
		// A null connector is only logged; it does not count as a failure.
		if (conn != null) {
			try {
				// The response bytes are decoded with the platform default charset.
				System.out.println(new String(conn.getBytes(dest)));
			} catch (Exception e) {
				logger.error("Error in reading response", e);
			}
		} else {
			logger.debug("Did no get connector");
		}
		
	}
	
	/**
	 * The second test case that is mainly a multi thread test case and tries to test the connection 
	 * manager and the HTTP connector for the behaviour when multiple threads are used at an instance.
	 */
	static void testCN2() {
		
		Thread workerThread = null;
		// The threads are started and not joined, so this method returns before their requests
		// finish. The variable keeps only the last thread started.
		workerThread = new Thread(new MultiThreadTestCase("http://sample-host.example:2095", ""));
		
		workerThread.start();
		
		workerThread = new Thread(new MultiThreadTestCase("http://www.google.com", "mail"));
		workerThread.start();
		workerThread = new Thread(new MultiThreadTestCase("http://www.sample-host.example", ""));
		workerThread.start();
		workerThread = new Thread(new MultiThreadTestCase("http://www.tata.com", ""));
		workerThread.start();
		workerThread = new Thread(new MultiThreadTestCase("http://www.nest.com", ""));
		workerThread.start();
		workerThread = new Thread(new MultiThreadTestCase("http://192.168.2.121:8080/DBTest/Connections", ""));
		workerThread.start();
	}
}
