/*
 * Spring service that sends ObjectMessage and BytesMessage payloads to ActiveMQ queues and
 * attaches listeners to queues. Each send borrows a connection from the per-URL pool in
 * MQPooledConnectionFactory, opens a session and producer, sends, then closes the session and
 * returns the connection. The default-server methods only check the configured URL and then
 * delegate to the explicit-URL methods. Listener registration uses its own unpooled connection and
 * leaves it running.
 */
package com.talvefen.base.mq.impl;

import com.talvefen.base.config.ConfigureFile;
import com.talvefen.base.constant.ConfigConstantBase;
import com.talvefen.base.mq.MQService;

import java.io.Serializable;

import javax.jms.BytesMessage;
import javax.jms.Connection;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.MessageProducer;
import javax.jms.ObjectMessage;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.pool.PooledConnection;
import org.apache.activemq.pool.PooledConnectionFactory;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.stereotype.Service;

@Service("mqService")
public class MQServiceImpl implements MQService {
	/**
	 * Read once when the class loads, so a configuration change needs a restart; a blank value
	 * makes every default-server method return false.
	 */
	private static final String mqBrokerUrl = ConfigureFile.getInstance()
			.getProperty(ConfigConstantBase.MQ_BROKER_URL);

	private static Logger logger = Logger.getLogger(MQServiceImpl.class);

	@Override
	public boolean sendObjectMessageToDefaultServer(String queueName,
                                                           Serializable object) {
		if (StringUtils.isNotBlank(mqBrokerUrl)) {
			return sendObjectMessage(mqBrokerUrl, queueName, object);
		} else {
			return false;
		}
	}

	@Override
	public boolean sendObjectMessage(String brokerURL, String queueName,
                                            Serializable object) {
		boolean result = false;

		if (StringUtils.isBlank(brokerURL) || StringUtils.isBlank(queueName)
				|| object == null) {
			return result;
		}

		Connection conn = null;
		Session session = null;

		try {
			PooledConnectionFactory poolFactory = MQPooledConnectionFactory
					.getPooledConnectionFactory(brokerURL);

			// Closing this connection in finally hands it back to the pool rather than ending the
			// broker link.
			conn = poolFactory.createConnection();
			// The connection is never started, because JMS only needs start() to receive messages,
			// not to send them.
			session = conn.createSession(false, Session.AUTO_ACKNOWLEDGE);
			Destination destination = session.createQueue(queueName);
			MessageProducer producer = session.createProducer(destination);

			ObjectMessage objectMessage = session.createObjectMessage();
			objectMessage.setObject(object);

			// Whether this send waits for the broker depends on the async flag already set on the
			// underlying connection, because this method does not set it.
			producer.send(objectMessage);
			result = true;
		} catch (JMSException e) {
			logger.error(e);
		} finally {
			// The session is closed before its connection, which goes back to the pool even if the
			// session's close fails. A failure while closing is logged only and does not change the
			// result.
			try {
				try {
					if (session != null) {
						session.close();
					}
				} finally {
					if (conn != null) {
						conn.close();
					}
				}
			} catch (JMSException e) {
				logger.error(e);
			}
		}

		return result;
	}

	@Override
	public boolean sendByteMessageToDefaultServer(String queueName,
			byte[] byteArray) {
		// Like the explicit-URL overload without a flag, this sends asynchronously by default.
		return sendByteMessageToDefaultServer(queueName, byteArray, true);
	}

	@Override
	public boolean sendByteMessageToDefaultServer(String queueName, byte[] byteArray, boolean isAsync) {
		if (StringUtils.isNotBlank(mqBrokerUrl)) {
			return sendByteMessage(mqBrokerUrl, queueName, byteArray, isAsync);
		} else {
			return false;
		}
	}

	@Override
	public boolean sendByteMessage(String brokerURL, String queueName,
                                          byte[] byteArray) {
		return sendByteMessage(brokerURL, queueName,
                byteArray, true);
	}

