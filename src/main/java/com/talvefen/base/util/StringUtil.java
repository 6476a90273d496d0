package com.talvefen.base.util;

import java.util.UUID;

public class StringUtil {

	/**
	 * A random UUID in its usual text form, hyphens included.
	 */
	public static String getUUID() {
		return UUID.randomUUID().toString();
	}
}
