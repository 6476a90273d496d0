/*
 * Sends one-shot HTTP GET and POST requests through Apache HttpClient and returns the response
 * body as a string. The public get and post overloads build a request with a query string, a
 * form-encoded body or a JSON body, and all of them pass it to one execute method. That method
 * creates a fresh client for each call, optionally adds a single cookie and a custom https scheme,
 * reads the body only on status 200, and then shuts the client down. The static SSL socket factory
 * is built once at class load and is used only when a caller asks to ignore SSL errors. A non-200
 * status or a caught exception yields null.
 */
package com.talvefen.base.web;

import com.talvefen.base.json.JsonUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.CookieStore;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * http 工具类
 */
public class HttpUtils {

	private static Logger log = LogManager.getLogger(HttpUtils.class);

	/**
	 * 连接超时（60秒）
	 */
	public static final int DEFAULT_TIMEOUT = 60 * 1000;

	/**
	 * 连接超时（30秒）
	 */
	public static final int SHORT_TIMEOUT = 30 * 1000;

	/**
	 * 较长超时时间（120秒）
	 */
	public static final int LONG_TIMEOUT = 120 * 1000;

	/**
	 * 用于忽略SSL相关的证书错误
	 */
	private static SSLSocketFactory ssf;

	/**
	 * 默认信任管理器,忽略所有证书
	 */
	private static class DefaultTrustManager implements X509TrustManager {

		@Override
		public X509Certificate[] getAcceptedIssuers() {
			return null;
		}

		@Override
		public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		}

