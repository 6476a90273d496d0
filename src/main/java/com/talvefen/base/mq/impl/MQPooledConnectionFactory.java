/*
 * Keeps one ActiveMQ PooledConnectionFactory per broker URL in a static map shared across the JVM,
 * and creates each pool on its first request. MQServiceImpl borrows its send connections from
 * these pools. URLs are matched as exact strings, so two spellings of one broker get separate
 * pools.
 */
package com.talvefen.base.mq.impl;

import java.util.Enumeration;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.pool.PooledConnectionFactory;

/**
 * 一个JVM里面，每种类型的BrokerURL只有一个PooledConnectionFactory
 * 
 *
 */
public class MQPooledConnectionFactory {
	/**
	 * Keys are the raw URLs, and ConcurrentHashMap rejects a null key, so callers check for blank
	 * URLs before asking.
	 */
	private static final ConcurrentHashMap<String, PooledConnectionFactory> poolConnectionFactories = new ConcurrentHashMap<String, PooledConnectionFactory>();

	/**
	 * 根据给定的brokerURL，获取对应的PooledConnectionFactory，没有则创建一个新的
	 * 
	 * @param brokerURL
	 * @return
	 */
	public static PooledConnectionFactory getPooledConnectionFactory(
			String brokerURL) {
		// computeIfAbsent creates at most one pool per URL even when threads ask at the same time.
		PooledConnectionFactory poolFactory = poolConnectionFactories
				.computeIfAbsent(brokerURL, MQPooledConnectionFactory::createPooledConnectionFactory);

		return poolFactory;
	}

	private static PooledConnectionFactory createPooledConnectionFactory(
			String brokerURL) {
		ActiveMQConnectionFactory activeMQConnectionFactory = new ActiveMQConnectionFactory();
		activeMQConnectionFactory.setBrokerURL(brokerURL);
		// Async send is the default for connections from this pool; the byte-sending methods in
		// MQServiceImpl set it themselves on each borrowed connection.
		activeMQConnectionFactory.setUseAsyncSend(true);

		PooledConnectionFactory pooledConnectionFactory = new PooledConnectionFactory(
				activeMQConnectionFactory);
		int maximumActive = 10;
		pooledConnectionFactory.setMaximumActive(maximumActive);

		return pooledConnectionFactory;
	}

	/**
	 * 对象被gc的时候关闭所有的poolConnectionFactories
	 */
	@Override
	protected void finalize() throws Throwable {
		// The map is static, so finalizing any one instance stops and removes every pool; later
		// calls to getPooledConnectionFactory build fresh ones.
		Enumeration<String> enumerations = poolConnectionFactories.keys();
		while (enumerations.hasMoreElements()) {
			String brokerURL = enumerations.nextElement();
			PooledConnectionFactory poolFactory = poolConnectionFactories
					.remove(brokerURL);
			poolFactory.stop();
		}

		super.finalize();
	}
}
