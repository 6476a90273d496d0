/*
 * Checks static helpers against results computed independently: digests against MessageDigest,
 * template filling, reflective calls, bean lookup through SpringFactory and the local address
 * lookup. Each test builds what it needs and shares nothing with the others.
 */
package com.talvefen.base.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.talvefen.base.spring.SpringFactory;
import com.talvefen.base.template.MessageTemplateUtil;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;

import org.junit.Test;
import org.springframework.context.support.GenericApplicationContext;

public class UtilTest {

	@Test
	public void digests() throws Exception {
		byte[] plain = "qqqqqq".getBytes(StandardCharsets.UTF_8);
		HexFormat hex = HexFormat.of();
		assertEquals(hex.formatHex(MessageDigest.getInstance("MD5").digest(plain)), StringDigestUtil.getMd5String("qqqqqq"));
		MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
		// encodePassword is SHA-1 over the SHA-1 bytes, in upper-case hex with a leading '*'.
		// digest() resets sha1, so reusing it for the outer pass works.
		String twice = hex.formatHex(sha1.digest(sha1.digest(plain))).toUpperCase();
		assertEquals("*" + twice, StringDigestUtil.encodePassword("qqqqqq"));
	}

	@Test
	public void templates() {
		Map<String, String> params = new HashMap<String, String>();
		params.put("#code#", "180701");
		assertEquals("验证码为180701。", MessageTemplateUtil.generateMessageFromTemplate("验证码为#code#。", params));
		// Any placeholder without a value, #name# or #other# here, gives "" rather than partly
		// filled text.
		assertEquals("", MessageTemplateUtil.generateMessageFromTemplate("#code#和#name#", params));
		assertEquals("", MessageTemplateUtil.generateMessageFromTemplate("验证码为#other#。", params));
	}

	public static class Target {
		private final String name;

		public Target(String name) {
			this.name = name;
		}

		public String greet(String whom) {
			return name + " greets " + whom;
		}

		private int secret(Integer by) {
			return by * 2;
		}
	}

	@Test
	public void reflection() {
		Object target = JavaReflector.callClassConstructor(Target.class, new Object[] { "alice" });
		assertEquals("alice greets bob", JavaReflector.callClassMethod("greet", target, new Object[] { "bob" }));
		// The plain call cannot reach the private method and gives null. The form ending in true
		// does reach it and gives 21 * 2 = 42.
		assertNull(JavaReflector.callClassMethod("secret", target, new Object[] { 21 }));
		assertEquals(42, JavaReflector.callClassMethod("secret", target, null, new Object[] { 21 }, true));
	}

	@Test
	public void springFactory() {
		assertNull(SpringFactory.getBean("greeting"));
		GenericApplicationContext context = new GenericApplicationContext();
		// SpringFactory answers only after it is registered in a refreshed context; before that,
		// getBean gives null.
		context.registerBean(SpringFactory.class);
		context.registerBean("greeting", String.class, () -> "hello");
		context.refresh();
		assertEquals("hello", SpringFactory.getBean("greeting"));
		context.close();
	}

	@Test
	public void localAddress() throws Exception {
		LocalAddressUtil.init();
		String ip = LocalAddressUtil.getIp();
		assertNotNull(ip);
		// init must run before getIp. The check passes only where the address belongs to an
		// interface whose name starts with eth.
		assertTrue(NetworkInterface.getByInetAddress(InetAddress.getByName(ip)).getName().startsWith("eth"));
	}
}
