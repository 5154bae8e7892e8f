/*
 * Captures once per request what a custom data feature service needs. From the request it takes
 * the HTTP method, capabilities, user roles, a copy of the operation input, the layer id and the
 * resource/operation path. The token, referrer and security provider come from the request's
 * environment JSON. The provider name, service parameters and identity-forwarding flag come from
 * the service JSON properties. All fields are final and set in the constructor, and the accessors
 * only return them. A static check rejects applyEdits when editing is not among the capabilities.
 */
package com.esri.arcgis.rest.service.customdata;

import com.esri.arcgis.customdata.entities.CDFServiceJSONProviderInfo;
import com.esri.arcgis.discovery.util.StringUtil;
import com.esri.arcgis.rest.framework.HttpException;
import com.esri.arcgis.rest.server.AGSRequest;
import com.esri.arcgis.rest.server.UserRoles;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class CustomdataRequestParams {
	private final String serviceType;

	private final String httpMethod;

	private final String capabilities;

	private final String token;

	private final String referrer;

	private final JSONObject restParams;

	private final String resourceId;

	private final String requestPath;

	private final String securityProvider;

	private final String[] userRoles;

	private final String providerName;

	private final JSONObject serviceParameters;

	private final boolean forwardUserIdentity;

	public static void validateRequestOperation(String capabilities, String operation) {
		// The match ignores case. With "Query,Editing", applyEdits passes; with "Query", it throws
		// a 400. capabilities must not be null because toLowerCase is called on it.
		if (!hasEditingCapability(capabilities) && operation.equalsIgnoreCase("applyedits")) {
			throw new HttpException(400, "This operation is not supported.");
		}
	}

	private static boolean hasEditingCapability(String capabilities) {
		// This is a substring test, so any capability string containing "editing" in any case
		// counts.
		return capabilities.toLowerCase().contains("editing");
	}

	public CustomdataRequestParams(AGSRequest request, JSONObject serviceJSONProperties) throws HttpException {
		// The type is fixed as FeatureServer whatever the request.
		this.serviceType = "FeatureServer";

		this.capabilities = request.getCapabilities();

		this.httpMethod = request.getRequestMethod();

		// getEnvParam returns null when the environment properties are absent, and an empty string
		// when they exist but lack the key.
		this.token = getEnvParam(request, "token");

		this.referrer = getEnvParam(request, "referer");

		// Re-parsing from the string form gives restParams its own JSONObject, separate from the
		// request's operation input.
		this.restParams = new JSONObject(request.getOperationInput().toString());

		this.resourceId = extractResourceId(request);

		this.requestPath = buildRequestPath(request.getResourceName(), request.getOperationName());

		this.securityProvider = getEnvParam(request, "securityProvider");

		// This is null when the request carries no UserRoles.
		this.userRoles = getUserRoles(request);
		CDFServiceJSONProviderInfo cdfServiceJSONProviderInfo = CDFServiceJSONProviderInfo
				.fromServiceJSONProperties(serviceJSONProperties.toString());
		this.providerName = cdfServiceJSONProviderInfo.name();
		this.serviceParameters = cdfServiceJSONProviderInfo.serviceParameters();
		this.forwardUserIdentity = cdfServiceJSONProviderInfo.forwardUserIdentity();
	}

	public String serviceType() {
		return this.serviceType;
	}

	public String httpMethod() {
		return this.httpMethod;
	}

	public String capabilities() {
		return this.capabilities;
	}

	public String token() {
		return this.token;
	}

	public String referrer() {
		return this.referrer;
	}

	public JSONObject restParams() {
		return this.restParams;
	}

	public String resourceId() {
		return this.resourceId;
	}

	public String requestPath() {
		return this.requestPath;
	}

	public String securityProvider() {
		return this.securityProvider;
	}

	public String[] userRoles() {
		return this.userRoles;
	}

	public String providerName() {
		return this.providerName;
	}

	public JSONObject serviceParameters() {
		return this.serviceParameters;
	}

	public boolean forwardUserIdentity() {
		return this.forwardUserIdentity;
	}

	private static String buildRequestPath(String requestResource, String requestOperation) {
		// A resource of "/layers/0" with operation "query" gives "layers/0/query". An empty
		// resource with "query" gives "query", and both empty give "".
		requestResource = normalizeRequestResource(requestResource);
		requestOperation = StringUtil.isEmpty(requestOperation) ? null : requestOperation;
		if ((requestResource == null) && (requestOperation == null)) {
			return "";
		}
		if ((requestResource != null) && (requestOperation != null)) {
			return requestResource + "/" + requestOperation;
		}
		if (requestOperation == null) {
			return requestResource;
		}
		return requestOperation;
	}

	private static String normalizeRequestResource(String requestResource) {
		if (StringUtil.isEmpty(requestResource)) {
			return null;
		}
		// Only one leading slash is removed, so "//x" becomes "/x".
		if (requestResource.charAt(0) == '/') {
			return requestResource.substring(1);
		}
		return requestResource;
	}

	private String extractResourceId(AGSRequest request) {
		String resource = request.getResourceName();
		if (StringUtil.isEmpty(resource)) {
			return null;
		}
		// find() searches the whole resource, so "/layers/12/query" yields "12", while "tables/3"
		// or "layers/abc" yields null.
		String resourceRegex = "layers/(?<layerId>[0-9]+)";
		Pattern r = Pattern.compile(resourceRegex);

		Matcher m = r.matcher(resource);
		return m.find() ? m.group("layerId") : null;
	}

	private String[] getUserRoles(AGSRequest request) {
		UserRoles userRoles = request.getUserRoles();
		return userRoles != null ? userRoles.getRoles() : null;
	}

	private String getEnvParam(AGSRequest request, String key) {
		String envPropertiesString = request.getEnvProperties();

		// The literal text "null" is treated the same as missing properties.
		if (StringUtil.isEmpty(envPropertiesString) || envPropertiesString.equals("null")) {
			return null;
		}

		JSONObject json = new JSONObject(request.getEnvProperties());
		// optString returns an empty string for an absent key, not null.
		return json.optString(key);
	}
}
