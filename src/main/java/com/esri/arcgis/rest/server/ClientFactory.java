/*
 * Static holder for two ClientProperties objects and one JSON object, each returned as null until
 * set. Only setClientProperties is guarded: a second call throws IllegalStateException, while the
 * help-link and service-properties setters overwrite freely.
 */
package com.esri.arcgis.rest.server;

import com.esri.arcgis.rest.server.util.ClientUtil;

import org.json.JSONObject;

public final class ClientFactory {
	private static ClientProperties clientProperties = null;

	private static ClientProperties helpLinkProperties = null;

	private static JSONObject servicePropertiesJsonObject = null;
	public static void setClientProperties(ClientProperties clientProp) {
		// The guard tests the stored value, so a first call with null leaves the slot open and a
		// later call still succeeds.
		if (clientProperties != null) {
			throw new IllegalStateException("Cache has already been set");
		}

		ClientUtil.logger().finest("Client Properties registered ");
		clientProperties = clientProp;
	}

	public static ClientProperties getClientProperties() {
		if (clientProperties == null) {
			ClientUtil.logger().finest("Cache not set on factory. Returning NoOpCache");
		}

		return clientProperties;
	}

	private ClientFactory() {
	}
	
	public static ClientProperties getHelpLinkProperties() {
		if (helpLinkProperties == null) {
			ClientUtil.logger().finest("Cache not set on factory. Returning NoOpCache");
		}

		return helpLinkProperties;
	}
	
	public static void setHelpLinkProperties(ClientProperties helpLinkProperties) {	

		ClientUtil.logger().finest("Help Link Properties registered ");
		ClientFactory.helpLinkProperties = helpLinkProperties;
	}

	public static JSONObject getServicePropertiesJsonObject() {
		return servicePropertiesJsonObject;
	}

	public static void setServicePropertiesJsonObject(JSONObject servicePropertiesJsonObject) {
		ClientFactory.servicePropertiesJsonObject = servicePropertiesJsonObject;
	}
}
