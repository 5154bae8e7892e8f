package com.esri.arcgisws.runtime.transport;

import com.esri.arcgisws.runtime.message.GenericMessageContext;

import java.util.Map;

/** Sends a request message and puts the reply into it; T names the message contexts the channel is made for. */
public interface ConnectionChannel<T> {

	<U extends GenericMessageContext> void sendRequest(U messageContext) throws Exception;

	void setDebug(boolean debug);

	void destroy();

	void setConfigParams(Map<String, Object> configParams);

	void setServiceParams(Map<String, Object> serviceParams);
}
