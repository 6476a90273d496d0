/*
 * Tests MQServiceImpl against an embedded ActiveMQ broker started once for the class, without
 * persistence or JMX. Messages sent to a queue name reach a listener registered on that name, and
 * the default-server methods reach the broker whose URL was loaded into the configuration.
 */
package com.talvefen.base.mq;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.talvefen.base.mq.impl.MQServiceImpl;
import com.talvefen.base.util.PropertiesUtil;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.jms.BytesMessage;
import javax.jms.Message;
import javax.jms.ObjectMessage;

import org.apache.activemq.broker.BrokerService;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class MQServiceTest {

	private static BrokerService broker;
	private static String url;
	private static MQService mq;

	@BeforeClass
	public static void startBroker() throws Exception {
		broker = new BrokerService();
		broker.setPersistent(false);
		broker.setUseJmx(false);
		// Port 0 lets the system pick a free port, and the publishable string carries the real
		// address.
		url = broker.addConnector("tcp://127.0.0.1:0").getPublishableConnectString();
		broker.start();
		// MQServiceImpl reads mq.broker.url when its class loads
		PropertiesUtil.loadProperties(("mq.broker.url=" + url).getBytes(StandardCharsets.UTF_8));
		mq = new MQServiceImpl();
	}

	@AfterClass
	public static void stopBroker() throws Exception {
		broker.stop();
	}

	private static byte[] body(Message message) throws Exception {
		BytesMessage bytesMessage = (BytesMessage) message;
		// The body length is a long, cast to size the buffer.
		byte[] body = new byte[(int) bytesMessage.getBodyLength()];
		bytesMessage.readBytes(body);
		return body;
	}

	@Test
	public void messagesReachTheListener() throws Exception {
		BlockingQueue<Message> received = new LinkedBlockingQueue<Message>();
		assertTrue(mq.registerMessageListener(url, "mq.named", received::add));
		assertTrue(mq.sendObjectMessage(url, "mq.named", "an object"));
		// A poll that times out gives null, which makes the cast-and-read fail with an exception.
		assertEquals("an object", ((ObjectMessage) received.poll(10, TimeUnit.SECONDS)).getObject());
		// Every send variant goes to the same queue, so each message is read in the order it was
		// sent.
		assertTrue(mq.sendByteMessage(url, "mq.named", new byte[] { 1 }));
		assertArrayEquals(new byte[] { 1 }, body(received.poll(10, TimeUnit.SECONDS)));
		assertTrue(mq.sendByteMessage(url, "mq.named", new byte[] { 2 }, false));
		assertArrayEquals(new byte[] { 2 }, body(received.poll(10, TimeUnit.SECONDS)));
		assertTrue(mq.sendByteMessageUnderTransaction(url, "mq.named", new byte[] { 3 }));
		assertArrayEquals(new byte[] { 3 }, body(received.poll(10, TimeUnit.SECONDS)));
	}

	@Test
	public void defaultServerComesFromConfiguration() throws Exception {
		BlockingQueue<Message> received = new LinkedBlockingQueue<Message>();
		assertTrue(mq.registerMessageListenerToDefaultServer("mq.default", received::add));
		assertTrue(mq.sendObjectMessageToDefaultServer("mq.default", 42));
		// The Integer 42 comes back equal through Java serialization.
		assertEquals(42, ((ObjectMessage) received.poll(10, TimeUnit.SECONDS)).getObject());
		assertTrue(mq.sendByteMessageToDefaultServer("mq.default", new byte[] { 4 }));
		assertArrayEquals(new byte[] { 4 }, body(received.poll(10, TimeUnit.SECONDS)));
		assertTrue(mq.sendByteMessageToDefaultServer("mq.default", new byte[] { 5 }, false));
		assertArrayEquals(new byte[] { 5 }, body(received.poll(10, TimeUnit.SECONDS)));
	}

	@Test
	public void blankQueueOrEmptyBytesGiveFalse() {
		// A blank or empty queue name, or an empty byte array, gives false instead of throwing.
		assertFalse(mq.sendObjectMessage(url, " ", "x"));
		assertFalse(mq.sendByteMessage(url, "", new byte[] { 1 }));
		assertFalse(mq.sendByteMessage(url, "mq.named", new byte[0], false));
		assertFalse(mq.sendByteMessageUnderTransaction(url, "mq.named", new byte[0]));
		assertFalse(mq.registerMessageListener(url, "", message -> { }));
	}
}
