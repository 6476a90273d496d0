/*
 * Wraps Redis through Spring Data Redis to store plain values, counters, sets, lists and sorted
 * sets, and to provide simple locks, transactions, pub/sub and queue pushes. Two templates share
 * one Jedis connection factory: redisTemplate, with string key, hash-key and value serializers,
 * serves value, set, list and sorted-set calls, while stringTemplate serves counters, hasKey,
 * publishing and queue pushes. Named time keys are turned into seconds by
 * CacheConstantBase.getCacheTime before reaching set, add or the private expire helpers.
 * setJedisConnectionFactory must run before any other call, since it creates both templates.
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

public class RedisSimpleCacheServiceImpl implements CacheService {
    private static Logger logger = Logger.getLogger(RedisSimpleCacheServiceImpl.class);
    private RedisTemplate<String, Object> redisTemplate;
    private JedisConnectionFactory jedisConnectionFactory;
    private StringRedisTemplate stringTemplate;
    /**
     * Number of set-if-absent attempts made by acquireLock(String) before it gives up.
     */
    private static int LOCK_MAX_RETRIES = 10;

    /**
     * Builds a new RedisTemplate on the given factory and a StringRedisTemplate beside it; the
     * serializer setters run after afterPropertiesSet, so they replace the defaults that
     * initialization filled in.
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
        redisTemplate.setValueSerializer(stringSerializer);
        stringTemplate = new StringRedisTemplate(jedisConnectionFactory);
    }

    /**
     * The string template is rebuilt from the factory field stored by setJedisConnectionFactory,
     * not from the factory of the template passed in.
     */
    public void setRedisTemplate(RedisTemplate<String, Object> redisTemplate) {
        this.redisTemplate = redisTemplate;
        stringTemplate = new StringRedisTemplate(jedisConnectionFactory);
    }

    @Override
    public Object get(String key) {
        ValueOperations<String, Object> valueOperation = redisTemplate.opsForValue();
        return valueOperation.get(key);
    }

    @Override
    public boolean set(String timeKey, String key, Object value) {
        // The time key becomes seconds here; a key that resolves to null makes the overload below
        // throw IllegalArgumentException.
        Integer time = CacheConstantBase.getCacheTime(timeKey);
        return set(time, key, value);
    }


    @Override
    public boolean set(Integer time, String key, Object value) {
        if (time == null) {
            throw new IllegalArgumentException("time error!");
        }
        // A blank key or a null value is refused with false and nothing is written.
        if (StringUtils.isBlank(key) || value == null) {
            return false;
        }
        ValueOperations<String, Object> valueOperation = redisTemplate.opsForValue();
        // A time of 0 stores the value with no expiry; any other value is passed as a TTL in
        // seconds.
        if (time != 0) {
            valueOperation.set(key, value, time, TimeUnit.SECONDS);
        } else {
            valueOperation.set(key, value);
        }
        return true;
    }

    @Override
    public void setAsync(String timeKey, String key, Object value) {
        set(timeKey, key, value);
    }

    @Override
    public void setAsync(Integer time, String key, Object value) {
        set(time, key, value);
    }

    @Override
    public void replace(String timeKey, String key, Object value) {
        // The existence check and the write are two separate commands, so a missing key is never
        // created here.
        boolean hasKey = redisTemplate.hasKey(key);
        if (hasKey) {
            set(timeKey, key, value);
        }
    }

    @Override
    public long incr(String key, long by) {
        // Counters go through stringTemplate so Redis holds a decimal string it can INCRBY; a
        // missing key counts from 0, so incr on an absent key by 5 returns 5.
        ValueOperations<String, String> valueOperations = stringTemplate.opsForValue();
        return valueOperations.increment(key, by);
    }

    @Override
    public long incrWithDefaultValue(String key, long by, long defaultValue) {
        // On a missing key the default is stored and returned without applying by: by 3, default
        // 10 on an absent key stores and returns 10, and the next call returns 13.
        boolean hasKey = stringTemplate.hasKey(key);
        long result = 0L;
        if (hasKey) {
            ValueOperations<String, String> valueOperations = stringTemplate.opsForValue();
            return valueOperations.increment(key, by);
        } else {
            setCounter(key, defaultValue);
            result = defaultValue;
        }
        return result;
    }

    @Override
    public long getCounter(String key) {
        ValueOperations<String, String> valueOperations = stringTemplate.opsForValue();
        String strCounter = valueOperations.get(key);
        // A missing or blank value reads as 0, and text that is not a long is logged and also
        // reads as 0.
        if (StringUtils.isNotBlank(strCounter)) {
            try {
                return Long.parseLong(strCounter);
            } catch (NumberFormatException e) {
                logger.error("===错误的值==" + strCounter, e);
            }
        }
        return 0L;
    }

    @Override
    public boolean setCounter(String key, long defaultValue) {
        ValueOperations<String, String> valueOperations = stringTemplate.opsForValue();
        // A plain SET clears any TTL the key had, so the counter has no expiry until expire is
        // applied.
        valueOperations.set(key, String.valueOf(defaultValue));
        return true;
    }

    @Override
    public boolean setCounter(String timeKey, String key, long defaultValue) {
        // The value is written first and the TTL set afterwards; a time key with no positive time
        // leaves the counter persistent.
        setCounter(key, defaultValue);
        expire(timeKey, key);
        return true;
    }


    @Override
    public long decr(String key, long by) {
        // Decrement is increment by the negated amount: decr(key, 2) calls incr(key, -2).
        return incr(key, 0 - by);
    }


    @Override
    public boolean remove(String key) {
        // Returns true whether or not the key existed.
        redisTemplate.delete(key);
        return true;
    }


    @Override
    public void removeAsync(String key) {
        remove(key);
    }

    @Override
    public Map<String, String> getBulkInString(Collection<String> keys) {
        if (keys == null || keys.isEmpty()) {
            return Collections.emptyMap();
        }
        ValueOperations<String, String> valueOperation = stringTemplate.opsForValue();
        // multiGet gives one entry per key in request order, with null for missing keys, so the
        // loop below pairs keys and values by position using the same iteration order.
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
        // Same positional pairing as getBulkInString, but values come through redisTemplate's
        // serializers instead of as raw strings.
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
        // With a non-empty prefix each key is prefixed before lookup, and the returned map is
        // keyed by the prefixed names: prefix "u:" and key "7" give the entry "u:7".
        if (StringUtils.isNotEmpty(prefix)) {
            List<String> keyList = new ArrayList<String>(keys.size());
            Iterator<String> keysItr = keys.iterator();
            while (keysItr.hasNext()) {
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
        // Set-if-absent returns false when the key already exists; the TTL is applied in a second
        // command only after a successful insert, and a time of 0 leaves the key without expiry.
        boolean result = valueOperation.setIfAbsent(key, value);
        if (result && time != 0) {
            redisTemplate.expire(key, time, TimeUnit.SECONDS);
        }
        return result;
    }

    @Override
    public boolean add(String timeKey, String key, Object value) {
        Integer time = CacheConstantBase.getCacheTime(timeKey);
        return add(time, key, value);
    }

    @Override
    public <T> Set<T> getSet(String key, Class<T> clazz) {
        SetOperations<String, Object> setOperations = redisTemplate.opsForSet();
        // clazz only fixes the generic type; the members are cast without any conversion.
        Set<T> set = (Set<T>) setOperations.members(key);
        return set;
    }

    @Override
    public <T> List<T> getList(String key, Class<T> clazz) {
        ListOperations<String, Object> listOperations = redisTemplate.opsForList();
        // Range 0..-1 returns the whole list.
        List<T> list = (List<T>) listOperations.range(key, 0, -1);
        return list;
    }

    @Override
    public <T> T getFromList(String key, int index) {
        ListOperations<String, Object> listOperations = redisTemplate.opsForList();
        // Negative indexes count from the tail, and an index outside the list yields null.
        return (T) listOperations.index(key, index);
    }

    @Override
    public <T> void setSet(String timeKey, String key, Collection<T> elements) {
        // Deleting first makes the set hold exactly the given elements; an empty collection leaves
        // no key, so the later expire has nothing to act on.
        remove(key);
        SetOperations<String, Object> setOperations = redisTemplate.opsForSet();
        for (T element : elements) {
            setOperations.add(key, element);
        }
        expire(timeKey, key);
    }

    /**
     * A positive time sets the TTL in seconds; a null, zero or negative time removes any TTL,
     * making the key persistent.
     */
    private void expire(String timeKey, String key) {
        Integer time = CacheConstantBase.getCacheTime(timeKey);
        if (time != null && time > 0) {
            redisTemplate.expire(key, time, TimeUnit.SECONDS);
        } else {
            redisTemplate.persist(key);
        }
    }

    /**
     * Same rule as the time-key overload, for a number of seconds given directly.
     */
    private void expire(Integer time, String key) {
        if (time != null && time > 0) {
            redisTemplate.expire(key, time, TimeUnit.SECONDS);
        } else {
            redisTemplate.persist(key);
        }
    }

    @Override
    public <T> boolean containElementInSet(String key, T element) {
        boolean result = false;
        SetOperations<String, Object> setOperations = redisTemplate.opsForSet();
        try {
            // An InvalidDataAccessApiUsageException from the membership check is reported as
            // false.
            result = setOperations.isMember(key, element);
        } catch (InvalidDataAccessApiUsageException e) {
            result = false;
        }
        return result;
    }

    @Override
    public <T> void addElementToList(String timeKey, String key, T element) {
        ListOperations<String, Object> listOperations = redisTemplate.opsForList();
        try {
            // A JedisDataException from the push is logged and swallowed, and the expiry below is
            // still applied.
            listOperations.rightPush(key, element);
        } catch (JedisDataException e) {
            logger.error("===key==" + key, e);
        }
        expire(timeKey, key);
    }

    @Override
    public <T> void addElementToSet(String timeKey, String key, T element) {
        SetOperations<String, Object> setOperations = redisTemplate.opsForSet();
        // Each addition resets the TTL of the whole set, not just of the new element.
        setOperations.add(key, element);
        expire(timeKey, key);
    }

    @Override
    public <T> void removeFromSet(String key, T element) {
        SetOperations<String, Object> setOperations = redisTemplate.opsForSet();
        setOperations.remove(key, element);
    }

    @Override
    public <T> T removeHeadFromList(String key) {
        ListOperations<String, Object> listOperations = redisTemplate.opsForList();
        // Returns null when the list is empty or missing.
        return (T) listOperations.leftPop(key);
    }

    @Override
    public <T> List<T> removeHeadsFromList(String key, int count) {
        // count 0 returns an empty list without touching Redis.
        if (count == 0) {
            return Collections.emptyList();
        } else if (count == -1) {
            // -1 takes the whole list (range end becomes -1)
            count = 0;
        }
        ListOperations<String, Object> listOperations = redisTemplate.opsForList();
        // Reads the first count elements, then trims them off: for [a,b,c,d] and count 2 the range
        // 0..1 returns [a,b] and trim 2..-1 leaves [c,d]; with count -1 the whole list is returned
        // and trimmed away.
        List<T> heads = (List<T>) listOperations.range(key, 0, count - 1);
        if (heads != null) {
            listOperations.trim(key, heads.size(), -1);
        }
        return heads;
    }

    @Override
    public <T> void removeFromList(String key, T element) {
        ListOperations<String, Object> listOperations = redisTemplate.opsForList();
        // A count of 0 tells LREM to remove every occurrence of the element.
        listOperations.remove(key, 0, element);
    }

    @Override
    public <T> void addElementsToList(String timeKey, String key, Collection<T> elements) {
        ListOperations<String, Object> listOperations = redisTemplate.opsForList();
        // Each element is a separate RPUSH, so the collection's order is kept at the tail of the
        // list.
        for (T element : elements) {
            listOperations.rightPush(key, element);
        }
        expire(timeKey, key);
    }

    @Override
    public <T> void addElementsToSet(String timeKey, String key, Collection<T> elements) {
        SetOperations<String, Object> setOperations = redisTemplate.opsForSet();
        for (T element : elements) {
            setOperations.add(key, element);
        }
        expire(timeKey, key);

    }

    @Override
    public int countElementNoInSet(String key) {
        SetOperations<String, Object> setOperations = redisTemplate.opsForSet();
        // A missing key has size 0.
        return setOperations.size(key).intValue();
    }

    @Override
    public boolean acquireLock(String key) {
        boolean result = false;
        int sleepTime;
        for (int i = 0; i < LOCK_MAX_RETRIES; i++) {
            // The lock is the key holding "1", set only if absent, with its expiry taken from the
            // "threeMin" time key.
            result = add("threeMin", key, "1");
            if (result) return result;
            // Back-off is i squared times 100 ms: 0, 100, 400, up to 8100 ms. All ten tries
            // failing means about 28.5 s of sleeping, since the last failure also sleeps.
            // An interrupt stops the retries and stays set on the thread.
            sleepTime = (int) Math.pow(i, 2);
            try {
                Thread.sleep(sleepTime * 100);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return result;
    }

    @Override
    public void deleteLock(String key) {
        // Removes the lock key through removeAsync, which runs remove on the calling thread.
        removeAsync(key);
    }

    @Override
    public void touch(String timeKey, String key) {
        // Resets the key's TTL from the time key, or makes it persistent when no positive time is
        // found.
        expire(timeKey, key);
    }


    @Override
    public void touch(Integer time, String key) {
        expire(time, key);
    }

    /**
     * A connection is bound to this thread alone until commit or rollback gives it back. It is
     * bound before multi so the following commands run on it.
     */
    @Override
    public void startTransaction() {
        RedisConnectionUtils.bindConnection(redisTemplate.getConnectionFactory());
        redisTemplate.multi();
    }

    @Override
    public void commit() {
        // Runs the commands queued since multi, then releases the connection bound by
        // startTransaction.
        redisTemplate.exec();
        RedisConnectionUtils.unbindConnection(redisTemplate.getConnectionFactory());
    }

    @Override
    public void rollback() {
        // Drops the queued commands, then releases the bound connection.
        redisTemplate.discard();
        RedisConnectionUtils.unbindConnection(redisTemplate.getConnectionFactory());
    }

    @Override
    public Set<String> keys(String pattern) {
        // Runs Redis KEYS with a glob pattern, which scans the whole keyspace.
        return redisTemplate.keys(pattern);
    }

    @Override
    public void deleteKeys(Collection<String> keys) {
        redisTemplate.delete(keys);
    }

    @Override
    public boolean acquireLock(String key, boolean wait) {
        // true means the retrying lock with back-off; false makes one set-if-absent attempt and
        // returns at once.
        if (wait) {
            return acquireLock(key);
        } else {
            return add("threeMin", key, "1");
        }
    }

    /**
     * Tries count times with a fixed pause of misecond milliseconds after each failure, including
     * the last: count 3 and misecond 200 mean up to 600 ms of sleeping. count 0 returns false at
     * once, and expireSecond 0 leaves the lock without expiry.
     */
    public boolean acquireLock(String key, Integer expireSecond, int count, int misecond) {
        for (int i = 0; i < count; i++) {
            if (add(expireSecond, key, "1")) {
                return true;
            }
            try {
                Thread.sleep(misecond);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return false;
    }

    @Override
    public boolean hasKey(String key) {
        return stringTemplate.hasKey(key);
    }

    @Override
    public void publishMessage(String channel, String message) {
        // The message reaches only clients subscribed to the channel at that moment.
        stringTemplate.convertAndSend(channel, message);
    }

    @Override
    public void sendMessageToQueue(String queueName, String message) {
        BoundListOperations<String, String> listOperations = stringTemplate.boundListOps(queueName);
        // Messages are pushed at the head of the list, so a consumer popping from the tail reads
        // them oldest first.
        listOperations.leftPush(message);
    }

    @Override
    public <T> Set<T> intersectSets(Collection<String> keys, Class<T> clazz) {
        SetOperations<String, Object> setOperations = redisTemplate.opsForSet();
        return (Set<T>) setOperations.intersect(null,keys);
    }

    @Override
    public <T> Set<T> unionSets(Collection<String> keys, Class<T> clazz) {
        SetOperations<String, Object> setOperations = redisTemplate.opsForSet();
        return (Set<T>) setOperations.union(null,keys);
    }

    @Override
    public boolean zadd(String key, double score, Object member) {
        return redisTemplate.opsForZSet().add(key, member, score);
    }

    @Override
    public boolean zaddIfGreater(String key, double score, Object member) {
        ZSetOperations<String, Object> zSetOperations = redisTemplate.opsForZSet();
        // The score is read and the member written in separate commands. add reports true only for
        // a newly inserted member, so raising an existing member's score writes the new score but
        // returns false.
        if (zSetOperations.score(key, member) == null || score > zSetOperations.score(key, member)) {
            return zSetOperations.add(key, member, score);
        }
        return false;
    }

    @Override
    public Set<ZSetOperations.TypedTuple<Object>> revrangeWithScores(String key, long start, long end) {
        // start is an offset and end is a count, ordered from highest score down: start 10 and end
        // 5 return the members ranked 10 to 14.
        return redisTemplate.opsForZSet().reverseRangeByScoreWithScores(key, Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY, start, end);
    }

    @Override
    public Long reverseRank(String key, Object member) {
        // Rank 0 is the highest score; an absent member gives null.
        return redisTemplate.opsForZSet().reverseRank(key, member);
    }

    @Override
    public Double score(String key, Object member) {
        return redisTemplate.opsForZSet().score(key, member);
    }

    @Override
    public ZSetOperations.TypedTuple<Object> scoreByRevRank(String key, long rank) {
        // rank is the offset and rank + 1 the count, so the first tuple returned is the member at
        // that rank; with no such member null is returned.
        Set<ZSetOperations.TypedTuple<Object>> set = revrangeWithScores(key, rank, rank + 1);
        if (set != null && !set.isEmpty()) {
            ZSetOperations.TypedTuple<Object> tuple = set.iterator().next();
            return tuple;
        }
        return null;
    }

    @Override
    public boolean exists(String key) {
        // Same check as hasKey, but made through redisTemplate.
        return redisTemplate.hasKey(key);
    }

    @Override
    public void delete(String key) {
        // Deletes the key without reporting whether it existed.
        redisTemplate.delete(key);
    }
}
