/*
 * Base for a transport that can put, get and post data for a destination. It decides which
 * destinations it serves by delegating to the ConnectionPolicy set on it.
 */
package com.ixdavex.commons.aider.net;

import java.io.InputStream;

import org.apache.log4j.Logger;

public abstract class Connector
{
  private ConnectionPolicy policy = null;
  private Logger logger = Logger.getLogger(Connector.class);

  protected void setPolicy(ConnectionPolicy policy)
  {
    logger.debug("setPolicy, inside setPolicy method");
    this.policy = policy;
  }
  /**
   * setPolicy must run first, because a connector without a policy throws here.
   * ConnectorClassLoader sets the policy right after it creates the connector.
   */
  protected boolean canHandle (Destination destination)
  {
    logger.debug("canHandle, inside canHandle method");
    return policy.canHandle(destination);
  }
  /**
   * Receives milliseconds, since ConnectorClassLoader converts the configured seconds before
   * calling it.
   */
  protected abstract void setTimeout(int timeout);
   
  public abstract boolean put(Destination destination,
      String key, InputStream value) throws Exception;
  public abstract byte[] getBytes(Destination destination) throws Exception;
  public abstract InputStream getStream(Destination destination) throws Exception;
  public abstract byte[] post(Destination destination, String key, byte[] value) throws Exception;
}
