/*
 * Splits a URL string once, at construction, into scheme, host, port and the text after the host,
 * and keeps each part for the getters. A parse failure is only logged, so fields not yet reached
 * keep their defaults of localhost, port 80 and a null protocol. setCredentials later pairs the
 * credentials with an AuthScope built from the parsed host and port.
 */
package com.ixdavex.commons.aider.net;

import org.apache.commons.httpclient.Credentials;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.log4j.Logger;

public class Destination
{
  private String url = null;
  private ConnectionType protocol;
  private String host = "localhost";
  private int port = 80;
  private String servlet = null;
  private AuthScope authScope = null;
  private UsernamePasswordCredentials credentials = null;
  private Logger logger = Logger.getLogger(Destination.class); 
  public Destination(String url)
  {
    logger.debug("Destination, inside the constructor");
    this.url = url;
    parseURL(url);
  }
  private void parseURL(String url)
  {
    try
    {
      logger.debug("parseURL, inside the parseURL method");
      // Without "://" the index is -1 and substring throws, so every part keeps its default.
      String protocolName = url.substring(0,url.indexOf("://"));
      url = url.substring(url.indexOf("://")+"://".length());
      // A URL without a path after the host gets an empty one.
      if(url.indexOf("/") < 0) url = url.concat("/");
      String hostAndPort = url.substring(0, url.indexOf("/"));
      host = hostAndPort.indexOf(":") > 0?hostAndPort.substring(0, hostAndPort.indexOf(":")):hostAndPort;
      // A non-numeric port throws here, after host is already set.
      port = hostAndPort.indexOf(":") > 0?Integer.parseInt(hostAndPort.substring(hostAndPort.indexOf(":") + 1)):80;
      servlet = url.substring(url.indexOf("/") + 1);
      // valueOf is case-sensitive and throws on an unknown scheme, leaving protocol null.
      ConnectionType protocolType = ConnectionType.valueOf(protocolName);
      // Only http and tcp set protocol; any other constant leaves it null.
      switch (protocolType)
      {
        case http:
          protocol = ConnectionType.http;
        break;
        case tcp:
          protocol = ConnectionType.tcp;
        break;
        default:
      }
    }
    catch (Exception e)
    {
      logger.error("parseURL, ", e);
    }
  }
  /**
   * Call after construction; the scope uses the parsed host and port.
   */
  public void setCredentials(String realm, String username, String password)
  {
    this.credentials = new UsernamePasswordCredentials(username, password);
    this.authScope = new AuthScope(host, port, realm);
  }
  public AuthScope getAuthScope()
  {
    return this.authScope;
  }
  public Credentials getCredential()
  {
    return this.credentials;
  }
  public String getURL() 
  {
    return url;
  }
  public String getHost()
  {
    return host;
  }
  public int getPort()
  {
    return port;
  }
  public String getQueryString()
  {
    return servlet;
  }
  public ConnectionType getProtocol()
  {
    return protocol;
  }
}
