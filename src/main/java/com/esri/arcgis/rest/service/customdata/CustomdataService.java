/*
 * Forwards feature-service requests to a custom data provider. Each call builds
 * CustomdataRequestParams from the request and service JSON and resolves the caller through
 * CustomdataRequestUser, using a portal client shared by all instances. It then assembles a
 * CDFRequest with the stored connection host, protocol and port, routes it through CDFRouter, and
 * turns the CDFResponse into an AGSResponse with headers as JSON properties. Received, success,
 * failure and response-time statistics are logged under a FeatureServer name.
 */
package com.esri.arcgis.rest.service.customdata;

import com.esri.arcgis.customdata.entities.CDFMessages;
import com.esri.arcgis.customdata.exceptions.CDFHttpException;
import com.esri.arcgis.customdata.rest.CDFRequest;
import com.esri.arcgis.customdata.rest.CDFRequestUser;
import com.esri.arcgis.customdata.rest.CDFResponse;
import com.esri.arcgis.customdata.rest.CDFRouter;
import com.esri.arcgis.discovery.CommonLogCode;
import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.security.SecurityConfig;
import com.esri.arcgis.discovery.admin.security.portal.ArcGISPortal;
import com.esri.arcgis.discovery.admin.services.customdata.CustomdataAppProperties;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.statistics.StatLogCode;
import com.esri.arcgis.discovery.util.PathFinder;
import com.esri.arcgis.discovery.util.ServiceNameBuilder;
import com.esri.arcgis.rest.framework.HttpException;
import com.esri.arcgis.rest.server.AGSRequest;
import com.esri.arcgis.rest.server.AGSResponse;
import com.esri.arcgis.rest.server.AGSSchemaRequest;
import com.esri.arcgis.rest.server.AGSSchemaResponse;
import com.esri.arcgis.rest.server.AGSService;

import org.json.JSONObject;

public class CustomdataService
		implements AGSService {
	private final String fqsn;

	private final JSONObject customdataServiceJSONProperties;

	private final JSONObject connProps;

	/**
	 * The client is created once, when the class initializes, from the site security
	 * configuration. An AdminException there fails class initialization, and the JVM reports it as
	 * an ExceptionInInitializerError.
	 */
	static ArcGISPortal portalClient;
	static {
		portalClient = null;
		SecurityConfig securityConfig;
		try {
			securityConfig = SiteManager.getInstance().getSecurityManager().getConfigStore().getSecurityConfig();
		} catch (AdminException e) {
			throw new RuntimeException(e);
		}
		portalClient = ArcGISPortal.getArcGISPortal(securityConfig);
	}

	public CustomdataService(String serviceName, JSONObject customdataServiceJSONProperties,
			JSONObject customdataConnectionProps) {
		// As in the other services, "a/b/c" builds the name from "a" and "b" only, and "svc" uses
		// a null folder.
		String[] split = serviceName.split("/");
		this.customdataServiceJSONProperties = customdataServiceJSONProperties;
		this.connProps = customdataConnectionProps;
		if (split.length == 1) {
			this.fqsn = ServiceNameBuilder.buildClassicFQServiceName(null, split[0], "FeatureServer");
		} else {
			this.fqsn = ServiceNameBuilder.buildClassicFQServiceName(split[0], split[1], "FeatureServer");
		}
	}

	public AGSResponse handleRequest(AGSRequest request) {
		Logger logger = LoggerFactory.getLogger(this.fqsn, PathFinder.getDefaultLogHomeDir(),
				PathFinder.getEtcDir(false), PathFinder.getDefaultStatsDir());

		logger.stat(StatLogCode.REQUEST_RECEIVED, this.fqsn);

		long startTime = System.currentTimeMillis();

		// Missing connection keys become empty strings through optString.
		String host = this.connProps.optString("host");
		String protocol = this.connProps.optString("protocol");
		String port = this.connProps.optString("port");

		// The params and the user are built before the try, so their exceptions, including wrapped
		// token-validation failures, are neither counted as FAILED nor timed.
		CustomdataRequestParams params = new CustomdataRequestParams(request, this.customdataServiceJSONProperties);

		CDFRequestUser user = CustomdataRequestUser.create(params.securityProvider(), portalClient, params.token(),
				params.referrer(), params.userRoles());
		try {
			CDFRequest cdRequest = new CDFRequest.Builder().host(host).protocol(protocol).port(port)
					.httpMethod(request.getRequestMethod())
					.restApiParams(params.restParams(), request.getOutputFormat())
					.capabilities(request.getCapabilities()).resourceName(request.getResourceName())
					.operationName(request.getOperationName()).providerName(params.providerName())
					.serviceParameters(params.serviceParameters()).userIdentity(user)
					.forwardUserIdentity(params.forwardUserIdentity()).apiKey(CustomdataAppProperties.getApiKey())
					.build();
			// The router's result carries the length, type, caching flags, ETag and body that are
			// copied into the response below.
			CDFResponse customDataResponse = CDFRouter.route(cdRequest);

			AGSResponse agsResponse = null;

			JSONObject responseProperties = new JSONObject();
			// A length of -1 means the length is unknown, so no Content-Length property is
			// written.
			if (customDataResponse.getContentLength() != -1) {
				responseProperties.put("Content-Length", customDataResponse.getContentLength());
			}
			if (customDataResponse.getContentType() != null) {
				responseProperties.put("Content-Type", customDataResponse.getContentType());
			}
			if (customDataResponse.isCacheHint()) {
				responseProperties.put("x-esri-cache-hint-features", true);
			}
			if (customDataResponse.isCompressed()) {
				responseProperties.put("x-esri-compressed", true);
			}
			if (customDataResponse.getEtag() != null) {
				responseProperties.put("ETag", customDataResponse.getEtag());
			}

			byte[] resBytes = null;
			// Bytes are taken only when the response reports a modified body; otherwise a null
			// body is sent with headers only.
			if ((customDataResponse.hasModifiedResponse()) && (customDataResponse.getResponseBytes() != null)) {
				resBytes = customDataResponse.getResponseBytes();
			}
			agsResponse = AGSResponse.newInstance(resBytes, responseProperties.toString());
			logger.stat(StatLogCode.SUCCESS, this.fqsn);

			return agsResponse;
		} catch (RuntimeException e) {
			// This clause comes first and catches only unchecked exceptions, so CDFHttpException
			// is a checked type and is not counted as FAILED below.
			logger.stat(StatLogCode.FAILED, this.fqsn);
			throw e;
		} catch (CDFHttpException e) {
			// A provider's "operation not supported" message becomes a 404 invalid-URL error. Any
			// other CDFHttpException is wrapped as a RuntimeException.
			if (e.getMessage().equals(CDFMessages.OPERATION_NOT_SUPPORTED.message())) {
				throw new HttpException(404, CommonLogCode.URL_INVALID.message());
			}
			throw new RuntimeException(e);
		} finally {
			// Unlike the success-only timing in SDSService, response time is logged here for every
			// outcome of the try, failures included.
			long stopTime = System.currentTimeMillis();
			logger.stat(StatLogCode.RESPONSE_TIME, this.fqsn, (stopTime - startTime) / 1000.0);
		}
	}

	public AGSSchemaResponse getSchema(AGSSchemaRequest schemaRequest) {
		return null;
	}
}
