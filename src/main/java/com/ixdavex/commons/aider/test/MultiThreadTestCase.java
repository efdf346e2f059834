/*
 * Runnable that each test thread runs against one URL. It builds a Destination, adds credentials
 * for one host, asks the shared ConnectionManager for a connector and logs whether one came back.
 * The parameter string is only logged.
 */
package com.ixdavex.commons.aider.test;

import com.ixdavex.commons.aider.net.ConnectionManager;
import com.ixdavex.commons.aider.net.Connector;
import com.ixdavex.commons.aider.net.Destination;

import org.apache.log4j.Logger;

/**
 * This class tests a multi threaded scenario of ConnectionManager.
 */
public class MultiThreadTestCase implements Runnable {

	Logger logger = Logger.getLogger("com.ixdavex.connectionmanager.CNMultiThreadTestCase");
	String destination;
	String parameter;
	
	public MultiThreadTestCase(String dest, String param) {
		logger.debug("Inside Contructor " + dest);
		logger.debug("Inside Contructor " + param);
		destination = dest;
		parameter = param;
	}
	
	@Override
	public void run() {
		Destination dest = null;
		byte[] resp = null;
		logger.debug(dest);
		logger.debug("Getting Connection manager");
		logger.debug(destination);
		logger.debug(parameter);
		dest = new Destination(destination);
		if (destination.toLowerCase().indexOf("sample-host.example:2095") > 0) {
			dest.setCredentials("WebMail", "user@sample-host.example", "PASSWORD");
		}
		logger.debug("Getting Connector");
		try {
			logger.debug("Started running");
			ConnectionManager conn_manager = ConnectionManager.getConnectionManager();
			Connector conn = conn_manager.getConnector(dest);
			if (conn != null) {
				logger.debug("Got Connector");
				if (resp != null) {
					try {
						logger.debug("Got Response");
					} catch (Exception e) {
						logger.error("Error in reading response", e);
					}
				} else {
					logger.debug("Response is null");
				}
			} else {
				logger.debug("Not able to get a connection object");
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

}
