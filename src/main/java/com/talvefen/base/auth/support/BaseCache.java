/*
 * Holds Shiro cache entries in one process-wide ConcurrentHashMap, reached through the static
 * getInstance singleton. Each Cache method forwards straight to that map, so every caller holding
 * the instance shares the same entries. keys and values return snapshot copies, so iterating them
 * neither sees nor disturbs later changes.
 */
package com.talvefen.base.auth.support;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.shiro.cache.Cache;
import org.apache.shiro.cache.CacheException;

/**
 * The one in-memory Shiro cache that BaseCacheManager hands out for every cache name.
 */
public class BaseCache<K, V> implements Cache<K, V> {

	/**
	 * Raw-typed, so the single shared instance is used with whatever K and V the caller assumes,
	 * unchecked.
	 */
	@SuppressWarnings("rawtypes")
	private static final BaseCache instance = new BaseCache();

	/**
	 * ConcurrentHashMap rejects null keys and values, so get, put or remove with a null argument
	 * throws NullPointerException.
	 */
	private final Map<K, V> entries = new ConcurrentHashMap<K, V>();

	@SuppressWarnings("rawtypes")
	public static BaseCache getInstance() {
		return instance;
	}

	@Override
	public V get(K key) throws CacheException {
		return entries.get(key);
	}

	@Override
	public V put(K key, V value) throws CacheException {
		return entries.put(key, value);
	}

	@Override
	public V remove(K key) throws CacheException {
		return entries.remove(key);
	}

	@Override
	public void clear() throws CacheException {
		entries.clear();
	}

	@Override
	public int size() {
		return entries.size();
	}

	@Override
	public Set<K> keys() {
		return new HashSet<K>(entries.keySet());
	}

	@Override
	public Collection<V> values() {
		return new ArrayList<V>(entries.values());
	}
}
