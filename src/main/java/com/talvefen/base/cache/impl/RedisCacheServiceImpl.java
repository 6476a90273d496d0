/*
 * Implements the CacheService contract on Redis through two Spring Data templates built on one
 * Jedis connection factory: an object template for plain values, lists, sets and sorted sets, and
 * a string template for counters, existence checks, pub/sub and queue pushes. Named expiry keys
 * are turned into seconds by CacheConstantBase.getCacheTime, and the shared expire helpers apply
 * that time to a key after each collection write. Locks are SETNX writes with the "threeMin"
 * expiry, retried with growing sleeps. Transactions bind a connection to the calling thread, so
 * startTransaction must be followed by commit or rollback on that same thread.
 */
package com.talvefen.base.cache.impl;

import com.talvefen.base.cache.CacheService;
import com.talvefen.base.constant.CacheConstantBase;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.dao.InvalidDataAccessApiUsageException;
import org.springframework.data.redis.connection.jedis.JedisConnectionFactory;
import org.springframework.data.redis.core.BoundListOperations;
import org.springframework.data.redis.core.ListOperations;
import org.springframework.data.redis.core.RedisConnectionUtils;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.core.SetOperations;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.data.redis.core.ValueOperations;
import org.springframework.data.redis.core.ZSetOperations;
import org.springframework.data.redis.serializer.RedisSerializer;
import org.springframework.data.redis.serializer.StringRedisSerializer;

import redis.clients.jedis.exceptions.JedisDataException;

public class RedisCacheServiceImpl implements CacheService {

	private static Logger logger = Logger.getLogger(RedisCacheServiceImpl.class);

	/**
	 * Only the key and hash-key serializers are set to strings and the value serializer stays at
	 * the template default, so objects written here must be read back through this template.
	 */
	private RedisTemplate<String, Object> redisTemplate;
	private JedisConnectionFactory jedisConnectionFactory;
	/**
	 * Stores values as plain strings; counters go through it so INCRBY sees decimal text and
	 * getCounter can parse it back.
	 */
	private StringRedisTemplate stringTemplate;

	/**
	 * Number of SETNX attempts in acquireLock; with the i*i*100 ms back-off, the sleeps across ten
	 * failed attempts add up to 28.5 seconds.
	 */
	private static int LOCK_MAX_RETRIES = 10;

	/**
	 * Builds both templates from the factory and must run before setRedisTemplate, which reads the
	 * factory field. Both use string key serializers, so a key written by one template is the same
	 * bytes for the other.
	 */
	public void setJedisConnectionFactory(JedisConnectionFactory jedisConnectionFactory) {
		logger.debug("====初始化redis====");
		this.jedisConnectionFactory = jedisConnectionFactory;
		RedisSerializer stringSerializer = new StringRedisSerializer();
		redisTemplate = new RedisTemplate<String, Object>();
		redisTemplate.setConnectionFactory(jedisConnectionFactory);
		redisTemplate.afterPropertiesSet();
		redisTemplate.setHashKeySerializer(stringSerializer);
		redisTemplate.setKeySerializer(stringSerializer);
		stringTemplate = new StringRedisTemplate(jedisConnectionFactory);
	}

	/**
	 * Replaces the object template and rebuilds stringTemplate from the current factory field,
	 * which is still null if setJedisConnectionFactory has not run yet.
	 */
	public void setRedisTemplate(RedisTemplate<String, Object> redisTemplate) {
		this.redisTemplate = redisTemplate;
		this.stringTemplate = new StringRedisTemplate(this.jedisConnectionFactory);
	}

	@Override
	public Object get(String key) {
		ValueOperations<String, Object> valueOperation = redisTemplate.opsForValue();
		return valueOperation.get(key);
	}

	@Override
	public boolean set(String timeKey, String key, Object value) {
		Integer time = CacheConstantBase.getCacheTime(timeKey);
		return this.set(time, key, value);
	}

	@Override
	public boolean set(Integer time, String key, Object value) {
		if (time == null) {
			throw new IllegalArgumentException("time error!");
		}
		if (StringUtils.isBlank(key) || value == null) {
			return false;
		}
		ValueOperations<String, Object> valueOperation = redisTemplate.opsForValue();

		if (time != 0) {
			valueOperation.set(key, value, time, TimeUnit.SECONDS);// 设置秒数
		} else {
			valueOperation.set(key, value);
		}
		return true;
	}

	@Override
	public void setAsync(String timeKey, String key, Object value) {
		this.set(timeKey, key, value);
	}

	@Override
	public void setAsync(Integer time, String key, Object value) {
		this.set(time, key, value);
	}

