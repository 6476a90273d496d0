/*
 * Declares one cache contract covering plain values, counters, sets, lists, sorted sets, locks,
 * key scans, published messages and transactions. Writes come in overloads scoped either by an
 * Integer type or by a serviceContainer string, while most reads take only the key. Sorted-set
 * results use Spring Data Redis's ZSetOperations.TypedTuple, so callers handle score and value
 * pairs from that library. Transactions are split into separate startTransaction, commit and
 * rollback calls with no scoped form, so callers must pair them themselves.
 */
package com.talvefen.base.cache;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.data.redis.core.ZSetOperations;

public interface CacheService {

    Object get(String key);

    /**
     * The two set overloads differ only in how the write is scoped: by an Integer type here, by a
     * serviceContainer name in the next.
     */
    boolean set(Integer type, String key, Object object);

    boolean set(String serviceContainer, String key, Object object);

    /**
     * 异步地在缓存里添加值
     */
    void setAsync(Integer type, String key, Object object);

    void setAsync(String serviceContainer, String key, Object object);

    void replace(String serviceContainer, String key, Object object);

    long incr(String name, long by);

    long incrWithDefaultValue(String key, long by, long defaultValue);

    long getCounter(String key);

    boolean setCounter(String key, long value);

    boolean setCounter(String serviceContainer, String key, long value);

    long decr(String name, long by);

    boolean remove(String key);

    void removeAsync(String key);

    Map<String, Object> getBulk(Collection<String> keys);

    Map<String, Object> getBulkWithPrefix(String prefix, Collection<String> keys);

    boolean add(Integer type, String key, Object object);

    boolean add(String serviceContainer, String key, Object object);

    <T> Set<T> getSet(String key, Class<T> clazz);

    <T> List<T> getList(String key, Class<T> clazz);

    <T> void setSet(String serviceContainer, String key, Collection<T> object);

    <T> boolean containElementInSet(String key, T object);

    <T> void addElementToSet(String serviceContainer, String key, T object);

    <T> void addElementToList(String serviceContainer, String key, T object);

    <T> void removeFromSet(String key, T object);

    <T> void addElementsToSet(String serviceContainer, String key, Collection<T> objects);

    <T> void addElementsToList(String serviceContainer, String key, Collection<T> objects);

    int countElementNoInSet(String key);

    /**
     * Pairs with deleteLock, which takes the same key; a second overload further down adds an
     * exceptionable flag.
     */
    boolean acquireLock(String key);

    void deleteLock(String key);

    void touch(String serviceContainer, String key);

    void startTransaction();

    void commit();

    Set<String> keys(String pattern);

    void deleteKeys(Collection<String> keys);

    boolean acquireLock(String key, boolean exceptionable);

    <T> T removeHeadFromList(String key);

    <T> List<T> removeHeadsFromList(String key, int count);

    <T> void removeFromList(String key, T object);

    <T> T getFromList(String key, int index);

    boolean hasKey(String key);

    void publishMessage(String channel, String message);

    Map<String, String> getBulkInString(Collection<String> keys);

    void sendMessageToQueue(String channelId, String message);

    void rollback();

    <T> Set<T> intersectSets(Collection<String> keys, Class<T> clazz);

    <T> Set<T> unionSets(Collection<String> keys, Class<T> clazz);

    void touch(Integer type, String key);

    boolean zadd(String key, double score, Object object);

    boolean zaddIfGreater(String key, double score, Object object);

    /**
     * Gives back each member paired with its score as Spring Data Redis tuples, for the positions
     * start through end.
     */
    Set<ZSetOperations.TypedTuple<Object>> revrangeWithScores(String key, long start, long end);

    Long reverseRank(String key, Object object);

    Double score(String key, Object object);

    ZSetOperations.TypedTuple<Object> scoreByRevRank(String key, long revRank);

    /**
     * exists and hasKey share one signature shape; delete below returns nothing, unlike remove,
     * which returns a boolean.
     */
    boolean exists(String key);

    void delete(String key);

}
