package com.talvefen.base.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.talvefen.base.cache.impl.RedisCacheServiceImpl;
import com.talvefen.base.cache.impl.RedisQueue;
import com.talvefen.base.cache.impl.RedisSimpleCacheServiceImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameters;
import org.springframework.data.redis.connection.RedisStandaloneConfiguration;
import org.springframework.data.redis.connection.jedis.JedisClientConfiguration;
import org.springframework.data.redis.connection.jedis.JedisConnectionFactory;
import org.springframework.data.redis.core.ZSetOperations.TypedTuple;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPoolConfig;
import redis.clients.jedis.JedisPubSub;

/**
 * Runs against both implementations; the values are strings, which both store.
 */
@RunWith(Parameterized.class)
public class CacheServiceTest {

	/**
	 * The name pattern puts the implementation kind into each test's display name.
	 */
	@Parameters(name = "{0}")
	public static Collection<Object[]> implementations() {
		return Arrays.asList(new Object[][] { { "serialized" }, { "simple" } });
	}

	private final boolean simple;
	private JedisConnectionFactory factory;
	private CacheService cache;
	private Jedis jedis;

	public CacheServiceTest(String kind) {
		// Any kind other than "simple" selects RedisCacheServiceImpl.
		this.simple = kind.equals("simple");
	}

	@Before
	public void setUp() {
		factory = RedisQueueTest.connectionFactory();
		cache = service(factory);
		jedis = new Jedis("127.0.0.1", 6379);
	}

	private CacheService service(JedisConnectionFactory factory) {
		if (simple) {
			RedisSimpleCacheServiceImpl service = new RedisSimpleCacheServiceImpl();
			service.setJedisConnectionFactory(factory);
			return service;
		}
		RedisCacheServiceImpl service = new RedisCacheServiceImpl();
		service.setJedisConnectionFactory(factory);
		return service;
	}

	@After
	public void tearDown() {
		jedis.close();
		factory.destroy();
	}

	@Test
	public void valuesWithExpiry() {
		// threeMin stands for 180 seconds in CacheConstantBase; a TTL above 170 allows for time
		// passing.
		assertTrue(cache.set("threeMin", "v:named", "one"));
		assertEquals("one", cache.get("v:named"));
		assertTrue(jedis.ttl("v:named") > 170);
		// An Integer time is taken as seconds, so the TTL is at most 5.
		assertTrue(cache.set(5, "v:seconds", "two"));
		assertTrue(jedis.ttl("v:seconds") <= 5);
		// Zero stores the key without expiry, which Redis reports as TTL -1.
		assertTrue(cache.set(0, "v:forever", "three"));
		assertEquals(-1L, (long) jedis.ttl("v:forever"));

		// add stores only when the key is absent, so the second add fails and "first" stays.
		assertTrue(cache.add("threeMin", "v:added", "first"));
		assertFalse(cache.add(0, "v:added", "second"));
		assertEquals("first", cache.get("v:added"));
		// replace on a missing key does not create it.
		cache.replace("threeMin", "v:absent", "x");
		assertFalse(cache.exists("v:absent"));
		cache.replace("threeMin", "v:added", "replaced");
		assertEquals("replaced", cache.get("v:added"));

		// touch with a named time gives the key an expiry; touch with 0 then removes it again.
		cache.touch("threeMin", "v:forever");
		assertTrue(jedis.ttl("v:forever") > 0);
		cache.touch(0, "v:forever");
		assertEquals(-1L, (long) jedis.ttl("v:forever"));
		assertTrue(cache.remove("v:forever"));
		assertFalse(cache.hasKey("v:forever"));
		assertEquals(Set.of("v:named", "v:seconds", "v:added"), cache.keys("v:*"));
		cache.deleteKeys(List.of("v:named", "v:seconds"));
		assertEquals(Set.of("v:added"), cache.keys("v:*"));

		// A null Integer time and a name CacheConstantBase does not know both throw
		// IllegalArgumentException.
		assertThrows(IllegalArgumentException.class, () -> cache.set((Integer) null, "v:null", "x"));
		assertThrows(IllegalArgumentException.class, () -> cache.set("noSuchTime", "v:null", "x"));
		// Blank or empty keys are refused with false rather than an exception.
		assertFalse(cache.set(0, " ", "x"));
		assertFalse(cache.add(0, "", "x"));
	}

