/*
 * Sends SOAP requests over HTTP. sendRequest(ctx) merges the channel's service parameters with the
 * context's own, adds the request text, and posts it through the URL-level sendRequest. It then
 * reads the whole reply as UTF-8, checks the ETag, and stores the reply in the context. The
 * URL-level method builds the POST, records any response ETag in the map it was given, and rejects
 * error statuses. One pooled client serves every call until destroy shuts its connection manager
 * down.
 */
package com.esri.arcgisws.runtime.transport.http;

import com.esri.arcgisws.runtime.exception.ArcGISETagException;
import com.esri.arcgisws.runtime.message.GenericMessageContext;
import com.esri.arcgisws.runtime.util.CommonLogger;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.methods.PostMethod;

/**
 * HTTP channel over commons-httpclient 3: posts the SOAP request to the endpoint and puts the reply into the
 * message context. Keys read from the service context: "url" (endpoint), "timeout" (ms), "referer",
 * "requestHeaders" (Map of lists), "eTag" (the client's ETag; an unchanged reply raises ArcGISETagException).
 */
public class HttpClientConnectionChannelImpl extends HttpConnectionChannel {

	private static final long serialVersionUID = 1L;
	/**
	 * Static, so it is shared by every channel instance.
	 */
	private static PrintStream debugStream = System.out;

	/**
	 * Backed by a multithreaded connection manager, so several calls can use the same channel at
	 * once.
	 */
	private transient HttpClient client = new HttpClient(new MultiThreadedHttpConnectionManager());
	private boolean debug = verbose;
	private boolean maintainConnection = true;
	private Map<String, Object> configParams = new HashMap<String, Object>();
	private Map<String, Object> serviceParams = new HashMap<String, Object>();

	public static Logger getLogger() {
		return CommonLogger.getLogger();
	}

	public static PrintStream getDebugStream() {
		return debugStream;
	}

	public void setMaintainConnection(boolean maintainConnection) {
		this.maintainConnection = maintainConnection;
	}

	public <U extends GenericMessageContext> void sendRequest(U ctx) throws Exception {
		// The merge works on a copy: context keys override the channel's defaults, and per-call
		// keys such as "request" and "responseETag" never reach serviceParams.
		Map<String, Object> sc = new HashMap<String, Object>(serviceParams);
		sc.putAll(ctx.getServiceContext());
		sc.put("request", ctx.getRequestMessage());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (InputStream in = sendRequest((String) sc.get("url"), sc, null)) {
			in.transferTo(out);
		}
		String reply = out.toString("UTF-8");
		// The client ETag comes from the context alone, but the server ETag from the merged map,
		// where the lower sendRequest stored it. When both are "abc", ArcGISETagException("abc")
		// is thrown and no reply is stored.
		Object clientETag = ctx.getServiceContext().get("eTag");
		Object serverETag = sc.get("responseETag");
		if ((clientETag != null) && clientETag.equals(serverETag)) {
			throw new ArcGISETagException(clientETag.toString());
		}
		ctx.setResponseMessage(reply);
		// Marks the context as being on its way back, which is the state in which VersionHandler
		// checks the reply.
		ctx.setOutboundProperty(false);
	}

	@SuppressWarnings("unchecked")
	public InputStream sendRequest(String url, Map<String, Object> msgContext, Map<String, Object> authenticationToken)
		throws Exception {
		if (url == null) {
			throw new ArcGISHTTPException("no endpoint");
		}
		PostMethod post = new PostMethod(url);
		post.setRequestEntity(new StringRequestEntity(post, (String) msgContext.get("request"), debug));
		if (!maintainConnection) {
			post.setRequestHeader("Connection", "close");
		}
		// Only an Integer is applied, as the socket read timeout in milliseconds; a Long or a
		// String is ignored.
		Object timeout = msgContext.get("timeout");
		if (timeout instanceof Integer) {
			post.getParams().setSoTimeout((Integer) timeout);
		}
		if (msgContext.get("referer") != null) {
			post.setRequestHeader("Referer", msgContext.get("referer").toString());
		}
		Object headers = msgContext.get("requestHeaders");
		if (headers instanceof Map) {
			// Each value is added as a separate header, so a name with two values is sent twice. A
			// custom Referer header is added alongside the one set above.
			for (Map.Entry<String, List<String>> h : ((Map<String, List<String>>) headers).entrySet()) {
				for (String v : h.getValue()) {
					post.addRequestHeader(h.getKey(), v);
				}
			}
		}
		if (authenticationToken != null) {
			for (Map.Entry<String, Object> t : authenticationToken.entrySet()) {
				// setRequestHeader replaces any earlier header of the same name, so token entries
				// override the custom headers.
				post.setRequestHeader(t.getKey(), String.valueOf(t.getValue()));
			}
		}
		int status = client.executeMethod(post);
		// The ETag is recorded before the status check, so it is kept even when an error follows.
		Header eTag = post.getResponseHeader("ETag");
		if (eTag != null) {
			msgContext.put("responseETag", eTag.getValue());
		}
		// A 500 reply, the status SOAP uses for faults, still has its body returned for parsing.
		// Any other status of 400 or above releases the connection and throws with the status
		// line, for example for a 404.
		if (status >= 400 && status != 500) {
			String msg = post.getStatusLine().toString();
			post.releaseConnection();
			throw new ArcGISHTTPException(msg);
		}
		return new ConnectionReleasingInputStream(this, post.getResponseBodyAsStream(), post);
	}

	public void setDebug(boolean debug) {
		this.debug = debug;
	}

	public void destroy() {
		((MultiThreadedHttpConnectionManager) client.getHttpConnectionManager()).shutdown();
	}

	/**
	 * A null argument keeps the current map.
	 */
	public void setConfigParams(Map<String, Object> configParams) {
		if (configParams != null) {
			this.configParams = configParams;
		}
	}

	public void setServiceParams(Map<String, Object> serviceParams) {
		if (serviceParams != null) {
			this.serviceParams = serviceParams;
		}
	}
}
