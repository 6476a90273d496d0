/*
 * Wraps one Redis list, named by key, as a queue with non-blocking pushes and pops plus blocking
 * takes from either end. afterPropertiesSet must run after the setters. It holds one connection
 * for the bean's life, used only by the blocking takes under a shared lock. When a listener is
 * set, it also starts a daemon thread that takes from the head and passes each message on. destroy
 * stops that thread before releasing the connection.
 */
package com.talvefen.base.cache.impl;

import com.talvefen.base.cache.RedisQueueListener;

import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.annotation.Scope;
import org.springframework.data.redis.connection.RedisConnection;
import org.springframework.data.redis.connection.jedis.JedisConnectionFactory;
import org.springframework.data.redis.core.BoundListOperations;
import org.springframework.data.redis.core.RedisConnectionUtils;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class RedisQueue implements InitializingBean, DisposableBean {
	private StringRedisTemplate redisTemplate;
	private String key;
	private byte[] rawKey;
	private JedisConnectionFactory connectionFactory;
	private RedisConnection connection;
	private BoundListOperations<String, String> listOperations;
	/**
	 * Serialises blocking pops on the single held connection, so the listener thread and other
	 * callers never issue commands on it at the same time.
	 */
	private Lock lock = new ReentrantLock();
	private RedisQueueListener listener;
	private Thread listenerThread;
	private boolean isClosed;

	public void setListener(RedisQueueListener listener) {
		this.listener = listener;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public void setConnectionFactory(JedisConnectionFactory jedisConnectionFactory) {
		this.connectionFactory = jedisConnectionFactory;
	}

	public void afterPropertiesSet() {
		this.connection = RedisConnectionUtils.getConnection(this.connectionFactory);
		this.redisTemplate = new StringRedisTemplate(this.connectionFactory);
		this.rawKey = this.redisTemplate.getStringSerializer().serialize(this.key);
		this.listOperations = redisTemplate.boundListOps(this.key);
		if (listener != null) {
			this.listenerThread = new ListenerThread();
			this.listenerThread.setDaemon(true);
			listenerThread.start();
		}
	}

	public String takeFromTail(int timeout) throws InterruptedException {
		lock.lockInterruptibly();
		try {
			// BRPOP waits up to timeout seconds, with 0 meaning no limit. It answers [key, value],
			// hence index 1, or nothing on timeout, which returns null.
			List<byte[]> results = this.connection.bRPop(timeout, rawKey);
			if(CollectionUtils.isEmpty(results)) {
				return null;
			}else {
				return (String)redisTemplate.getValueSerializer().deserialize(results.get(1));
			}
		}finally {
			lock.unlock();
		}
		
	}
	
	public String takeFromTail() throws InterruptedException {
		return takeFromTail(0);
	}

	public void pushFromHead(String value) {
		// Pushes and non-blocking pops go through the template's own connections, not the held
		// one, so they need no lock.
		this.listOperations.leftPush(value);
	}

	public void pushFromTail(String value) {
		this.listOperations.rightPush(value);
	}

	public String removeFromHead() {
		return this.listOperations.leftPop();
	}

	public String removeFromTail() {
		return this.listOperations.rightPop();
	}
	
	public String takeFromHead(int timeout) throws InterruptedException {
		lock.lockInterruptibly();
		try {
			List<byte[]> results = this.connection.bLPop(timeout, rawKey);
			if(CollectionUtils.isEmpty(results)) {
				return null;
			}else {
				return (String)redisTemplate.getValueSerializer().deserialize(results.get(1));
			}
		}finally {
			lock.unlock();
		}
		
		
	}
	
	public String takeFromHead() throws InterruptedException {
		return takeFromHead(0);
	}

	public void destroy() {
		// Makes repeated destroy calls a no-op, so the connection is released only once.
		if (isClosed) {
			return;
		}
		shutdown();
		RedisConnectionUtils.releaseConnection(this.connection, this.connectionFactory);
		isClosed = true;
	}

	private void shutdown() {
		try {
			// With no listener the thread field is null; the resulting exception is swallowed, and
			// destroy still goes on to release the connection.
			this.listenerThread.interrupt();
			// wait for its last take, so the connection is not released under it
			this.listenerThread.join();
		} catch (Exception ignored) {
		}
	}
	class ListenerThread extends Thread {

		/**
		 * This takes and hands on messages until destroy interrupts it. Listener exceptions are
		 * swallowed.
		 */
		public void run() {
			try {
				while (!isInterrupted()) {
					String value = takeFromHead(1);// 阻塞操作，每秒检查一次是否已中断
					if (value != null)
						try {
							RedisQueue.this.listener.onMessage(value);
						} catch (Exception ignored) {
						}
				}
			} catch (InterruptedException ignored) {
			}
		}
	}

}