		/**
		 * Both check methods have empty bodies and throw nothing, so any SSL context built with
		 * this manager accepts every certificate chain.
		 */
		@Override
		public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		}
	}

	static {
		SSLContext sslContext = null;
		try {
			sslContext = SSLContext.getInstance("TLS");
			try {
				sslContext.init(null, new TrustManager[] { new DefaultTrustManager() }, new SecureRandom());
			} catch (KeyManagementException e) {
			}

			// ALLOW_ALL_HOSTNAME_VERIFIER also skips matching the host name against the
			// certificate; if any step before this throws, the error is logged and ssf stays null.
			ssf = new SSLSocketFactory(sslContext, SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
	}

	// GET 请求
	public static String getUrlAsString(String url) {
		HttpGet httpGet = new HttpGet(url);
		// Uses a 60-second socket timeout and utf-8 decoding, and leaves the client's own https
		// handling in place.
		return execute(httpGet, null, DEFAULT_TIMEOUT, "utf-8");
	}

	// GET 请求
	public static String getUrlAsString(String url, boolean ignoreSSLError) {
		HttpGet httpGet = new HttpGet(url);
		return execute(httpGet, null, DEFAULT_TIMEOUT, "utf-8", ignoreSSLError);
	}

	// GET 请求
	public static String getUrlAsString(String url, Map<String, String> params) {
		String realUrl = generateUrl(url,params,"utf-8");
		HttpGet httpGet = new HttpGet(realUrl);
		return execute(httpGet, null, DEFAULT_TIMEOUT, "utf-8");
	}

	// GET 请求
	public static String getUrlAsString(String url, Map<String, String> params, int timeoutMills) {
		String realUrl = generateUrl(url,params,"utf-8");
		HttpGet httpGet = new HttpGet(realUrl);
		return execute(httpGet, null, timeoutMills, "utf-8");
	}

	// GET 请求
	public static String getUrlAsString(String url, Map<String, String> params, BasicClientCookie cookie) {
		String realUrl = generateUrl(url,params,"utf-8");
		HttpGet httpGet = new HttpGet(realUrl);
		// This is the only overload that passes a cookie, and the cookie goes into a new cookie
		// store used for this one request.
		return execute(httpGet, null, cookie, DEFAULT_TIMEOUT, "utf-8", false);
	}


	// POST 请求
	public static String postUrlAsString(String url, Map<String, String> params) {
		HttpPost httpPost = generateHttpPost(url, params, "utf-8");
		return execute(httpPost, null, DEFAULT_TIMEOUT, "utf-8");
	}

	// POST 请求
	public static String postUrlAsString(String url, Map<String, String> params,
			int timeoutMills) {
		HttpPost httpPost = generateHttpPost(url, params, "utf-8");
		return execute(httpPost, null, timeoutMills, "utf-8");
	}

	// POST 请求
	public static String postUrlAsString(String url, Map<String, String> params, String encode) {
		HttpPost httpPost = generateHttpPost(url, params, encode);
		return execute(httpPost, null, DEFAULT_TIMEOUT,encode);
	}

	// POST 请求
	public static String postUrlAsString(String url, Object jsonObject, String encode) {
		// The body is the object serialised by JsonUtil, and encode is used only to decode the
		// response, not to encode the body.
		HttpPost httpPost = generateHttpPost(url, jsonObject, encode);
		return execute(httpPost, null, DEFAULT_TIMEOUT,encode);
	}


	private static HttpPost generateHttpPost(String url, Object jsonObject, String encode) {
		HttpPost httpPost = new HttpPost(url);
		// ContentType.APPLICATION_JSON sets both the Content-Type header and the charset that
		// turns the JSON text into bytes.
		StringEntity se = new StringEntity(JsonUtil.writeObjectToJson(jsonObject), ContentType.APPLICATION_JSON);
		httpPost.setEntity(se);
		httpPost.setHeader("Accept", "application/json");
		return httpPost;
	}


	/**
	 * Sets ignoreSSLError to false, so the custom socket factory is not registered.
	 */
	private static String execute(HttpUriRequest request, Map<String, String> reqHeader, int timeoutMills, String charset) {
		return execute(request, reqHeader, timeoutMills, charset, false);
	}

	/**
	 * 发送请求，并处理返回字符串
	 */
	private static String execute(HttpUriRequest request, Map<String, String> reqHeader, int timeoutMills, String charset, boolean ignoreSSLError) {
		return execute(request, reqHeader, null, timeoutMills, charset, ignoreSSLError);
	}

	/**
	 * 发送请求，并处理返回字符串
	 */
	private static String execute(HttpUriRequest request, Map<String, String> reqHeader, BasicClientCookie cookie, int timeoutMills, String charSet, boolean ignoreSSLError) {
		String result = null;

		// Because a new client is created on every call, no connections or cookies carry over
		// between requests.
		@SuppressWarnings("deprecation")
		DefaultHttpClient client = new DefaultHttpClient();
		if (cookie != null) {
			CookieStore cookieStore = new BasicCookieStore();
			cookieStore.addCookie(cookie);
			client.setCookieStore(cookieStore);
		}

		// Sets only the socket read timeout, and leaves the connect timeout at the client default.
		client.getParams().setIntParameter("http.socket.timeout", timeoutMills);
		// With Expect: 100-continue turned off, POST bodies are sent at once instead of waiting
		// for an interim reply from the server.
		client.getParams().setBooleanParameter("http.protocol.expect-continue", false);

		if (ignoreSSLError) {
			// Replaces the https scheme on port 443 for this client only.
			client.getConnectionManager().getSchemeRegistry().register(new Scheme("https", 443, ssf));
		}

		HttpResponse response = null;
		try {
			response = client.execute(request);
			// Only status 200 reads the body; any other status, including other 2xx codes, leaves
			// result null and logs nothing.
			if (response.getStatusLine().getStatusCode() == 200) {
				result = EntityUtils.toString(response.getEntity(), charSet);
			}
		} catch (Exception e) {
			log.error(request.getURI(), e);
		} finally {
			// Runs in finally, so the connection is released whether the call succeeded, threw, or
			// returned a non-200 status.
			client.getConnectionManager().shutdown();
		}

		return result;
	}

	/**
	 * 根据参数生成URL的GET请求
	 */
	private static String generateUrl(String url, Map<String, String> params, String encode) {
		StringBuilder sb = new StringBuilder(url);
		if (params != null) {
			// A URL that already ends in '?' does not get a second one, but every kept pair is
			// still prefixed with '&'.
			if (!url.endsWith("?")) {
				sb.append('?');
			}
			Set<String> keys = params.keySet();
			for (String name : keys) {
				try {
					String value = params.get(name);
					// A null, empty or whitespace-only value drops the whole pair, and names are
					// appended without encoding.
					if (StringUtils.isNotBlank(value)) {
						sb.append('&').append(name).append('=').append(URLEncoder.encode(value, encode));
					}
				} catch (UnsupportedEncodingException e) {
					log.error("url encoding error", e);
				}
			}
		}

		return sb.toString();
	}

	/**
	 * 根据参数生成 POST 请求
	 */
	private static HttpPost generateHttpPost(String url, Map<String, String> params, String encode) {
		HttpPost httpPost = new HttpPost(url);
		if (params != null) {
			List<NameValuePair> nvps = new ArrayList<>();
			for (String name : params.keySet()) {
				// Unlike generateUrl, null and blank values are kept here and sent as form fields.
				nvps.add(new BasicNameValuePair(name, params.get(name)));
			}

			UrlEncodedFormEntity entity;
			try {
				// The entity URL-encodes names and values in the given charset, so {a: "1", b: "x
				// y"} becomes the body a=1&b=x+y.
				entity = new UrlEncodedFormEntity(nvps, encode);
				httpPost.setEntity(entity);
			} catch (UnsupportedEncodingException e) {
				log.error("", e);
			}
		}
		return httpPost;
	}
}
