package com.esri.arcgisws.runtime.message;

import java.util.Map;

/** A request message on its way out and the reply that comes back, with the call's properties. */
public interface GenericMessageContext {

	String getRequestMessage();

	String getResponseMessage();

	void setResponseMessage(String response);

	/** The proxy's properties for this call (endpoint, credentials, headers, ETag...). */
	Map<String, Object> getServiceContext();

	Map<String, Object> getInParameters();

	boolean isOutbound();

	void setOutboundProperty(boolean outbound);
}
