package com.talvefen.base.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * The one in-process store of configuration. Each load adds to what is already held, so several
 * ZooKeeper nodes can feed it; a key loaded again takes the newer value.
 */
public class PropertiesUtil {

	private static final Logger logger = Logger.getLogger(PropertiesUtil.class);

	private static final Properties properties = new Properties();

	public static String get(String key) {
		return properties.getProperty(key);
	}

	public static Properties getProperties() {
		return properties;
	}

	/**
	 * data is properties text in UTF-8.
	 */
	public static void loadProperties(byte[] data) {
		try {
			properties.load(new InputStreamReader(new ByteArrayInputStream(data), StandardCharsets.UTF_8));
		} catch (IOException e) {
			logger.error("load properties error", e);
		}
	}
}
