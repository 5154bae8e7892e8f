/*
 * Holds one SOAP call: a fixed request text, the reply that is set later, and a direction flag.
 * The flag starts as given, and HttpClientConnectionChannelImpl sets it to false once the reply is
 * in.
 */
package com.esri.arcgisws.runtime.message;

import java.util.HashMap;
import java.util.Map;

/** Message context of one SOAP call. */
public class SoapMessageContext implements GenericMessageContext {

	private final String request;
	private String response;
	private boolean outbound;
	private final Map<String, Object> serviceContext;
	private final Map<String, Object> inParameters;

	public SoapMessageContext(String request, boolean outbound, Map<String, Object> serviceContext,
		Map<String, Object> inParameters) {
		this.request = request;
		this.outbound = outbound;
		// A null service context becomes an empty map, so the channel's putAll of it never
		// receives null.
		this.serviceContext = (serviceContext == null) ? new HashMap<String, Object>() : serviceContext;
		// May stay null; VersionHandler checks for that before reading "version".
		this.inParameters = inParameters;
	}

	public String getRequestMessage() {
		return request;
	}

	public String getResponseMessage() {
		return response;
	}

	public void setResponseMessage(String response) {
		this.response = response;
	}

	public Map<String, Object> getServiceContext() {
		return serviceContext;
	}

	public Map<String, Object> getInParameters() {
		return inParameters;
	}

	public boolean isOutbound() {
		return outbound;
	}

	public void setOutboundProperty(boolean outbound) {
		this.outbound = outbound;
	}
}
