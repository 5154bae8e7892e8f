/*
 * Sends form POSTs to admin APIs and polls URLs until they respond. Every call goes through one
 * shared HTTP client. httpPost URL-encodes the form, adds the headers, sends the request and
 * always returns a JSONObject. A reply body that is not a JSON object is wrapped in a failure
 * object rather than thrown. isURLAvailable loops on GET requests until a response arrives or the
 * deadline passes.
 */
package com.esri.arcgis.webgis.util;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;

import org.json.JSONObject;

/**
 * HTTP calls to the admin APIs of the components.
 */
public final class HttpUtil {
    /**
     * All calls share this client: connects time out after 30 seconds, and redirects are followed
     * except from HTTPS to HTTP, which is the rule for Redirect.NORMAL.
     */
    private static final HttpClient CLIENT = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(30))
            .followRedirects(HttpClient.Redirect.NORMAL).build();

    private HttpUtil() {
    }

    /**
     * POSTs the form (URL-encoded) with the headers and returns the JSON reply; a reply that is
     * not JSON comes back as {"status":"failure","messages":[body]}.
     */
    public static JSONObject httpPost(String url, Map<String, String> form, Map<String, String> headers)
            throws IOException, InterruptedException {
        // Pairs are joined with '&' in the map's iteration order, and a null value becomes an
        // empty one, so {f=json, q=a b} gives "f=json&q=a+b", because URLEncoder turns a space
        // into '+'.
        StringBuilder body = new StringBuilder();
        if (form != null) {
            for (Map.Entry<String, String> entry : form.entrySet()) {
                if (body.length() > 0) {
                    body.append('&');
                }
                body.append(URLEncoder.encode(entry.getKey(), StandardCharsets.UTF_8)).append('=')
                        .append(URLEncoder.encode(entry.getValue() == null ? "" : entry.getValue(), StandardCharsets.UTF_8));
            }
        }
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(body.toString()));
        if (headers != null) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                // Entries with a null or empty name or a null value are skipped, because the
                // request builder rejects them with an exception.
                if (entry.getKey() != null && !entry.getKey().isEmpty() && entry.getValue() != null) {
                    request.header(entry.getKey(), entry.getValue());
                }
            }
        }
        HttpResponse<String> response = CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofString());
        // Only a body that starts with '{' after trimming is parsed, and the status code is not
        // checked, so an error status with a JSON body comes back as that JSON. A JSON array or
        // plain text takes the failure path.
        String text = response.body().trim();
        if (text.startsWith("{")) {
            // Text that starts with '{' but is not valid JSON makes this constructor throw a
            // JSONException to the caller.
            return new JSONObject(text);
        }
        JSONObject failure = new JSONObject();
        failure.put("status", "failure");
        // append creates the messages array, so a 502 reply with body "Bad Gateway" gives
        // {"status":"failure","messages":["HTTP 502 Bad Gateway"]}.
        failure.append("messages", "HTTP " + response.statusCode() + " " + text);
        return failure;
    }

    /**
     * Polls the URL every two seconds until it answers or the deadline (epoch milliseconds)
     * passes.
     */
    public static boolean isURLAvailable(String url, long deadline) {
        if (url == null || url.isEmpty()) {
            return false;
        }
        // Any response counts as available, whatever its status; only a failed send leads to a
        // retry.
        while (true) {
            try {
                HttpRequest request = HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(10)).GET().build();
                CLIENT.send(request, HttpResponse.BodyHandlers.discarding());
                return true;
            } catch (IllegalArgumentException e) {
                // A malformed URL makes URI.create throw IllegalArgumentException, which returns
                // false at once with no retry.
                return false;
            } catch (Exception e) {
                // The deadline is checked only after a failed attempt, so at least one request is
                // always made. With a deadline of now, as getPrimaryDataStoreAdminURL passes,
                // exactly one attempt is made.
                if (System.currentTimeMillis() >= deadline) {
                    return false;
                }
            }
            try {
                Thread.sleep(2000L);
            } catch (InterruptedException e) {
                // The interrupt flag is restored so that callers can still see the interruption
                // after this returns false.
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }
}
