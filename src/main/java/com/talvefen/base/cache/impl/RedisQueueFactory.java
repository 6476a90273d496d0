/*
 * Abstract component whose single method, createQueue, returns RedisQueue instances supplied by an
 * implementation.
 */
package com.talvefen.base.cache.impl;

import org.springframework.stereotype.Component;

@Component
public abstract class RedisQueueFactory {
	public abstract RedisQueue createQueue();
}
