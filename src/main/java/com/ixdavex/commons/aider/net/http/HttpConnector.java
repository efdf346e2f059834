/*
 * Sends GET, POST and PUT requests to a destination's URL. All calls on one instance share one
 * Commons HttpClient backed by a multi-threaded connection manager. Each request method builds a
 * fresh method object. It copies the destination's credentials into the client's shared state when
 * both auth scope and credential are set, executes the request and reads the response. post,
 * getBytes and put release their connection in finally, so each copies what it needs from the
 * response first. setTimeout changes timeouts on the shared manager, so every later request on
 * this connector uses them.
 */
package com.ixdavex.commons.aider.net.http;

import com.ixdavex.commons.aider.net.Connector;
import com.ixdavex.commons.aider.net.Destination;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.apache.commons.httpclient.DefaultHttpMethodRetryHandler;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpConnectionManager;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.InputStreamRequestEntity;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.PutMethod;
import org.apache.commons.httpclient.methods.RequestEntity;
import org.apache.commons.httpclient.params.HttpMethodParams;
import org.apache.log4j.Logger;

public class HttpConnector extends Connector {
	
	private HttpClient http = null;
	private HttpConnectionManager connectionManager = null;
	private Logger logger = Logger.getLogger(HttpConnector.class);
	
	public HttpConnector() {
		logger.debug("HttpConnector, inside the constructor");
		// A multi-threaded manager lets concurrent calls on the same connector each take their own
		// pooled connection.
		connectionManager = new MultiThreadedHttpConnectionManager();
		http = new HttpClient(connectionManager);
	}
	
	public InputStream getStream(Destination dest) throws Exception {
		GetMethod get = new GetMethod(dest.getURL());
		try {
			logger.debug("getStream, inside the get method");
			if((dest.getAuthScope()!=null) && (dest.getCredential()!=null)) {
				// Credentials are stored in the client's shared state, not on the request, so they
				// stay set for later requests on this connector whose auth scope matches.
				http.getState().setCredentials(dest.getAuthScope(), dest.getCredential());
				get.setDoAuthentication(true);
			}
			
			http.executeMethod(get);
			
			// The stream reads from the open response, and this method does not release the
			// connection.
			return get.getResponseBodyAsStream();
		}
		catch (Exception ex) {
			logger.error("getStream, ", ex);
			throw ex;
		}
	}
	
	@Override
	public byte[] post(Destination dest, String contentType, byte[] message) throws Exception {
		logger.debug("post, inside the post method");
		PostMethod post = new PostMethod(dest.getURL());
		try {
			if((dest.getAuthScope()!=null) && (dest.getCredential()!=null)) {
				http.getState().setCredentials(dest.getAuthScope(), dest.getCredential());
				post.setDoAuthentication(true);
			}
			ByteArrayInputStream in = new ByteArrayInputStream(message);
			RequestEntity entity = new InputStreamRequestEntity(in);
			post.setRequestEntity(entity); 
			post.setRequestHeader("Content-type", contentType);
			// Only status 200 yields the body. Any other status, 201 or 204 included, is logged
			// and the method falls through to return null.
			int ret = http.executeMethod(post);
			if(ret == HttpStatus.SC_OK) {
				byte[] bytes = post.getResponseBody();
				logger.debug("post, data fetched from url " + dest.getURL() + " : " + bytes);
				return bytes;
			}
			else {
				logger.debug("post, http error : " + ret);
			}
		}
		catch (Exception ex) {
			logger.error("post, ", ex);
			throw ex;
		}
		finally {
			// This runs after the body has been copied into a byte array, so the returned array
			// stays usable.
			post.releaseConnection();
			logger.debug("post, released connection");
		}
		return null;
	}
	@Override
	public byte[] getBytes(Destination dest) throws Exception {
		GetMethod get = new GetMethod(dest.getURL());
		try {
			if((dest.getAuthScope()!=null) && (dest.getCredential()!=null)) {
				http.getState().setCredentials(dest.getAuthScope(), dest.getCredential());
				get.setDoAuthentication(true);
			}
			logger.debug("getBytes, The http client is about to get from the server");
			// Retries a failed GET up to two times, but not once the request has been fully sent.
			get.getParams().setParameter(HttpMethodParams.RETRY_HANDLER, new DefaultHttpMethodRetryHandler(2, false));
			http.executeMethod(get);
			// The body is returned whatever the status code was.
			byte[] bytes = get.getResponseBody();
			logger.debug("getBytes, data fetched from url " + dest.getURL() + " : " + bytes);
			return bytes;
		}
		catch (Exception ex) {
			logger.error("getBytes, ", ex);
			throw ex;
		}
		finally {
			get.releaseConnection();
			logger.debug("getBytes, released connection");
		}
	}

	/**
	 * Uploads to the destination URL joined to the filename by a slash, e.g. base dir and file
	 * a.txt give dir/a.txt. Returns true only for status 200 and false for any other status.
	 */
	@Override
	public boolean put(Destination dest, String filename, InputStream in)
			throws Exception {
		// Do HTTP PUT method
		PutMethod put = new PutMethod(dest.getURL() + "/" + filename);
		try {
			if((dest.getAuthScope()!=null) && (dest.getCredential()!=null)) {
				http.getState().setCredentials(dest.getAuthScope(), dest.getCredential());
				put.setDoAuthentication(true);
			}
			RequestEntity entity = new InputStreamRequestEntity(in);
			put.setRequestEntity(entity);
			int status = http.executeMethod(put);
			if(status == HttpStatus.SC_OK) {
				logger.debug("put, Upload complete, response = " + put.getResponseBodyAsString());
				return true;
			}
			else {
				logger.debug("put, " + HttpStatus.getStatusText(status));
			}
		}
		catch (Exception ex) {
			logger.error("put, ", ex);
			throw ex;
		}
		finally {
			put.releaseConnection();
			logger.debug("put, released connection");
		}
		return false;
	}
	
	/**
	 * The same value, in milliseconds, sets both the socket read timeout and the connect timeout
	 * on the shared manager.
	 */
	protected void setTimeout(int timeout) {
		connectionManager.getParams().setSoTimeout(timeout);
		connectionManager.getParams().setConnectionTimeout(timeout);
	}
	
}