	@Override
	public void replace(String timeKey, String key, Object value) {
		// Writes only when the key already exists; a missing key is left missing rather than
		// created.
		boolean hasKey =redisTemplate.hasKey(key);
		if (hasKey) {
			this.set(timeKey, key, value);
		}

	}

	@Override
	public long incr(String key, long by) {
		ValueOperations<String, String> valueOperations = stringTemplate.opsForValue();
		return valueOperations.increment(key, by);
	}

	@Override
	public long incrWithDefaultValue(String key, long by, long defaultValue) {
		boolean hasKey =stringTemplate.hasKey(key);
		long result = 0;
		if (hasKey) {
			ValueOperations<String, String> valueOperations = stringTemplate.opsForValue();
			result = valueOperations.increment(key, by);
		} else {
			this.setCounter(key, defaultValue);
			result = defaultValue;
		}
		return result;
	}

	@Override
	public long getCounter(String key) {
		ValueOperations<String, String> valueOperations = stringTemplate.opsForValue();
		String strCounter = valueOperations.get(key);
		if (StringUtils.isNotBlank(strCounter)) {
			try {
				return Long.parseLong(strCounter);
			} catch (NumberFormatException e) {
				logger.error("===错误的值==" + strCounter, e);
				return 0L;
			}
		} else {
			return 0L;
		}
	}

	@Override
	public boolean setCounter(String key, long defaultValue) {
		ValueOperations<String, String> valueOperations = stringTemplate.opsForValue();
		valueOperations.set(key, String.valueOf(defaultValue));
		return true;
	}

	@Override
	public boolean setCounter(String timeKey, String key, long defaultValue) {
		this.setCounter(key, defaultValue);
		this.expire(timeKey, key);
		return true;
	}

	@Override
	public long decr(String key, long by) {
		// Negates by and reuses incr, so decr(key, 3) on a value of 10 gives 7.
		return this.incr(key, 0 - by);
	}

	@Override
	public boolean remove(String key) {
		redisTemplate.delete(key);
		return true;
	}

	@Override
	public void removeAsync(String key) {
		this.remove(key);
	}

	@Override
	public Map<String, String> getBulkInString(Collection<String> keys) {
		// multiGet answers in the order the keys are given, with null for missing keys, so walking
		// the same collection again pairs each key with its value by position. A key given twice
		// ends up as a single map entry.
		if (keys == null || keys.isEmpty()) {
			return Collections.emptyMap();
		}
		ValueOperations<String, String> valueOperation = stringTemplate.opsForValue();
		List<String> values = valueOperation.multiGet(keys);
		int position = 0;
		Map<String, String> result = new HashMap<String, String>(keys.size());
		for (String key : keys) {
			result.put(key, values.get(position));
			position++;
		}
		return result;
	}

	@Override
	public Map<String, Object> getBulk(Collection<String> keys) {
		if (keys == null || keys.isEmpty()) {
			return Collections.emptyMap();
		}
		ValueOperations<String, Object> valueOperation = redisTemplate.opsForValue();
		List<Object> values = valueOperation.multiGet(keys);
		int position = 0;
		Map<String, Object> result = new HashMap<String, Object>(keys.size());
		for (String key : keys) {
			result.put(key, values.get(position));
			position++;
		}
		return result;
	}

	@Override
	public Map<String, Object> getBulkWithPrefix(String prefix, Collection<String> keys) {
		if (keys == null || keys.isEmpty()) {
			return Collections.emptyMap();
		}
		if (StringUtils.isNotEmpty(prefix)) {
			List<String> keyList = new ArrayList<String>(keys.size());

			for (Iterator<String> keysItr = keys.iterator(); keysItr.hasNext();) {
				keyList.add(prefix + keysItr.next());
			}
			return getBulk(keyList);
		} else {
			return getBulk(keys);
		}
	}

	@Override
	public boolean add(Integer time, String key, Object value) {
		if (time == null) {
			throw new IllegalArgumentException("time error!");
		}
		if (StringUtils.isBlank(key) || value == null) {
			return false;
		}
		ValueOperations<String, Object> valueOperation = redisTemplate.opsForValue();

		boolean result = valueOperation.setIfAbsent(key, value);
		if (result && time != 0) {// key 不存在时才有过期时间
			redisTemplate.expire(key, time, TimeUnit.SECONDS);
		}
		return result;
	}

	@Override
	public boolean add(String timeKey, String key, Object value) {
		Integer time = CacheConstantBase.getCacheTime(timeKey);
		return this.add(time, key, value);
	}

	@Override
	public <T> Set<T> getSet(String key, Class<T> clazz) {
		SetOperations setOperations = redisTemplate.opsForSet();
		Set set = setOperations.members(key);
		return set;
	}

