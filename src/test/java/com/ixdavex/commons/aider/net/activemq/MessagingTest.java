/*
 * Tests the JMS wrappers against an in-memory ActiveMQ broker named aider, which the class starts
 * and stops. Receivers hand each message to a callback that queues it, and the tests poll that
 * queue with a five-second limit, so a lost message shows up as null rather than a hang. Each test
 * uses its own destination name, so messages do not cross between tests.
 */
package com.ixdavex.commons.aider.net.activemq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.jms.Message;
import javax.jms.ObjectMessage;
import javax.jms.TextMessage;

import org.apache.activemq.broker.BrokerService;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class MessagingTest {
	/**
	 * With create=false the vm transport only connects to the broker started below and never
	 * creates one, so the broker must start first.
	 */
	private static final String URL = "vm://aider?create=false";
	private static BrokerService broker;

	@BeforeClass
	public static void startBroker() throws Exception {
		// object payloads are read only from trusted packages
		System.setProperty("org.apache.activemq.SERIALIZABLE_PACKAGES", "java.lang,java.util");
		broker = new BrokerService();
		broker.setBrokerName("aider");
		// With persistence and JMX off, the broker runs in memory without a message store or
		// management registration.
		broker.setPersistent(false);
		broker.setUseJmx(false);
		broker.start();
	}

	@AfterClass
	public static void stopBroker() throws Exception {
		broker.stop();
	}

	private static Message next(BlockingQueue<Message> received) throws InterruptedException {
		return received.poll(5, TimeUnit.SECONDS);
	}

	@Test
	public void textAndObjectMessagesReachTheReceiver() throws Exception {
		BlockingQueue<Message> received = new LinkedBlockingQueue<Message>();
		new Receiver("aider.plain", URL, received::add);
		Transmitter transmitter = new Transmitter(URL);

		assertTrue(transmitter.transmit("aider.plain", "hello"));
		assertEquals("hello", ((TextMessage) next(received)).getText());
		ArrayList<String> payload = new ArrayList<String>(Arrays.asList("a", "b"));
		// The cast selects the Serializable overload, so the list goes as an ObjectMessage;
		// ArrayList and String lie in the packages allowed above, so the receiver can read it
		// back.
		assertTrue(transmitter.transmit("aider.plain", (Serializable) payload));
		assertEquals(payload, ((ObjectMessage) next(received)).getObject());
		// A null destination makes transmit return false instead of throwing.
		assertFalse(transmitter.transmit(null, "lost"));
	}

	@Test
	public void transceiverGetsWhatItsTransmitterSends() throws Exception {
		BlockingQueue<Message> received = new LinkedBlockingQueue<Message>();
		// The transceiver listens on the destination given here, so the message from its own
		// transmitter comes back to onReceive.
		Transceiver transceiver = new Transceiver("aider.pair", URL) {
			public void onReceive(Message msg) {
				received.add(msg);
			}
		};
		transceiver.getTransmitter().transmit("aider.pair", "echo");
		assertEquals("echo", ((TextMessage) next(received)).getText());
	}

	@Test
	public void stopHoldsDeliveryUntilStart() throws Exception {
		BlockingQueue<Message> received = new LinkedBlockingQueue<Message>();
		Receiver receiver = new Receiver("aider.paused", URL, received::add);
		Transmitter transmitter = new Transmitter(URL);

		receiver.stop();
		transmitter.transmit("aider.paused", "while stopped");
		// Nothing arrives within half a second while the receiver is stopped; the message is held,
		// not dropped, and arrives after start.
		assertNull(received.poll(500, TimeUnit.MILLISECONDS));
		receiver.start();
		assertEquals("while stopped", ((TextMessage) next(received)).getText());
	}
}
