/*
 * Decides whether a destination goes through the HTTP connection path: canHandle returns true only
 * when the destination's protocol is the http connection type, and false for any other.
 */
package com.ixdavex.commons.aider.net.http;

import com.ixdavex.commons.aider.net.ConnectionPolicy;
import com.ixdavex.commons.aider.net.ConnectionType;
import com.ixdavex.commons.aider.net.Destination;

import org.apache.log4j.Logger;

public class HttpConnectionPolicy extends ConnectionPolicy {
	
	private Logger logger = Logger.getLogger(HttpConnectionPolicy.class);

	@Override
	protected boolean canHandle(Destination dest) {
		logger.debug("canHandle, inside the canHandle method");
		if(dest.getProtocol() == ConnectionType.http) {
			return true;
		}
		return false;
	}
}
