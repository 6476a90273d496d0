/*
 * Stand-in for the outside SMS gateway that MeiLianSmsServiceImpl sends to. It is not the real
 * gateway: it sends no SMS, it only checks a request the way the client makes it and records the
 * message. Run it as `java stubs/SmsGateway.java PORT` (PORT 0 takes a free port); it listens on
 * 127.0.0.1 and prints the port it took.
 *
 * GET /api/send/ needs username, password, apikey, mobile and content, the content URL-encoded as
 * GBK. An accepted message is printed as "mobile content" and answered with a text containing
 * "success"; otherwise the answer is an error text naming what is missing.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SmsGateway {

	private static final Charset GBK = Charset.forName("GBK");
	private static final String[] REQUIRED = { "username", "password", "apikey", "mobile", "content" };

	public static void main(String[] args) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/api/send/", SmsGateway::send);
		server.start();
		System.out.println("SMS gateway stand-in listening on 127.0.0.1:" + server.getAddress().getPort());
	}

	private static void send(HttpExchange exchange) throws IOException {
		Map<String, String> params = new HashMap<>();
		String query = exchange.getRequestURI().getRawQuery();
		for (String pair : query == null ? new String[0] : query.split("&")) {
			int equals = pair.indexOf('=');
			if (equals > 0) {
				params.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), GBK));
			}
		}
		List<String> missing = new ArrayList<>();
		for (String name : REQUIRED) {
			if (params.getOrDefault(name, "").isBlank()) {
				missing.add(name);
			}
		}
		String answer;
		if (missing.isEmpty()) {
			System.out.println(params.get("mobile") + " " + params.get("content"));
			answer = "success:1";
		} else {
			answer = "error:missing " + String.join(",", missing);
		}
		byte[] body = answer.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
