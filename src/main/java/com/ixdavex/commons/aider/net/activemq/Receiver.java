/*
 * Listens on one ActiveMQ queue and forwards each message to a ReceiverListener. The constructor
 * opens the connection, a client-acknowledge session and a receiver with this object as its
 * message listener. From then on, delivery runs on a thread the JMS provider manages. stop and
 * start pause and resume delivery by stopping and starting the connection. With a null queue name
 * nothing is opened, and start and stop do nothing.
 */
package com.ixdavex.commons.aider.net.activemq;

import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueReceiver;
import javax.jms.QueueSession;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.log4j.Logger;

public class Receiver implements MessageListener
{
  private ActiveMQConnectionFactory factory = null;
  private QueueConnection connection = null;
  private QueueSession session = null;
  private Queue rQueue = null;
  private QueueReceiver receiver = null;
  private ReceiverListener listener = null;
  private static Logger logger = null;
  private String queue = null;
  
  static
  {
    logger = Logger.getLogger(Receiver.class);
  }
  public Receiver(String queueName, String URL, ReceiverListener listener)
  {
    try
    {
      // Assigned before any JMS setup, because messages can reach onMessage as soon as the
      // listener is registered below.
      this.listener = listener;
      factory = new ActiveMQConnectionFactory(URL);
      // The queue field is set only here, and start and stop test it as their sign that setup was
      // attempted.
      if(queueName != null)
      {
        queue = queueName;
        connection = factory.createQueueConnection();
        connection.start();
        session = connection.createQueueSession(false, QueueSession.CLIENT_ACKNOWLEDGE);
        rQueue = session.createQueue(queue);
        receiver = session.createReceiver(rQueue);
        receiver.setMessageListener(this);
        logger.debug("Receiver, the receiver connection started");
      }
    }
    catch (Exception e)
    {
      logger.error("Receiver, ", e);
      // A connection opened before the failure is closed again.
      try
      {
        if(connection != null) connection.close();
      }
      catch (Exception ex)
      {
        logger.error("Receiver, ", ex);
      }
    }
  }
  @Override
  protected void finalize() throws Throwable
  {
    super.finalize();
    // Closes in the reverse order of creation: receiver, then session, then connection.
    receiver.close();
    session.close();
    connection.stop();
    connection.close();
  }
  /**
   * Starts delivery again on the receiver's connection after stop; it already began when the
   * constructor registered the message listener.
   */
  public void start ()
  {
    try
    {
      if(queue != null)
      {
        connection.start();
        logger.info("Receiver started listening . . .");
        logger.debug("start, starting the connection");
      }
    }
    catch (Exception e)
    {
      logger.error("start, ", e);
    }
  }
  public void stop ()
  {
    try
    {
      if(queue != null)
      {
        // Pauses delivery to the listener until start; messages sent meanwhile wait on the queue.
        connection.stop();
        logger.info("Receiver shutting down . . .");
        logger.debug("stop, stopping the connection");
      }
    }
    catch (Exception e)
    {
      logger.error("stop, ", e);
    }
  }
  @Override
  public void onMessage(Message msg)
  {
    try
    {
      logger.debug("onMessage, received message : "+msg);
      // Exceptions from the listener are logged here rather than passed back to the JMS provider.
      listener.onReceive(msg);      
    }
    catch (Exception e)
    {
      logger.error("onMessage, ", e);
    }
  }
}