	@Override
	public <T> List<T> getList(String key, Class<T> clazz) {
		ListOperations listOperations = redisTemplate.opsForList();
		// The range 0..-1 returns the whole list.
		List list = listOperations.range(key, 0, -1);
		return list;
	}

	@Override
	public <T> T getFromList(String key, int index) {
		ListOperations<String, Object> listOperations = redisTemplate.opsForList();
		return (T) listOperations.index(key, index);
	}

	@Override
	public <T> void setSet(String timeKey, String key, Collection<T> elements) {
		this.remove(key);
		SetOperations<String, Object> setOperations = redisTemplate.opsForSet();
		for (T element : elements) {
			setOperations.add(key, element);
		}
		this.expire(timeKey, key);

	}

	/**
	 * Resolves the named time. A null or non-positive time removes any existing TTL with PERSIST
	 * rather than leaving an older TTL in place.
	 */
	private void expire(String timeKey, String key) {
		Integer time = CacheConstantBase.getCacheTime(timeKey);
		if (time == null || time <= 0) {
			redisTemplate.persist(key);
		} else {
			redisTemplate.expire(key, time, TimeUnit.SECONDS);
		}
	}

	private void expire(Integer time, String key) {

		if (time == null || time <= 0) {
			redisTemplate.persist(key);
		} else {
			redisTemplate.expire(key, time, TimeUnit.SECONDS);
		}
	}

	@Override
	public <T> boolean containElementInSet(String key, T element) {
		SetOperations<String, Object> setOperations = redisTemplate.opsForSet();
		try {
			boolean result = setOperations.isMember(key, element);
			return result;
		} catch (InvalidDataAccessApiUsageException e) {
			return false;
		}

	}

	@Override
	public <T> void addElementToList(String timeKey, String key, T element) {
		ListOperations<String, Object> listOperations = redisTemplate.opsForList();
		try {
			listOperations.rightPush(key, element);
		} catch (JedisDataException e) {
			logger.error("===key==" + key, e);
		}
		this.expire(timeKey, key);
	}

	@Override
	public <T> void addElementToSet(String timeKey, String key, T element) {
		SetOperations<String, Object> setOperations = redisTemplate.opsForSet();
		setOperations.add(key, element);
		this.expire(timeKey, key);
	}

	@Override
	public <T> void removeFromSet(String key, T element) {
		SetOperations<String, Object> setOperations = redisTemplate.opsForSet();
		setOperations.remove(key, element);
	}

	@Override
	public <T> T removeHeadFromList(String key) {
		ListOperations<String, Object> listOperations = redisTemplate.opsForList();
		return (T) listOperations.leftPop(key);
	}

	@Override
	public <T> List<T> removeHeadsFromList(String key, int count) {
		if (count == 0) {
			return Collections.<T> emptyList();
		}
		if (count == -1) {
			count = 0;
		}
		ListOperations listOperations = redisTemplate.opsForList();
		List heads = listOperations.range(key, 0, count - 1);
		if (heads != null) {
			listOperations.trim(key, heads.size(), -1);
		}
		return heads;
	}

	@Override
	public <T> void removeFromList(String key, T element) {
		ListOperations<String, Object> listOperations = redisTemplate.opsForList();
		// A count of 0 makes LREM delete every occurrence of the element.
		listOperations.remove(key, 0, element);
	}

	@Override
	public <T> void addElementsToList(String timeKey, String key, Collection<T> elements) {
		ListOperations<String, Object> listOperations = redisTemplate.opsForList();
		for (T element : elements) {
			listOperations.rightPush(key, element);
		}
		this.expire(timeKey, key);
	}

	@Override
	public <T> void addElementsToSet(String timeKey, String key, Collection<T> elements) {
		SetOperations<String, Object> setOperations = redisTemplate.opsForSet();
		for (T element : elements) {
			setOperations.add(key, element);
		}
		this.expire(timeKey, key);
	}

	@Override
	public int countElementNoInSet(String key) {
		SetOperations<String, Object> setOperations = redisTemplate.opsForSet();
		// SCARD gives 0 for a missing key.
		return setOperations.size(key).intValue();
	}

	/**
	 * This makes up to LOCK_MAX_RETRIES SETNX attempts with the "threeMin" expiry and returns
	 * false if all fail. An interrupt stops the retries, is kept on the thread, and gives false.
	 */
	@Override
	public boolean acquireLock(String key) {

		boolean result = false;
		for (int i = 0; i < LOCK_MAX_RETRIES; i++) {
			result = this.add("threeMin", key, "1");
			if (result) {
				break;
			}

			// After failed attempt i it waits i squared times 100 ms: 0, 100, 400 and so on up to
			// 8100 ms. That last sleep also follows the tenth failure, before false is returned.
			int sleepTime = (int) Math.pow(i, 2);

			try {
				Thread.sleep(sleepTime * 100);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				break;
			}
		}
		return result;
	}

