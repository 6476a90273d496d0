/*
 * Checks that ConfigureFile returns what PropertiesUtil loaded, that UTF-8 Chinese text survives
 * loading, and that an unknown key reads as an empty string rather than null.
 */
package com.talvefen.base.config;

import static org.junit.Assert.assertEquals;

import com.talvefen.base.util.PropertiesUtil;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class ConfigureFileTest {

	@Test
	public void readsWhatWasLoaded() {
		PropertiesUtil.loadProperties("cf.plain=value1\ncf.chinese=【星河科技】\n".getBytes(StandardCharsets.UTF_8));
		ConfigureFile file = ConfigureFile.getInstance();
		assertEquals("value1", file.getProperty("cf.plain"));
		assertEquals("【星河科技】", file.getProperty("cf.chinese"));
		assertEquals("", file.getProperty("cf.missing"));
	}
}
