/*
 * Sends messages through SmsService to a gateway process started from stubs/SmsGateway.java, then
 * checks the line the process prints for each message it accepts. Setup starts the process and
 * reads back its port before it loads the sms properties, because the url must name that port. A
 * reader thread puts every later output line into gatewayLines, and received() takes them one at a
 * time, so each test reads its expected lines in order.
 */
package com.talvefen.base.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.talvefen.base.util.PropertiesUtil;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Sends through the gateway stand-in, stubs/SmsGateway.java, run as its own process.
 */
public class SmsServiceTest {

	private static final String TEMPLATE = "您的验证码为#code#";
	private static final BlockingQueue<String> gatewayLines = new LinkedBlockingQueue<String>();
	private static Process gateway;
	/**
	 * Starts at "0" so the first launch takes a free port. After that it holds the bound port, so
	 * a restart binds the same port that the loaded url names.
	 */
	private static String port = "0";

	private static void startGateway() throws Exception {
		String java = System.getProperty("java.home") + "/bin/java";
		// The launcher of the running JVM runs the source file directly, and the UTF-8 output
		// encoding matches the UTF-8 reader below.
		gateway = new ProcessBuilder(java, "-Dfile.encoding=UTF-8", "stubs/SmsGateway.java", port).redirectErrorStream(true).start();
		BufferedReader output = new BufferedReader(new InputStreamReader(gateway.getInputStream(), StandardCharsets.UTF_8));
		port = output.readLine().replaceAll(".*:", "");
		new Thread(() -> output.lines().forEach(gatewayLines::add)).start();
	}

	@BeforeClass
	public static void start() throws Exception {
		startGateway();
		// the SMS classes read these when they load
		PropertiesUtil.loadProperties(("sms.meilian.url=127.0.0.1:" + port + "\nsms.signature=【测试】\nsms.provider=meilian")
				.getBytes(StandardCharsets.UTF_8));
	}

	@AfterClass
	public static void stop() {
		gateway.destroy();
	}

	private static String received() throws InterruptedException {
		return gatewayLines.poll(5, TimeUnit.SECONDS);
	}

	@Test
	public void messagesReachTheGatewaySigned() throws Exception {
		assertEquals(0, SmsService.sendSms("你好", "13000000001"));
		assertEquals("13000000001 你好【测试】", received());

		// The blank number is skipped, so the map holds only the two real numbers, each with 0.
		// Their arrival order may vary, so the lines are compared as a set.
		Map<String, Integer> codes = SmsService.sendSms(TEMPLATE, Map.of("#code#", "180701"), new String[] { "13000000002", "", "13000000003" });
		assertEquals(Map.of("13000000002", 0, "13000000003", 0), codes);
		assertEquals(Set.of("13000000002 您的验证码为180701【测试】", "13000000003 您的验证码为180701【测试】"), Set.of(received(), received()));

		assertEquals(0, SmsService.sendSmsByProvider("by provider", "13000000004", SmsService.MEILIAN));
		assertEquals("13000000004 by provider【测试】", received());
	}

	@Test
	public void nothingIsSentForBlankMobileOrMismatchedTemplate() throws Exception {
		// None of these calls may reach the gateway, so the marker sent afterwards must be the
		// very next line received.
		assertEquals(-1, SmsService.sendSms("你好", " "));
		assertEquals(-1, SmsService.sendSmsByProvider(TEMPLATE, Map.of("#code#", "1"), "", SmsService.MEILIAN));
		assertEquals(-1, SmsService.sendSms(TEMPLATE, Map.of("#other#", "1"), "13000000005"));
		assertEquals(-1, SmsService.sendSmsByProvider(TEMPLATE, Map.of("#code#", "1", "#name#", "x"), "13000000005", SmsService.MEILIAN));
		// The array form reports a template mismatch as null instead of a map.
		assertNull(SmsService.sendSms(TEMPLATE, Map.of("#code#", "1", "#name#", "x"), new String[] { "13000000005" }));
		SmsService.sendSms("marker", "13000000006");
		assertEquals("13000000006 marker【测试】", received());
	}

	@Test
	public void gatewayDownGivesFailure() throws Exception {
		gateway.destroy();
		// Waiting for the process to exit ensures the port is closed before the send.
		gateway.waitFor();
		try {
			assertEquals(-1, SmsService.sendSms("你好", "13000000007"));
		} finally {
			// Restarting in finally, on the same port, keeps later tests working whatever order
			// they run in.
			startGateway();
		}
	}
}