	@Test
	public void bulkReads() {
		cache.set(0, "u:1", "one");
		cache.set(0, "u:2", "two");
		Map<String, Object> expected = new HashMap<String, Object>();
		expected.put("u:1", "one");
		expected.put("u:3", null);
		// A missing key appears in the bulk result mapped to null instead of being left out.
		assertEquals(expected, cache.getBulk(List.of("u:1", "u:3")));
		// The prefix is joined to each suffix, so "u:" and "1" read key u:1, and the result is
		// keyed by the full key.
		assertEquals(expected, cache.getBulkWithPrefix("u:", List.of("1", "3")));
		// The counter reads back through getBulkInString as the string "7".
		cache.setCounter("n:1", 7);
		Map<String, String> strings = new HashMap<String, String>();
		strings.put("n:1", "7");
		strings.put("n:2", null);
		assertEquals(strings, cache.getBulkInString(List.of("n:1", "n:2")));
	}

	@Test
	public void counters() {
		// An absent counter starts from 0: 0+5 is 5, then 5-3 is 2.
		assertEquals(5, cache.incr("c:count", 5));
		assertEquals(2, cache.decr("c:count", 3));
		assertEquals(2, cache.getCounter("c:count"));
		// With the key absent the first call returns the default 10 rather than adding 1; the
		// second adds 1 to give 11.
		assertEquals(10, cache.incrWithDefaultValue("c:default", 1, 10));
		assertEquals(11, cache.incrWithDefaultValue("c:default", 1, 10));
		jedis.set("c:text", "abc");
		// A non-numeric value and a missing key both read as counter 0.
		assertEquals(0, cache.getCounter("c:text"));
		assertEquals(0, cache.getCounter("c:missing"));
	}

	@Test
	public void sets() {
		cache.addElementToSet("threeMin", "s:a", "x");
		cache.addElementsToSet("threeMin", "s:a", List.of("y", "z"));
		cache.setSet("threeMin", "s:b", List.of("y", "z", "w"));
		assertTrue(cache.containElementInSet("s:a", "x"));
		cache.removeFromSet("s:a", "x");
		assertFalse(cache.containElementInSet("s:a", "x"));
		// After x is removed, s:a holds y and z, so the count is 2.
		assertEquals(2, cache.countElementNoInSet("s:a"));
		assertEquals(Set.of("y", "z", "w"), cache.getSet("s:b", String.class));
		// {y,z} and {y,z,w} intersect in {y,z} and unite to {y,z,w}.
		assertEquals(Set.of("y", "z"), cache.intersectSets(List.of("s:a", "s:b"), String.class));
		assertEquals(Set.of("y", "z", "w"), cache.unionSets(List.of("s:a", "s:b"), String.class));
	}

	@Test
	public void lists() {
		cache.addElementToList("threeMin", "l:list", "a");
		cache.addElementsToList("threeMin", "l:list", List.of("b", "c", "b", "d", "e", "f"));
		// Insertion order and the duplicate "b" are both kept.
		assertEquals(List.of("a", "b", "c", "b", "d", "e", "f"), cache.getList("l:list", String.class));
		// Indexes count from 0, so index 2 is "c".
		assertEquals("c", cache.getFromList("l:list", 2));
		assertEquals("a", cache.removeHeadFromList("l:list"));
		// After the head "a" is gone the list is b,c,b,d,e,f; removing every "b" leaves c,d,e,f,
		// so the next two heads are c and d.
		cache.removeFromList("l:list", "b");
		assertEquals(List.of("c", "d"), cache.removeHeadsFromList("l:list", 2));
		// A count of -1 takes all that remain, leaving an empty list.
		assertEquals(List.of("e", "f"), cache.removeHeadsFromList("l:list", -1));
		assertEquals(List.of(), cache.getList("l:list", String.class));
	}

	@Test
	public void locks() {
		// A held lock refuses a second acquire, and its TTL above 170 matches the three-minute
		// lock time.
		assertTrue(cache.acquireLock("k:lock", false));
		assertFalse(cache.acquireLock("k:lock", false));
		assertTrue(jedis.ttl("k:lock") > 170);
		cache.deleteLock("k:lock");
		// deleteLock frees the key, so it can be acquired again.
		assertTrue(cache.acquireLock("k:lock", true));
		if (simple) {
			RedisSimpleCacheServiceImpl service = (RedisSimpleCacheServiceImpl) cache;
			// Only RedisSimpleCacheServiceImpl has this four-argument overload, hence the cast;
			// the same key is acquired, refused, then acquired again depending on the arguments.
			assertTrue(service.acquireLock("k:timed", 1, 1, 0));
			assertFalse(service.acquireLock("k:timed", 1, 2, 10));
			assertTrue(service.acquireLock("k:timed", 1, 4, 500));
		}
	}

