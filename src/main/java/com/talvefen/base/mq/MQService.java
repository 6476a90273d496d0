package com.talvefen.base.mq;

import java.io.Serializable;

import javax.jms.MessageListener;

/**
 * In MQServiceImpl, a blank broker URL or queue name, a null payload, a null listener,
 * or an empty byte array returns false without contacting a broker. A JMS error is logged and also
 * yields false. The default-server variants return false when no default broker is configured.
 * Byte sends without isAsync are asynchronous, so true means the send call returned, not that the
 * broker confirmed it.
 */
public interface MQService {

	/**
	 * 发送javabean到指定mq服务器的队列
	 *
	 * @param brokerURL
	 *            mq服务器地址
	 * @param queueName
	 *            接收消息的队列名称
	 * @param object
	 *            要发送的Object数据(ObjectMessage)
	 * @return true 发送成功
	 */
	boolean sendObjectMessage(String brokerURL, String queueName,
                                     Serializable object);

	/**
	 * 发送javabean到默认mq服务器的队列
	 *
	 * @param queueName
	 *            接收消息的队列名称
	 * @param object
	 *            要发送的Object数据(ObjectMessage)
	 * @return true 发送成功
	 */
	boolean sendObjectMessageToDefaultServer(String queueName,
                                                    Serializable object);

	/**
	 * 发送字节数组到指定mq服务器的队列
	 *
	 * @param brokerURL
	 *            mq服务器地址
	 * @param queueName
	 *            接收消息的队列名称
	 * @param byteArray
	 *            要发送的字节数组数据(BytesMessage)
	 * @return true 发送成功
	 */
	boolean sendByteMessage(String brokerURL, String queueName,
                                   byte[] byteArray);

	/**
	 * 发送字节数组到默认mq服务器的队列
	 * 
	 * @param queueName
	 *            接收消息的队列名称
	 * @param byteArray
	 *            要发送的字节数组数据(BytesMessage)
	 * @return true 发送成功
	 */
	boolean sendByteMessageToDefaultServer(String queueName,
                                                  byte[] byteArray);

	/**
	 * 以事务的形式发送字节数组到指定mq服务器的队列
	 *
	 * @param brokerURL
	 *            mq服务器地址
	 * @param queueName
	 *            接收消息的队列名称
	 * @param byteArray
	 *            要发送的字节数组数据
	 * @return true 发送成功
	 */
	boolean sendByteMessageUnderTransaction(String brokerURL, String queueName,
                                                   byte[] byteArray);

	/**
	 * 监听默认MQ服务器消息并做处理
	 * 
	 * @param queueName
	 *            队列名称
	 * @param listener
	 *            消息监听器，客户端实现
	 * @return true 成功
	 */
	boolean registerMessageListenerToDefaultServer(String queueName,
                                                          MessageListener listener);

	/**
	 * 监听指定MQ服务器消息并做处理
	 * 
	 * @param brokerURL
	 *            mq服务器地址
	 * @param queueName
	 *            队列名称
	 * @param listener
	 *            消息监听器，客户端实现
	 * @return true 成功
	 */
	boolean registerMessageListener(String brokerURL, String queueName,
                                           MessageListener listener);

	/**
	 * 是否异步发送字节数组到指定mq服务器的队列
	 * 
	 * @param brokerURL
	 *            mq服务器地址
	 * @param queueName
	 *            接收消息的队列名称
	 * @param byteArray
	 *            要发送的字节数组数据
	 * @param isAsync
	 *            true 异步发送 false 同步发送
	 * @return true 发送成功
	 */
	boolean sendByteMessage(String brokerURL, String queueName,
                                   byte[] byteArray, boolean isAsync);

	/**
	 * 是否异步发送字节数组到默认mq服务器的队列
	 *
	 * @param queueName
	 *            接收消息的队列名称
	 * @param byteArray
	 *            要发送的字节数组数据
	 * @param isAsync
	 *            true 异步发送 false 同步发送
	 * @return true 发送成功
	 */
	boolean sendByteMessageToDefaultServer(String queueName,
                                                  byte[] byteArray, boolean isAsync);
}
