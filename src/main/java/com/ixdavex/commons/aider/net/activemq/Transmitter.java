/*
 * Sends text or serializable object messages to named ActiveMQ queues over one connection and one
 * auto-acknowledge session, both opened in the constructor. Each transmit call resolves the
 * destination name to a Queue, looking it up in the queues map or else creating it from the
 * session. It then builds a fresh sender, sends one message and closes the sender. The two
 * transmit methods differ only in the message type they build.
 */
package com.ixdavex.commons.aider.net.activemq;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import javax.jms.JMSException;
import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.TextMessage;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.log4j.Logger;

public class Transmitter
{
  private ActiveMQConnectionFactory factory = null;
  private QueueConnection connection = null;
  private QueueSession session = null;
  private Map<String, Queue> queues = null;
  
  private static Logger logger = null;
  static
  {
    logger = Logger.getLogger(Transmitter.class);
  }
  /**
   * Failures here are only logged and can leave session or connection null. A later transmit then
   * fails and returns false.
   */
  public Transmitter (String URL)
  {
    try
    {
      queues = new HashMap<String, Queue>();
      factory = new ActiveMQConnectionFactory(URL);
      connection = factory.createQueueConnection();
      connection.start();
      // The session is non-transacted with auto acknowledge, so each send goes out at once without
      // a commit.
      session = connection.createQueueSession(false, QueueSession.AUTO_ACKNOWLEDGE);
      logger.debug("Transmitter, initiated transmitter");
    }
    catch (Exception e)
    {
      logger.error("Transmitter, ", e);
    }
  }
  @Override
  protected void finalize() throws Throwable
  {
    super.finalize();
    queues.clear();
    session.close();
    connection.stop();
    connection.close();
  }
  /**
   * Returns true only once the message is sent; a null destination, an unset queue map or any
   * failure gives false and is only logged. Calls are serialized, as the one session allows a
   * single thread at a time.
   */
  public synchronized boolean transmit (String destination, String msg)
  {
    boolean transmitted = false;
    Queue sQueue = null;
    QueueSender sender = null;
    
    try
    {
      if(destination != null)
      {
        if(queues != null)
        {
          synchronized (queues)
          {
            if(!queues.containsKey(destination))
            {
              sQueue = session.createQueue(destination);
            }
            else
            {
              sQueue = queues.get(destination);
            }
          }
          // A new sender is made for each call and closed after a successful send.
          sender = session.createSender(sQueue);
          TextMessage txtMsg = session.createTextMessage(msg);
          sender.send(txtMsg);
          logger.debug("transmit, transmitting message : "+msg);
          // Set before the close, so a failure while closing the sender still logs an error yet
          // returns true.
          transmitted = true;          
          sender.close();
        }
      }
    }
    catch (JMSException je)
    {
      logger.error("transmit, ", je);
    }
    catch (Exception e)
    {
      logger.error("transmit, ", e);
    }
    return transmitted;
  }
  
  /**
   * Same flow as the text variant, but it wraps msg in an ObjectMessage. msg and everything it
   * refers to must therefore be serializable, otherwise the call fails and returns false.
   */
  public synchronized boolean transmit (String destination, Serializable msg)
  {
    boolean transmitted = false;
    Queue sQueue = null;
    QueueSender sender = null;
    
    try
    {
      if(destination != null)
      {
        if(queues != null)
        {
          synchronized (queues)
          {
            if(!queues.containsKey(destination))
            {
              sQueue = session.createQueue(destination);
            }
            else
            {
              sQueue = queues.get(destination);
            }
          }
          sender = session.createSender(sQueue);
          ObjectMessage txtMsg = session.createObjectMessage(msg);
          sender.send(txtMsg);
          logger.debug("transmit, transmitting message : "+msg);
          transmitted = true;          
          sender.close();
        }
      }
    }
    catch (JMSException je)
    {
      logger.error("transmit, ", je);
    }
    catch (Exception e)
    {
      logger.error("transmit, ", e);
    }
    return transmitted;
  }
}
