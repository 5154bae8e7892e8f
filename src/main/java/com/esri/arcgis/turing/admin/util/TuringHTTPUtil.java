/*
 * Sends form POSTs, GETs and DELETEs through HttpURLConnection and turns the answers into org.json
 * values. Every request is prepared by open, which sets the method, both timeouts and the headers,
 * and attaches the SSL context held in one static field, built once on first use under the class
 * lock. Then read sends the request, records the status and returns the body, error bodies
 * included. postPropsToURL and getFromURL parse any body as a JSONObject and leave success checks
 * to assertResponseSuccess, while the Jupyter helpers check the status themselves.
 */
package com.esri.arcgis.turing.admin.util;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * HTTP calls of the admin core and its tools: form posts and gets that answer JSON, to this machine's admin API
 * (whose certificate is self-signed, so every certificate is accepted) and to the Jupyter API of the notebook
 * containers (authorized by the container's launch token).
 */
public class TuringHTTPUtil {

	/**
	 * Sixty seconds, used as both the connect and the read timeout of the form and query calls;
	 * the Jupyter calls use 10 s and polling uses 5 s.
	 */
	private static final int DEFAULT_TIMEOUT_MS = 60000;

	private static SSLContext trustAll;

	private static synchronized SSLContext trustAllContext() throws Exception {
		if (trustAll == null) {
			TrustManager tm = new X509TrustManager() {
				public void checkClientTrusted(X509Certificate[] chain, String authType) {}
				public void checkServerTrusted(X509Certificate[] chain, String authType) {}
				public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
			};
			trustAll = SSLContext.getInstance("TLS");
			trustAll.init(null, new TrustManager[] { tm }, null);
		}
		return trustAll;
	}

	/**
	 * Joins the pairs in the map's iteration order, percent-encoding keys and values as UTF-8 (a
	 * space becomes '+'); a null or empty map gives "", and a null value is sent as an empty one,
	 * e.g. {f=json, q=null} gives "f=json&q=".
	 */
	private static String encode(Map<String, String> params) {
		StringBuilder sb = new StringBuilder();
		if (params != null) {
			for (Map.Entry<String, String> e : params.entrySet()) {
				// A separator goes before every pair except the first.
				if (sb.length() > 0) sb.append('&');
				sb.append(URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8)).append('=')
						.append(URLEncoder.encode(e.getValue() == null ? "" : e.getValue(), StandardCharsets.UTF_8));
			}
		}
		return sb.toString();
	}

	/**
	 * Nothing is sent yet; the request goes out on getOutputStream or getResponseCode, so callers
	 * can still set properties, as postPropsToURL does with Content-Type.
	 */
	private static HttpURLConnection open(String url, String method, Map<String, String> headers, int timeoutMs) throws Exception {
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		if (con instanceof HttpsURLConnection) {
			((HttpsURLConnection) con).setSSLSocketFactory(trustAllContext().getSocketFactory());
			((HttpsURLConnection) con).setHostnameVerifier((h, s) -> true);
		}
		con.setRequestMethod(method);
		// A timeout of 0 means wait indefinitely, and a negative one makes these setters throw
		// IllegalArgumentException.
		con.setConnectTimeout(timeoutMs);
		con.setReadTimeout(timeoutMs);
		if (headers != null) {
			for (Map.Entry<String, String> h : headers.entrySet()) con.setRequestProperty(h.getKey(), h.getValue());
		}
		return con;
	}

	/** The response body, an error body included; the status is kept in status[0]. */
	private static String read(HttpURLConnection con, int[] status) throws Exception {
		// getResponseCode sends the request if needed; when no HTTP answer arrives it throws
		// IOException, which reaches the public callers.
		status[0] = con.getResponseCode();
		// For 4xx and 5xx statuses getInputStream would throw, so the error stream is read
		// instead; a null stream means no body and gives "".
		InputStream in = status[0] >= 400 ? con.getErrorStream() : con.getInputStream();
		if (in == null) return "";
		try (InputStream i = in) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			i.transferTo(out);
			return out.toString(StandardCharsets.UTF_8);
		}
	}

	private static JSONObject toJSON(String body) {
		String b = body == null ? "" : body.trim();
		// A whitespace-only body counts as empty, e.g. "  " gives null; non-object text such as a
		// JSON array makes JSONObject throw JSONException.
		return b.isEmpty() ? null : new JSONObject(b);
	}

	public static JSONObject postPropsToURL(String url, Map<String, String> params, Map<String, String> headers) throws Exception {
		return postPropsToURL(url, params, headers, DEFAULT_TIMEOUT_MS);
	}

	/** Posts the parameters as a form and parses the JSON answer; null when the answer is empty. */
	public static JSONObject postPropsToURL(String url, Map<String, String> params, Map<String, String> headers, int timeoutMs)
			throws Exception {
		HttpURLConnection con = open(url, "POST", headers, timeoutMs);
		// Must come before getOutputStream, which otherwise throws ProtocolException.
		con.setDoOutput(true);
		// Set after open, so this replaces any Content-Type passed in headers.
		con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		try (OutputStream out = con.getOutputStream()) {
			out.write(encode(params).getBytes(StandardCharsets.UTF_8));
		}
		// The status is dropped, so an error body is parsed and returned the same way as a success
		// body.
		return toJSON(read(con, new int[1]));
	}

	public static JSONObject getFromURL(String url, Map<String, String> params, Map<String, String> headers) throws Exception {
		String query = encode(params);
		// The query is appended with '&' when the URL already holds '?', with '?' otherwise, and
		// not at all when it is empty.
		HttpURLConnection con = open(query.isEmpty() ? url : url + (url.contains("?") ? "&" : "?") + query, "GET", headers,
				DEFAULT_TIMEOUT_MS);
		return toJSON(read(con, new int[1]));
	}

	/** Polls the URL until it answers or the deadline (epoch milliseconds) passes. */
	public static boolean isURLAvailable(String url, long deadline) {
		// A do-while, so one attempt is made even when the deadline has already passed.
		do {
			try {
				HttpURLConnection con = open(url, "GET", null, 5000);
				// Any status, even 404 or 500, counts as available; only an exception (no
				// connection or a timeout) leads to another try.
				con.getResponseCode();
				return true;
			} catch (Exception e) {
				try {
					// Each failed try can take up to 5 s of timeout plus this 1 s pause, so the
					// last try may end after the deadline.
					Thread.sleep(1000);
				} catch (InterruptedException ie) {
					// Restores the interrupt flag so callers can still see the interruption.
					Thread.currentThread().interrupt();
					return false;
				}
			}
		} while (System.currentTimeMillis() < deadline);
		return false;
	}

	/** Throws the answer's error message unless the answer is a success. */
	public static void assertResponseSuccess(JSONObject response, String url) {
		if (response == null) throw new RuntimeException("No response from " + url);
		JSONObject error = response.optJSONObject("error");
		// The answer is an error if it has an "error" object or a "status" equal to "error" in any
		// case.
		if (error != null || "error".equalsIgnoreCase(response.optString("status"))) {
			JSONArray messages = error != null ? error.optJSONArray("messages") : response.optJSONArray("messages");
			// The message is the first entry of the messages array, else error.message, else the
			// whole error or answer JSON, e.g. {"status":"error","messages":["Token expired"]}
			// throws "Token expired".
			String msg = messages != null && messages.length() > 0 ? messages.getString(0)
					: error != null ? error.optString("message", error.toString()) : response.toString();
			throw new RuntimeException(msg);
		}
	}

	/** The Jupyter sessions of a container; throws while the notebook server there is not ready. */
	public static JSONArray getSessionsFromURL(String url, String token) throws Exception {
		HttpURLConnection con = open(url, "GET", Map.of("Authorization", "token " + token), 10000);
		int[] status = new int[1];
		String body = read(con, status);
		// Any status other than 200, e.g. 403 while the token is not yet accepted, throws here.
		if (status[0] != 200) throw new RuntimeException("Jupyter at " + url + " answered " + status[0]);
		return new JSONArray(body);
	}

	public static boolean deleteSessionFromUrl(String url, String token) throws Exception {
		HttpURLConnection con = open(url, "DELETE", Map.of("Authorization", "token " + token), 10000);
		int[] status = new int[1];
		read(con, status);
		// Both 204 and 200 count as deleted; any other status, such as 404, gives false.
		return status[0] == 204 || status[0] == 200;
	}
}
