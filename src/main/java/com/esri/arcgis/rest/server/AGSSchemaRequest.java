package com.esri.arcgis.rest.server;

import com.esri.arcgis.rest.server.util.ClientUtil;

/**
 * This is the immutable schema request object that is sent to the processors
 *
 */
public final class AGSSchemaRequest {

	/**
	 * All fields are fixed at construction, and nothing is null-checked. The shorter factories
	 * leave the omitted fields null.
	 */
	private String extensionName;
	private String originalRequestCfgName = null;
	private String originalRequestCfgType = null;
	

	private AGSSchemaRequest() {
	}

	private AGSSchemaRequest(String extensionName) {
		this.extensionName = extensionName;
	}
	
	private AGSSchemaRequest(String extensionName, String originalRequestCfgName, String originalRequestCfgType) {
		this.extensionName = extensionName;
		this.originalRequestCfgName = originalRequestCfgName;
		this.originalRequestCfgType = originalRequestCfgType;
	}


	public String getExtensionName() {
		return extensionName;
	}

	public String getOrginalRequestCfgName() {
		return originalRequestCfgName;
	}

	public String getOrginalRequestCfgType() {
		return originalRequestCfgType;
	}


	/**
	 * Handles the request by looking up the associated service that is
	 * responsible to handle this AGS schema request...
	 */
	public AGSSchemaResponse getSchema(String serviceName, String serviceType) {
		// The message string is built on every call, even when FINEST logging is off.
		ClientUtil.logger().finest("Get Schema: (" + serviceName + ", " + serviceType + ")");
		// Throws IllegalStateException if no connector has been registered.
		AGSConnector connector = AGSConnectorFactory.getConnector();

		AGSService service = connector.getService(serviceName, serviceType);
		ClientUtil.logger().finest("Got Service: (" + serviceName + ", " + serviceType + ")");

		AGSSchemaResponse response = service.getSchema(this);
		ClientUtil.logger().finest("Got Response: (" + serviceName + ", " + serviceType + ")");
		return response;
	}
	
	/**
	 * Leaves extensionName and both originalRequestCfg fields null.
	 */
	public static AGSSchemaRequest newInstance()
	{
		return new AGSSchemaRequest();
	}

	/**
	 * Leaves both originalRequestCfg fields null.
	 */
	public static AGSSchemaRequest newInstance(String extensionName)
	{
		return new AGSSchemaRequest(extensionName);
	}
	
	public static AGSSchemaRequest newInstance(String extensionName, String originalRequestCfgName, String originalRequestCfgType)
	{
		return new AGSSchemaRequest(extensionName, originalRequestCfgName, originalRequestCfgType);
	}
}
