/*
 * Callback that Receiver invokes with each message it takes from its queue.
 */
package com.ixdavex.commons.aider.net.activemq;

import javax.jms.Message;

public interface ReceiverListener
{
  public void onReceive (Message msg);
}
