/*
 * Enumerates the two connection kinds, http and tcp.
 */
package com.ixdavex.commons.aider.net;

public enum ConnectionType
{
  http,tcp
}