	@Override
	public void deleteLock(String key) {
		this.removeAsync(key);

	}

	@Override
	public void touch(String timeKey, String key) {
		this.expire(timeKey, key);
	}

	@Override
	public void touch(Integer time, String key) {
		this.expire(time, key);
	}

	/**
	 * A connection is bound to the calling thread alone until commit or rollback gives it back, so
	 * that thread's commands run inside MULTI and other threads' do not.
	 */
	@Override
	public void startTransaction() {
		RedisConnectionUtils.bindConnection(redisTemplate.getConnectionFactory());
		redisTemplate.multi();
	}

	@Override
	public void commit() {
		// EXEC must go out on the bound connection that saw MULTI, so it comes before the unbind
		// that releases that connection.
		redisTemplate.exec();
		RedisConnectionUtils.unbindConnection(redisTemplate.getConnectionFactory());
	}

	@Override
	public void rollback() {
		redisTemplate.discard();
		RedisConnectionUtils.unbindConnection(redisTemplate.getConnectionFactory());
	}

	@Override
	public Set<String> keys(String pattern) {
		return redisTemplate.keys(pattern);
	}

	@Override
	public void deleteKeys(Collection<String> keys) {
		this.redisTemplate.delete(keys);
	}

	@Override
	public boolean acquireLock(String key, boolean wait) {
		if (wait) {
			return acquireLock(key);
		} else {
			// Without waiting, this is a single SETNX attempt with the same "threeMin" expiry.
			return this.add("threeMin", key, "1");
		}
	}

	@Override
	public boolean hasKey(String key) {
		return stringTemplate.hasKey(key);
	}

	@Override
	public void publishMessage(String channel, String message) {
		stringTemplate.convertAndSend(channel, message);
	}

	@Override
	public void sendMessageToQueue(String queueName, String message) {
		// LPUSH adds at the head, so a consumer popping from the tail, such as
		// RedisQueue.takeFromTail, receives messages in send order.
		BoundListOperations<String, String> listOperations = stringTemplate.boundListOps(queueName);
		listOperations.leftPush(message);
	}

	@Override
	public <T> Set<T> intersectSets(Collection<String> keys, Class<T> clazz) {
		SetOperations setOperations = redisTemplate.opsForSet();
		return setOperations.intersect(null, keys);
	}

	@Override
	public <T> Set<T> unionSets(Collection<String> keys, Class<T> clazz) {
		SetOperations setOperations = redisTemplate.opsForSet();
		return setOperations.union(null, keys);
	}

	@Override
	public boolean zadd(String key, double score, Object member) {
		return redisTemplate.opsForZSet().add(key, member, score);
	}

	@Override
	public boolean zaddIfGreater(String key, double score, Object member) {
		ZSetOperations<String,Object> zSetOperations = redisTemplate.opsForZSet();
		// Adds only when the member is absent or the new score is strictly higher; an equal or
		// lower score leaves the member unchanged and returns false. When an existing member is
		// raised, ZADD still reports false because no new member was added.
		if (zSetOperations.score(key, member) == null || score > zSetOperations.score(key, member)) {
			return zSetOperations.add(key, member, score);
		} else {
			return false;
		}
	}

	@Override
	public Set<ZSetOperations.TypedTuple<Object>> revrangeWithScores(String key, long start, long end) {
		// Covers all scores from highest to lowest, and start and end are passed as the offset and
		// count of that range.
		return redisTemplate.opsForZSet().reverseRangeByScoreWithScores(key, Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY,
				start, end);
	}

	@Override
	public Long reverseRank(String key, Object member) {
		return redisTemplate.opsForZSet().reverseRank(key, member);
	}

	@Override
	public Double score(String key, Object member) {
		return redisTemplate.opsForZSet().score(key, member);
	}

	@Override
	public ZSetOperations.TypedTuple<Object> scoreByRevRank(String key, long rank) {
		// Passes rank as the offset and rank + 1 as the count, then takes the first tuple. For
		// rank 2 it skips two members, so the first one returned sits at reverse rank 2. An empty
		// result, such as a rank past the end, gives null.
		Set<ZSetOperations.TypedTuple<Object>> set = this.revrangeWithScores(key, rank, rank + 1);
		if (set != null && !set.isEmpty()) {
			return set.iterator().next();
		} else {
			return null;
		}
	}

	@Override
	public boolean exists(String key) {
		return this.redisTemplate.hasKey(key);
	}

	@Override
	public void delete(String key) {
		this.redisTemplate.delete(key);
	}

	

}
