/*
 * Abstract rule that a Connector consults to decide whether it accepts a given destination.
 */
package com.ixdavex.commons.aider.net;

public abstract class ConnectionPolicy
{
  protected abstract boolean canHandle (Destination destination);
}
