/*
 * Pairs a Transmitter and a Receiver on the same broker URL. Subclasses supply onReceive, which
 * gets every message arriving on the given queue.
 */
package com.ixdavex.commons.aider.net.activemq;

public abstract class Transceiver implements ReceiverListener
{
  private Transmitter transmitter = null;
  private Receiver receiver = null;
  
  public Transceiver(String queue, String URL)
  {
    transmitter = new Transmitter (URL);
    receiver = new Receiver(queue, URL, this);
  }
  public Transmitter getTransmitter()
  {
    return transmitter;
  }
  public Receiver getReceiver()
  {
    return receiver;
  }
}
