/*
 * Holds the inputs of one REST operation call (target resource, operation name and JSON input,
 * output format, caller roles, URLs and raw request details) as a read-only object. Instances come
 * only from the nested Builder, whose setters write straight into a single private instance and
 * reject null for most fields until build() freezes it. handleRequest then resolves a service
 * through the connector registered in AGSConnectorFactory and passes the request to it, so
 * setConnector must have run first.
 */
package com.esri.arcgis.rest.server;

import com.esri.arcgis.rest.server.util.ClientUtil;

import jakarta.servlet.ServletInputStream;

import org.json.JSONObject;

/**
 * This is the immutable request object that is sent to the processors
 *
 */
public final class AGSRequest {
	/**
	 * One static object is the default for both operationInput and requestProperties of every
	 * request that leaves them unset, so a change made to it through either getter shows in all
	 * such requests.
	 */
	private static JSONObject EMPTY_JSON_OBJECT = new JSONObject();

	// Resource this request is against (for ex: ImageService:MapService,
	// KMLLayer:PointLayer, Geocode, Geodata, ...)
	private String capabilities = "";

	// Url that should be used for creating this request/response elements such
	// as self
	private String requestContextUrl = "";
	/**
	 * Like the other empty-string defaults, this is never null once built, because its setter
	 * rejects null.
	 */
	private String originalRequestUrl = "";

	/**
	 * Stays null unless the builder sets it; the setter itself rejects null.
	 */
	private UserRoles userRoles;

	private String resourceName = "";

	// Name of the operation that is being handled ("query", "find", "identify"
	// ...)
	private String operationName = "";

	// Input parameters for the operation in JSON format
	private JSONObject operationInput = EMPTY_JSON_OBJECT;

	// Output format for the operation.
	private String outputFormat = "json";

	private JSONObject requestProperties = EMPTY_JSON_OBJECT;

	/**
	 * Defaults to null while its setter rejects null, so null here only means it was never set.
	 */
	private String extensionName;

	/**
	 * requestId, envProperties, requestInputStream and requestMethod are the only values the
	 * builder stores without a null check; the first three start as null.
	 */
	private String requestId = null;
	private String envProperties = null;
	private String originalRequestCfgName = null;
	private String originalRequestCfgType = null;
	private String requestContentType = "";
	private ServletInputStream requestInputStream = null;
	private boolean isUnderAdminHierarchy = false;
	private String requestMethod = "";

	/**
	 * Private so that every instance goes through Builder.
	 */
	private AGSRequest() {
	}

	public String getCapabilities() {
		return capabilities;
	}

	public String getRequestContextUrl() {
		return requestContextUrl;
	}

	public String getOrginalRequestUrl()
	{
		return originalRequestUrl;
	}
	
	public UserRoles getUserRoles() {
		return userRoles;
	}

	public String getResourceName() {
		return resourceName;
	}

	public String getOperationName() {
		return operationName;
	}

	public JSONObject getOperationInput() {
		return operationInput;
	}
	
	public String getRequestContentType() {
		return requestContentType;
	}
	
	public String getRequestMethod() {
		return requestMethod;
	}
	
	public String getOutputFormat() {
		return outputFormat;
	}

	public JSONObject getRequestProperties() {
		return requestProperties;
	}
	
	public ServletInputStream getRequestInputStream() {
		return requestInputStream;
	}
	
	public boolean isUnderAdminHierarchy() {
		return isUnderAdminHierarchy;
	}

	public String getExtensionName() {
		return extensionName;
	}


	public String getRequestId() {
		return requestId;
	}

	public String getEnvProperties() {
		return envProperties;
	}

	public String getOrginalRequestCfgName() {
		return originalRequestCfgName;
	}

	public String getOrginalRequestCfgType() {
		return originalRequestCfgType;
	}
		
	/**
	 * Handles the request by looking up the associated service that is
	 * responsible to handle this AGS request...
	 */
	public AGSResponse handleRequest(String serviceName, String serviceType) {
		// getConnector throws IllegalStateException when no connector has been registered yet.
		AGSConnector connector = AGSConnectorFactory.getConnector();

		AGSService service = connector.getService(serviceName, serviceType);

		// The service receives this same object, so it sees exactly the values set through the
		// builder.
		return service.handleRequest(this);
	}

	public static final class Builder {
		/**
		 * The one object all setters write to and build returns; no copy is made, so the builder
		 * and the caller hold the same instance.
		 */
		private final AGSRequest instance;

		/**
		 * Flips once in build and never resets, so a Builder yields exactly one request.
		 */
		private boolean built = false;

