package com.talvefen.base.constant;

import java.util.HashMap;
import java.util.Map;

/**
 * Named cache times. getCacheTime gives the seconds a name stands for, or null for an unknown name.
 */
public abstract class CacheConstantBase {

	private static final Map<String, Integer> cacheTimes = new HashMap<String, Integer>();

	static {
		// 锁的过期时间，三分钟
		cacheTimes.put("threeMin", 3 * 60);
	}

	public static Integer getCacheTime(String name) {
		return cacheTimes.get(name);
	}
}
