/*
 * Relays a webhooks request received under the REST admin path to the matching admin services URL
 * on the same host and port. It then returns the upstream status, headers and body to the caller.
 * service proxies only when the "webhooks" token matches. handleWebhooksProxy takes the target URL
 * from getNewUrlToAdminServices, copies the incoming headers, installs a TLS context, sends a body
 * for POST only, and then copies the response back. No state is kept between requests, so each
 * call opens its own connection.
 */
package com.esri.arcgis.rest.handler.root.admin;

import com.esri.arcgis.rest.framework.RHandler;
import com.esri.arcgis.rest.framework.RRequest;
import com.esri.arcgis.rest.framework.util.RUtil;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.apache.commons.io.IOUtils;

public class ProxyRestAdminHandler implements RHandler {

    // 5 seconds connect timeout
    private static final int CONNECT_TIMEOUT = 5000;
    // 15 seconds read timeout
    private static final int READ_TIMEOUT = 15000;

    @Override
    public void service(RRequest rreq) throws IOException, ServletException {
        // Any other value of the token, including null, leaves the response untouched.
        if ("webhooks".equalsIgnoreCase(rreq.getNamedToken("webhooks"))) {
            handleWebhooksProxy(rreq.getRequest(), rreq.getResponse());
        }
    }

    /**
     * The upstream request keeps the caller's HTTP verb, headers and query string.
     */
    private static void handleWebhooksProxy(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // open connection and configure http method and headers and timeout
        HttpURLConnection con = (HttpURLConnection) new URL(getNewUrlToAdminServices(request)).openConnection();
        con.setRequestMethod(request.getMethod());
        con.setReadTimeout(READ_TIMEOUT);
        con.setConnectTimeout(CONNECT_TIMEOUT);

        // Every incoming header is forwarded as a request property, so the upstream sees the
        // client's headers, including content type and length.
        setHeadersIntoConnectionRequestProperty(request, con);

        // set URLConnection configs
        con.setInstanceFollowRedirects(true);
        // Output is enabled for every verb, but only the POST branch below opens the output stream
        // and writes a body.
        con.setDoOutput(true);
        con.setDoInput(true);

        // verify the server certificate against the JVM default trust in a TLSv1.2 ssl context
        if (con instanceof HttpsURLConnection) {
            ((HttpsURLConnection) con).setSSLSocketFactory(getSslContext(getTrustManagers()).getSocketFactory());
        }

        // in case of 'post' method with 'x-www-form-urlencoded' content-type
        // the request parameters are written to con output stream,
        // otherwise the request body is copied as is
        if ("POST".equalsIgnoreCase(request.getMethod())) {
            // Form posts are rebuilt from the servlet parameter map, because the servlet container
            // may already have consumed the body while parsing those parameters. Other POST bodies
            // are streamed byte for byte.
            if ("application/x-www-form-urlencoded".equalsIgnoreCase(RUtil.getHeaderIgnoreCase("content-type", request))) {
                try (DataOutputStream out = new DataOutputStream(con.getOutputStream())) {
                    out.write(buildQueryString(request.getParameterMap()));
                }
            } else {
                IOUtils.copy(request.getInputStream(), con.getOutputStream());
            }
        }

        // getResponseCode sends the request and waits for the reply, so the body must be fully
        // written before this call.
        int status = con.getResponseCode();
        response.setStatus(status);

        // set the headers from url connection sent back to client
        Map<String, List<String>> headerFields = con.getHeaderFields();
        if (headerFields != null) {
            // Multi-valued headers are joined with commas, so ["a","b"] becomes "a,b".
            headerFields.forEach((name, values) -> response.setHeader(name, (values == null ? null : String.join(",", values))));
        }

        // For statuses of 400 and above the body comes from the error stream, which can be null.
        // In that case only the status and headers are returned.
        InputStream in = status >= 400 ? con.getErrorStream() : con.getInputStream();
        if (in != null) {
            IOUtils.copy(in, response.getOutputStream());
        }
    }

    /**
     * Keys and values are URL-encoded in UTF-8, and the values of one key are joined by commas.
     * For example, {a:["1","2"], b:["x y"]} gives "a=1,2&b=x+y". An empty map gives an empty byte
     * array.
     */
    private static byte[] buildQueryString(Map<String, String[]> map) {
        return map.entrySet().stream()
                .map(entry -> URLEncoder.encode(entry.getKey(), StandardCharsets.UTF_8) + "="
                        + Arrays.stream(entry.getValue())
                                .map(value -> URLEncoder.encode(value, StandardCharsets.UTF_8))
                                .collect(Collectors.joining(",")))
                .reduce((e1, e2) -> e1 + "&" + e2).orElse("")
                .getBytes();
    }

    /**
     * For a header sent more than once, only the value returned by getHeader is forwarded.
     */
    private static void setHeadersIntoConnectionRequestProperty(HttpServletRequest request, HttpURLConnection con) {
        Enumeration<String> headerNames = request.getHeaderNames();
        if (headerNames != null) {
            while (headerNames.hasMoreElements()) {
                String header = headerNames.nextElement();
                con.setRequestProperty(header,
                        request.getHeader(header));
            }
        }
    }

    /**
     * The client key managers are null, so no client certificate is presented. Failures surface as
     * unchecked exceptions.
     */
    private static SSLContext getSslContext(TrustManager[] trustManagers) {
        try {
            SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
            sslContext.init(null, trustManagers, new SecureRandom());
            return sslContext;
        } catch (NoSuchAlgorithmException | KeyManagementException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Initialising with a null KeyStore makes the factory use the JVM's default trust store.
     */
    private static TrustManager[] getTrustManagers() {
        try {
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init((KeyStore) null);
            return trustManagerFactory.getTrustManagers();
        } catch (NoSuchAlgorithmException | KeyStoreException e) {
            throw new RuntimeException(e);
        }
    }

    public static String getNewUrlToAdminServices(HttpServletRequest request) {
        String url = request.getScheme() + "://" + request.getLocalName() + ":" + request.getLocalPort() + request.getRequestURI();
        // The client-facing "/rest/admin/services" path is mapped to the internal
        // "/admin/services" path.
        url = url.replace("/rest/admin/services", "/admin/services");
        // The slash before the last segment ahead of "/webhooks" is replaced by a dot. For
        // example, ".../services/Folder/MySvc/FeatureServer/webhooks" becomes
        // ".../services/Folder/MySvc.FeatureServer/webhooks". If the URI has no "/webhooks",
        // substring(0, -1) throws.
        int slashIndex = url.substring(0,url.lastIndexOf("/webhooks")).lastIndexOf("/");
        StringBuilder sb = new StringBuilder()
                .append(url, 0, slashIndex)
                .append(".")
                .append(url, slashIndex + 1,url.length());
        // A "?" is always appended, so a request without a query string ends with a bare "?".
        sb.append("?").append(request.getQueryString()==null ? "" : request.getQueryString());
        return sb.toString();
    }
}