		/**
		 * Copies field references, not contents, so the copy shares the original's JSONObjects,
		 * UserRoles and input stream. Each value goes through the same setters, so their null
		 * checks also apply to the original's values. extensionName, originalRequestCfgName and
		 * originalRequestCfgType default to null.
		 */
		public Builder(AGSRequest original) {
			instance = new AGSRequest();
			// requestId, envProperties, requestInputStream and requestMethod skip the null check,
			// so nulls in them carry over unchanged.
			this.capabilities(original.getCapabilities()).resourceName(original.getResourceName()).requestContextUrl(original.getRequestContextUrl()).orginalRequestUrl(original.getOrginalRequestUrl()).requestId(original.getRequestId())
					.envProperties(original.getEnvProperties()).userRoles(original.getUserRoles())
					.operationName(original.getOperationName()).operationInput(original.getOperationInput())
					.outputFormat(original.getOutputFormat())
					.requestProperties(original.getRequestProperties()).orginalRequestCfgName(original.getOrginalRequestCfgName())
					.orginalRequestCfgType(original.getOrginalRequestCfgType()).extensionName(original.getExtensionName())
					.requestContentType(original.getRequestContentType())
					.requestInputStream(original.getRequestInputStream()).requestMethod(original.getRequestMethod())
					.setUnderAdminHierarchy(original.isUnderAdminHierarchy());
		}

		public Builder() {
			instance = new AGSRequest();
		}

		public Builder capabilities(String capabilities) {
			// checkBuilt runs before the null check in every setter, so after build a call throws
			// IllegalStateException even with a valid argument.
			checkBuilt();
			ClientUtil.throwNPEIfNull(capabilities);
			instance.capabilities = capabilities;
			return this;
		}

		public Builder resourceName(String resourceName) {
			checkBuilt();
			ClientUtil.throwNPEIfNull(resourceName);
			instance.resourceName = resourceName;
			return this;
		}

		public Builder requestContextUrl(String requestContextUrl) {
			checkBuilt();
			ClientUtil.throwNPEIfNull(requestContextUrl);
			instance.requestContextUrl = requestContextUrl;
			return this;
		}

		public Builder orginalRequestUrl(String originalRequestUrl) {
			checkBuilt();
			ClientUtil.throwNPEIfNull(originalRequestUrl);
			instance.originalRequestUrl  = originalRequestUrl;
			return this;
		}

		/**
		 * No null check: null is accepted here and is also the default.
		 */
		public Builder requestId(String requestId) {
			checkBuilt();
			instance.requestId = requestId;
			return this;
		}

		public Builder envProperties(String envProperties) {
			checkBuilt();
			instance.envProperties = envProperties;
			return this;
		}

		public Builder userRoles(UserRoles userRoles) {
			checkBuilt();
			ClientUtil.throwNPEIfNull(userRoles);
			instance.userRoles = userRoles;
			return this;
		}

		public Builder operationName(String operationName) {
			checkBuilt();
			ClientUtil.throwNPEIfNull(operationName);
			instance.operationName = operationName;
			return this;
		}

		public Builder operationInput(JSONObject operationInput) {
			checkBuilt();
			ClientUtil.throwNPEIfNull(operationInput);
			instance.operationInput = operationInput;
			return this;
		}

		public Builder outputFormat(String outputFormat) {
			checkBuilt();
			ClientUtil.throwNPEIfNull(outputFormat);
			instance.outputFormat = outputFormat;
			return this;
		}

		public Builder requestProperties(JSONObject requestProps) {
			checkBuilt();
			ClientUtil.throwNPEIfNull(requestProps);
			instance.requestProperties = requestProps;
			return this;
		}

		public Builder orginalRequestCfgName(String originalRequestCfgName) {
			checkBuilt();
			ClientUtil.throwNPEIfNull(originalRequestCfgName);
			instance.originalRequestCfgName = originalRequestCfgName;
			return this;
		}

		public Builder orginalRequestCfgType(String originalRequestCfgType) {
			checkBuilt();
			ClientUtil.throwNPEIfNull(originalRequestCfgType);
			instance.originalRequestCfgType = originalRequestCfgType;
			return this;
		}

		public Builder extensionName(String extensionName) {
			checkBuilt();
			ClientUtil.throwNPEIfNull(extensionName);
			instance.extensionName = extensionName;
			return this;
		}
		
		public Builder requestContentType(String originalRequestContentType) {
			checkBuilt();
			ClientUtil.throwNPEIfNull(originalRequestContentType);
			instance.requestContentType = originalRequestContentType;
			return this;
		}

		/**
		 * Stores the stream reference as it is; nothing in this class reads or closes it.
		 */
		public Builder requestInputStream(ServletInputStream inputStream) {
			checkBuilt();
			instance.requestInputStream = inputStream;
			return this;
		}

		public Builder setUnderAdminHierarchy(boolean isUnderAdminHierarchy) {
			checkBuilt();
			instance.isUnderAdminHierarchy = isUnderAdminHierarchy;
			return this;
		}

		/**
		 * Unlike requestContentType, this accepts null even though its default is the empty
		 * string.
		 */
		public Builder requestMethod(String originalRequestMethod) {
			checkBuilt();
			instance.requestMethod = originalRequestMethod;
			return this;
		}		
		// Note: we are not building the actual request headers into a single object in this builder
		public AGSRequest build() {
			// Checked first, so a second build call throws instead of returning the same instance
			// again.
			checkBuilt();

			built = true;
			return instance;
		}

		private void checkBuilt() {
			if (built) {
				throw new IllegalStateException("Cannot modify object after it has already been built.");
			}
		}
	}
}
