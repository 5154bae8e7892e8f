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
	private String orginalRequestCfgName = null;
	private String orginalRequestCfgType = null;
	

	private AGSSchemaRequest() {
	}

	private AGSSchemaRequest(String extensionName) {
		this.extensionName = extensionName;
	}
	
	private AGSSchemaRequest(String extensionName, String orginalRequestCfgName, String orginalRequestCfgType) {
		this.extensionName = extensionName;
		this.orginalRequestCfgName = orginalRequestCfgName;
		this.orginalRequestCfgType = orginalRequestCfgType;
	}


	public String getExtensionName() {
		return extensionName;
	}

	public String getOrginalRequestCfgName() {
		return orginalRequestCfgName;
	}

	public String getOrginalRequestCfgType() {
		return orginalRequestCfgType;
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
	 * Leaves extensionName and both orginalRequestCfg fields null.
	 */
	public static AGSSchemaRequest newInstance()
	{
		return new AGSSchemaRequest();
	}

	/**
	 * Leaves both orginalRequestCfg fields null.
	 */
	public static AGSSchemaRequest newInstance(String extensionName)
	{
		return new AGSSchemaRequest(extensionName);
	}
	
	public static AGSSchemaRequest newInstance(String extensionName, String orginalRequestCfgName, String orginalRequestCfgType)
	{
		return new AGSSchemaRequest(extensionName, orginalRequestCfgName, orginalRequestCfgType);
	}
}
