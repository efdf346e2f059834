/*
 * Holds one lazily built set of connectors and hands out the first one whose policy accepts a
 * destination. getConnectionManager builds the single instance on first use. That instance reads
 * the connector-config property and passes that file to ConnectorClassLoader.loadXml. getConnector
 * then scans the loaded list in the order the file lists the connections.
 */
package com.ixdavex.commons.aider.net;

import com.ixdavex.commons.aider.ApplicationUtils;
import com.ixdavex.commons.aider.exceptions.ConnectorConfigurationNotFoundException;

import java.util.Iterator;
import java.util.Vector;

import org.apache.log4j.Logger;

public class ConnectionManager
{
  /**
   * Volatile so that other threads see a fully built instance after the double-checked test in
   * getConnectionManager.
   */
  private static volatile ConnectionManager instance = null;
  private static Object lock = new Object();
  
  private Vector<Connector> connectors = null;
  private static Logger logger = null;
  static
  {
    logger = Logger.getLogger(ConnectionManager.class);
  }
  /**
   * Only the missing-property case escapes the constructor. Any other failure is just logged,
   * which leaves connectors null, so getConnector later returns null.
   */
  private ConnectionManager () throws ConnectorConfigurationNotFoundException
  {
    try
    {
      logger.debug("ConnectionManager, inside the constructor");
      String config = ApplicationUtils.getProperty("connector-config");
      if(config == null)
      {
        throw new ConnectorConfigurationNotFoundException();
      }
      logger.info("Connection manager loading configuration file [ " 
                      +config+" ]");
      connectors = ConnectorClassLoader.loadXml(config);
    }
    catch (Exception e)
    {
      if(e instanceof ConnectorConfigurationNotFoundException)
      {
        logger.info("Connection manager configuration load failed");
        throw (ConnectorConfigurationNotFoundException) e;
      }
      logger.error("ConnectionManager, ", e);
    }
  }
  
  public static ConnectionManager getConnectionManager() 
      throws ConnectorConfigurationNotFoundException
  {
    logger.debug("getConnectionManager, inside getConnectionManager");
    // If the constructor throws, instance stays null, so the next call tries the load again.
    if(instance == null)
    {
      synchronized (lock)
      {
        if(instance == null)
        {
          instance = new ConnectionManager();
        }
      }
    }
    return instance;
  }
  
  public Connector getConnector (Destination destination)
  {
    try
    {
      logger.debug("getConnector, inside getConnector method");
      Iterator<Connector> iterator = connectors.iterator();
      while(iterator.hasNext())
      {
        Connector connector = iterator.next();
        // The first match wins: if two connectors both accept a destination, the one listed
        // earlier in the file is returned.
        if(connector.canHandle(destination))
        {
          return connector;
        }
      }
    }
    catch (Exception e)
    {
      logger.error("getConnector, ", e);
    }
    return null;
  }
}