	@Override
	public boolean sendByteMessage(String brokerURL, String queueName,
			byte[] byteArray, boolean isAsync) {
		boolean result = false;

		if (StringUtils.isBlank(brokerURL) || StringUtils.isBlank(queueName)
				|| byteArray == null || byteArray.length == 0) {
			return result;
		}

		Connection conn = null;
		Session session = null;

		try {
			PooledConnectionFactory poolFactory = MQPooledConnectionFactory
					.getPooledConnectionFactory(brokerURL);

			conn = poolFactory.createConnection();
			((PooledConnection) conn).getConnection().setUseAsyncSend(isAsync);
			session = conn.createSession(false, Session.AUTO_ACKNOWLEDGE);

			Destination destination = session.createQueue(queueName);
			MessageProducer producer = session.createProducer(destination);

			BytesMessage bytesMessage = session.createBytesMessage();
			// The whole array is written into the message body, and its length was checked above
			// to be non-zero.
			bytesMessage.writeBytes(byteArray);

			producer.send(bytesMessage);
			result = true;
		} catch (JMSException e) {
			logger.error(e);
		} finally {
			try {
				try {
					if (session != null) {
						session.close();
					}
				} finally {
					if (conn != null) {
						conn.close();
					}
				}
			} catch (JMSException e) {
				logger.error(e);
			}
		}

		return result;
	}

	@Override
	public boolean registerMessageListenerToDefaultServer(String queueName,
                                                                 MessageListener listener) {
		if (StringUtils.isNotBlank(mqBrokerUrl)) {
			return registerMessageListener(mqBrokerUrl, queueName, listener);
		} else {
			return false;
		}
	}

	@Override
	public boolean sendByteMessageUnderTransaction(String brokerURL,
                                                          String queueName, byte[] byteArray) {
		boolean result = false;

		if (StringUtils.isBlank(brokerURL) || StringUtils.isBlank(queueName)
				|| byteArray == null || byteArray.length == 0) {
			return result;
		}

		Connection conn = null;
		Session session = null;

		try {
			PooledConnectionFactory poolFactory = MQPooledConnectionFactory
					.getPooledConnectionFactory(brokerURL);

			conn = poolFactory.createConnection();
			// synchronous send while committing the transaction, async restored afterwards
			((PooledConnection) conn).getConnection().setUseAsyncSend(false);
			// With transacted set to true the acknowledge mode is ignored; sends are held until
			// commit.
			session = conn.createSession(true, Session.SESSION_TRANSACTED);

			Destination destination = session.createQueue(queueName);
			MessageProducer producer = session.createProducer(destination);

			BytesMessage bytesMessage = session.createBytesMessage();
			bytesMessage.writeBytes(byteArray);

			producer.send(bytesMessage);
			// Nothing reaches the queue until commit; if the send or commit throws, result stays
			// false and closing the uncommitted session in finally rolls it back.
			session.commit();
			result = true;
		} catch (JMSException e) {
			logger.error(e);
		} finally {
			try {
				try {
					if (session != null) {
						session.close();
					}
				} finally {
					// Async send is restored before the connection returns to the pool, even when
					// the send failed.
					if (conn != null) {
						((PooledConnection) conn).getConnection().setUseAsyncSend(true);
						conn.close();
					}
				}
			} catch (JMSException e) {
				logger.error(e);
			}
		}

		return result;
	}

	/**
	 * 注册监听器，监听从broker过来的queueName队列的消息， 并用listener里的onMessage方法处理
	 */
	@Override
	public boolean registerMessageListener(String brokerURL, String queueName,
                                                  MessageListener listener) {
		boolean result = false;

		if (StringUtils.isBlank(brokerURL) || StringUtils.isBlank(queueName)
				|| listener == null) {
			return result;
		}

		Connection connection = null;
		Session session = null;

		try {
			// A new unpooled factory is made on each call, so every registration gets its own
			// connection, and calling twice on one queue adds a second consumer that shares the
			// messages.
			ActiveMQConnectionFactory connectionFactory = new ActiveMQConnectionFactory(
					brokerURL);
			connection = connectionFactory.createConnection();
			// The connection must be started before the consumer can deliver anything to the
			// listener.
			connection.start();
			session = connection.createSession(false,
					Session.AUTO_ACKNOWLEDGE);

			Destination destination = session.createQueue(queueName);
			MessageConsumer consumer = session.createConsumer(destination);
			// On success the connection and session stay open so the listener keeps receiving;
			// nothing in this class closes them later.
			consumer.setMessageListener(listener);
			result = true;
		} catch (JMSException e) {
			logger.error(e);
			// a connection that cannot take the listener is closed, with its threads
			try {
				if (connection != null) {
					connection.close();
				}
			} catch (JMSException closeException) {
				logger.error(closeException);
			}
		}

		return result;
	}
}