	@Test
	public void transactions() {
		// A committed write is visible afterwards; a rolled-back write leaves no key.
		cache.startTransaction();
		cache.set(0, "t:committed", "yes");
		cache.commit();
		assertEquals("yes", cache.get("t:committed"));
		cache.startTransaction();
		cache.set(0, "t:rolledback", "no");
		cache.rollback();
		assertNull(cache.get("t:rolledback"));
	}

	@Test
	public void transactionGivesBackItsConnection() throws Exception {
		JedisPoolConfig pool = new JedisPoolConfig();
		// With one pooled connection and a 2000 ms wait, a connection the transaction thread
		// failed to return would leave the later get unable to borrow one.
		pool.setMaxTotal(1);
		pool.setMaxWaitMillis(2000);
		JedisConnectionFactory single = new JedisConnectionFactory(new RedisStandaloneConfiguration("127.0.0.1", 6379),
				JedisClientConfiguration.builder().usePooling().poolConfig(pool).build());
		single.afterPropertiesSet();
		try {
			CacheService shared = service(single);
			Thread thread = new Thread(() -> {
				shared.startTransaction();
				shared.set(0, "t:thread", "yes");
				shared.commit();
			});
			thread.start();
			// join makes sure the commit has finished before the value is read.
			thread.join();
			// the pool's one connection serves this thread once the other has committed
			assertEquals("yes", shared.get("t:thread"));
		} finally {
			single.destroy();
		}
	}

	@Test
	public void sortedSets() {
		// zadd reports true for a member not yet in the set.
		assertTrue(cache.zadd("z:set", 1, "a"));
		cache.zadd("z:set", 2, "b");
		cache.zadd("z:set", 3, "c");
		assertTrue(cache.zaddIfGreater("z:set", 4, "d"));
		// zaddIfGreater raises a from 1 to 5, then refuses to lower it to 0.
		cache.zaddIfGreater("z:set", 5, "a");
		assertEquals(5.0, cache.score("z:set", "a"), 0);
		assertFalse(cache.zaddIfGreater("z:set", 0, "a"));
		assertEquals(5.0, cache.score("z:set", "a"), 0);
		// By descending score the set is a 5, d 4, c 3, b 2, so d has reverse rank 1, counting
		// from 0.
		assertEquals(Long.valueOf(1), cache.reverseRank("z:set", "d"));
		TypedTuple<Object> second = cache.scoreByRevRank("z:set", 1);
		assertEquals("d", second.getValue());
		assertEquals(4.0, second.getScore(), 0);
		List<Object> top = new ArrayList<Object>();
		// Reverse ranks 1 to 2 inclusive are d and c.
		for (TypedTuple<Object> tuple : cache.revrangeWithScores("z:set", 1, 2)) {
			top.add(tuple.getValue());
		}
		assertEquals(List.of("d", "c"), top);
		// A rank past the end of the set gives null.
		assertNull(cache.scoreByRevRank("z:set", 9));
	}

	@Test
	public void publishReachesSubscriber() throws Exception {
		// Redis pub/sub keeps nothing for absent subscribers, so the test waits for the
		// subscription before publishing.
		CountDownLatch subscribed = new CountDownLatch(1);
		AtomicReference<String> received = new AtomicReference<String>();
		JedisPubSub subscriber = new JedisPubSub() {
			public void onSubscribe(String channel, int count) {
				subscribed.countDown();
			}

			public void onMessage(String channel, String message) {
				received.set(message);
				// Unsubscribing ends the blocking subscribe, so the subscriber thread can finish.
				unsubscribe();
			}
		};
		// subscribe blocks its connection, so it runs on its own Jedis client and thread.
		Thread thread = new Thread(() -> new Jedis("127.0.0.1", 6379).subscribe(subscriber, "p:channel"));
		thread.start();
		assertTrue(subscribed.await(5, TimeUnit.SECONDS));
		cache.publishMessage("p:channel", "hello");
		thread.join(5000);
		assertEquals("hello", received.get());
	}

	@Test
	public void queueMessagesArriveInOrder() throws Exception {
		// Taking from the tail gives "first" first, so the service adds messages at the head end.
		cache.sendMessageToQueue("q:sent", "first");
		cache.sendMessageToQueue("q:sent", "second");
		// A null listener makes a queue that is only read by explicit takes.
		RedisQueue queue = RedisQueueTest.queue(factory, "q:sent", null);
		assertEquals("first", queue.takeFromTail(1));
		assertEquals("second", queue.takeFromTail(1));
		queue.destroy();
	}
}
