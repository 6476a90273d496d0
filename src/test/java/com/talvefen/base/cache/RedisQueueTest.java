package com.talvefen.base.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;

import com.talvefen.base.cache.impl.RedisQueue;
import com.talvefen.base.cache.impl.RedisQueueFactory;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.beans.factory.config.RuntimeBeanReference;
import org.springframework.beans.factory.support.LookupOverride;
import org.springframework.beans.factory.support.RootBeanDefinition;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.data.redis.connection.RedisStandaloneConfiguration;
import org.springframework.data.redis.connection.jedis.JedisConnectionFactory;

public class RedisQueueTest {

	private JedisConnectionFactory factory;

	/** A Jedis factory for the Redis server on 127.0.0.1:6379, emptied first. */
	static JedisConnectionFactory connectionFactory() {
		JedisConnectionFactory factory = new JedisConnectionFactory(new RedisStandaloneConfiguration("127.0.0.1", 6379));
		factory.afterPropertiesSet();
		// flushDb empties the selected database, so keys from earlier tests or runs cannot leak
		// in.
		factory.getConnection().flushDb();
		return factory;
	}

	static RedisQueue queue(JedisConnectionFactory factory, String key, RedisQueueListener listener) {
		RedisQueue queue = new RedisQueue();
		queue.setKey(key);
		queue.setConnectionFactory(factory);
		queue.setListener(listener);
		// Must come after the setters, since it starts the queue with the key, factory and
		// listener already set.
		queue.afterPropertiesSet();
		return queue;
	}

	@Before
	public void setUp() {
		factory = connectionFactory();
	}

	@After
	public void tearDown() {
		factory.destroy();
	}

	@Test
	public void pushesPopsAndTakes() throws Exception {
		RedisQueue queue = queue(factory, "q:ends", null);
		// Pushes build c,a,b,d from head to tail: a, then b at the tail, c at the head, d at the
		// tail.
		queue.pushFromHead("a");
		queue.pushFromTail("b");
		queue.pushFromHead("c");
		queue.pushFromTail("d");
		// Each end yields in turn c, d, a, b; once the list is empty both blocking takes return
		// null after their wait.
		assertEquals("c", queue.removeFromHead());
		assertEquals("d", queue.removeFromTail());
		assertEquals("a", queue.takeFromHead(1));
		assertEquals("b", queue.takeFromTail(1));
		assertNull(queue.takeFromHead(1));
		assertNull(queue.takeFromTail(1));
		queue.destroy();
	}

	@Test
	public void listenerReceivesEveryMessage() throws Exception {
		List<String> received = new CopyOnWriteArrayList<String>();
		RedisQueue listened = queue(factory, "q:listened", received::add);
		RedisQueue sender = queue(factory, "q:listened", null);
		for (String message : new String[] { "m1", "m2", "m3" }) {
			sender.pushFromTail(message);
		}
		// Polls up to 50 times at 100 ms, about 5 seconds, until all three messages arrive.
		for (int i = 0; i < 50 && received.size() < 3; i++) {
			Thread.sleep(100);
		}
		// The listener receives messages in the order they were pushed at the tail.
		assertEquals(List.of("m1", "m2", "m3"), received);
		listened.destroy();
		sender.pushFromTail("after");
		// After destroy the listener stops, so the message pushed afterwards is never delivered
		// and the count stays 3.
		Thread.sleep(1500);
		assertEquals(3, received.size());
		sender.destroy();
	}

	@Test
	public void factoryMakesQueuesThroughSpring() throws Exception {
		GenericApplicationContext context = new GenericApplicationContext();
		context.registerBean("jedisConnectionFactory", JedisConnectionFactory.class, () -> factory);
		RootBeanDefinition queue = new RootBeanDefinition(RedisQueue.class);
		// Prototype scope makes the container build a fresh RedisQueue on each lookup.
		queue.setScope("prototype");
		queue.getPropertyValues().add("key", "q:spring").add("connectionFactory", new RuntimeBeanReference("jedisConnectionFactory"));
		context.registerBeanDefinition("redisQueue", queue);
		RootBeanDefinition queueFactory = new RootBeanDefinition(RedisQueueFactory.class);
		// The lookup override makes createQueue return a new redisQueue bean on every call.
		queueFactory.getMethodOverrides().addOverride(new LookupOverride("createQueue", "redisQueue"));
		context.registerBeanDefinition("redisQueueFactory", queueFactory);
		context.refresh();

		RedisQueue first = context.getBean(RedisQueueFactory.class).createQueue();
		RedisQueue second = context.getBean(RedisQueueFactory.class).createQueue();
		// Distinct queue objects on the same key share one Redis list, so x pushed by one is taken
		// by the other.
		assertNotSame(first, second);
		first.pushFromTail("x");
		assertEquals("x", second.takeFromHead(1));
		first.destroy();
		second.destroy();
	}
}
