/*
 * Sends requests through HttpUtils to a JDK HttpServer on a free loopback port. The server replies
 * with what it received, as method|raw query|Content-Type|Cookie|body, and prints absent parts as
 * null. Each assertion therefore reads back the request the client built.
 */
package com.talvefen.base.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.http.impl.cookie.BasicClientCookie;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class HttpUtilsTest {

	private static HttpServer server;
	private static String base;

	/** Echoes the method, query, content type, cookie and body; /missing answers 404. */
	@BeforeClass
	public static void startServer() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String echo = exchange.getRequestMethod() + "|" + exchange.getRequestURI().getRawQuery() + "|"
					+ exchange.getRequestHeaders().getFirst("Content-Type") + "|" + exchange.getRequestHeaders().getFirst("Cookie") + "|"
					+ new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			byte[] reply = echo.getBytes(StandardCharsets.UTF_8);
			// The declared length is the UTF-8 byte count, which differs from the string length
			// once the body holds Chinese.
			exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/missing") ? 404 : 200, reply.length);
			exchange.getResponseBody().write(reply);
			exchange.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@AfterClass
	public static void stopServer() {
		server.stop(0);
	}

	private static Map<String, String> params() {
		// Insertion order keeps name before n in both the query and the JSON.
		Map<String, String> params = new LinkedHashMap<String, String>();
		params.put("name", "张三");
		params.put("n", "1");
		return params;
	}

	@Test
	public void getWithParams() {
		// Parameters go into the query with a leading '&' and UTF-8 percent-encoding. A GET sends
		// no Content-Type and no body.
		assertEquals("GET|&name=%E5%BC%A0%E4%B8%89&n=1|null|null|", HttpUtils.getUrlAsString(base + "/echo", params()));
	}

	@Test
	public void postWithFormParams() {
		assertEquals("POST|null|application/x-www-form-urlencoded; charset=UTF-8|null|name=%E5%BC%A0%E4%B8%89&n=1",
				HttpUtils.postUrlAsString(base + "/echo", params()));
	}

	@Test
	public void postWithJson() {
		// The cast picks the overload that sends the map as JSON, with the Chinese left unescaped.
		assertEquals("POST|null|application/json; charset=UTF-8|null|{\"name\":\"张三\",\"n\":\"1\"}",
				HttpUtils.postUrlAsString(base + "/echo", (Object) params(), "utf-8"));
	}

	@Test
	public void getWithCookie() {
		BasicClientCookie cookie = new BasicClientCookie("sid", "abc");
		// Domain and path match the request URL, so the cookie is sent with the request.
		cookie.setDomain("127.0.0.1");
		cookie.setPath("/");
		assertEquals("GET|&n=1|null|sid=abc|", HttpUtils.getUrlAsString(base + "/echo", Map.of("n", "1"), cookie));
	}

	@Test
	public void replyOtherThan200GivesNull() {
		// The 404 reply makes the call give null instead of the body.
		assertNull(HttpUtils.getUrlAsString(base + "/missing"));
	}
}
