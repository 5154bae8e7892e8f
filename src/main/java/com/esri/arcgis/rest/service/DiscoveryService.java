package com.esri.arcgis.rest.service;

import com.esri.arcgis.discovery.RequestTarget;
import com.esri.arcgis.discovery.RestRequest;
import com.esri.arcgis.discovery.RestResponse;
import com.esri.arcgis.discovery.SchemaRequest;
import com.esri.arcgis.discovery.SchemaResponse;
import com.esri.arcgis.discovery.SecurityCredential;
import com.esri.arcgis.discovery.ejb.GISService;
import com.esri.arcgis.discovery.util.ExceptionUtil;
import com.esri.arcgis.discovery.util.ServiceNameBuilder;
import com.esri.arcgis.discovery.util.ServicesDirectory;
import com.esri.arcgis.discovery.logging.jul.SimpleLogCode;
import com.esri.arcgis.rest.server.AGSRequest;
import com.esri.arcgis.rest.server.AGSResponse;
import com.esri.arcgis.rest.server.AGSSchemaRequest;
import com.esri.arcgis.rest.server.AGSSchemaResponse;
import com.esri.arcgis.rest.server.AGSService;
import com.esri.arcgis.rest.server.UserRoles;
import com.esri.arcgis.rest.server.featureserver.AdminFeatureLayerHandler;
import com.esri.arcgis.rest.server.featureserver.AdminFeatureServiceHandler;
import com.esri.arcgis.rest.server.featureserver.ServiceHandlers;
import com.esri.arcgis.rest.server.util.ClientUtil;

import java.rmi.RemoteException;

import jakarta.ejb.ConcurrentAccessTimeoutException;

/**
 * A service reached through the {@link ServicesDirectory}.
 */
final class DiscoveryService implements AGSService, ServiceHandlers {

	/** The lookup name. */
	private String lookupName;

	/** The directory used to look up the service. */
	private ServicesDirectory servicesDirectory;
	
	private String fqsn;

	/**
	 * Creates a service for the given lookup name.
	 * 
	 * @param lookupName
	 *            the lookup name
	 * @param servicesDirectory
	 *            {@link ServicesDirectory}
	 */
	DiscoveryService(String lookupName, ServicesDirectory servicesDirectory) {
		// Both arguments are checked before any field is assigned, so no instance ever holds a
		// null lookup name or directory.
		if (lookupName == null || servicesDirectory == null) {
			throw new NullPointerException("Null parameters");
		}
		
		this.lookupName = lookupName;
		this.servicesDirectory = servicesDirectory;
		
		// The fully qualified name is built once from the first three parts of the lookup name and
		// is used only in the timeout messages.
		String[] cs = ServiceNameBuilder.splitServiceLookupName(lookupName);
		this.fqsn = ServiceNameBuilder.buildClassicFQServiceName(cs[0], cs[1], cs[2]);
	}

	DiscoveryService(String lookupName) {
		this(lookupName, ServicesDirectory.getInstance());
	}

	/**
	 * Process a REST operation.
	 * 
	 * @param request
	 *            the request
	 * @return {@link AGSResponse}
	 * 
	 * @see com.esri.client.AGSService#handleRequest(com.esri.client.AGSRequest)
	 */
	public AGSResponse handleRequest(AGSRequest request) {
		
		// The request is converted once, outside the try, so the second attempt sends the same
		// object. A conversion failure is thrown unwrapped.
		RestRequest rr = toRestRequest(request);
		RestResponse result = null;
		
		try {
			GISService r = (GISService) servicesDirectory.lookup(lookupName, false);
			result = (RestResponse) r.handleRequest(rr);
		} catch (ConcurrentAccessTimeoutException cate) {
			// A timeout is reported on its own and never retried. This catch must stay ahead of
			// the Exception catch, because Java rejects a subclass catch placed after its
			// superclass.
			throw new DiscoveryException("Wait time of the request to the service '" + fqsn + "' has expired.", cate);
		} catch (Exception e) {
			// Only a RemoteException in the cause chain leads to a second attempt.
			if (!ExceptionUtil.contains(e, RemoteException.class)) {
				SimpleLogCode logMsg = new SimpleLogCode("9031$REQUESTED_HANDLING_SERVICE_REQ");
				throw new DiscoveryException(logMsg.message() + e.getLocalizedMessage(), e);
			}
			
			// Second attempt with the lookup flag set.
			try {
				// The second attempt is the last one. Any failure here ends the call.
				GISService s = (GISService) servicesDirectory.lookup(lookupName, true);
				result = (RestResponse) s.handleRequest(rr);
			} catch (Exception ee) {
				SimpleLogCode logMsg = new SimpleLogCode("9031$REQUESTED_HANDLING_SERVICE_REQ");
				throw new DiscoveryException(logMsg.message() + ee.getLocalizedMessage(), ee);
			}
		}
		
		return fromRestResponse(result);
	}

	/**
	 * Process a schema request.
	 * 
	 * @param schemaRequest
	 *            {@link com.esri.client.AGSSchemaRequest}
	 * @return {@link AGSSchemaResponse}
	 * 
	 * @see com.esri.client.AGSService#getSchema(com.esri.client.AGSSchemaRequest)
	 */
	public AGSSchemaResponse getSchema(AGSSchemaRequest schemaRequest) {
		SchemaRequest schemaReq = toSchemaRequest(schemaRequest);
		SchemaResponse schemaResponse = null;
		
		try {
			GISService r = (GISService) servicesDirectory.lookup(lookupName, false);
			schemaResponse = (SchemaResponse) r.handleRequest(schemaReq);
		} catch (ConcurrentAccessTimeoutException cate) {
			throw new DiscoveryException("Wait time of the request to the service '" + fqsn + "' has expired.", cate);
		} catch (Exception e) {
			
			// Only a RemoteException in the cause chain leads to a second attempt.
			if (!ExceptionUtil.contains(e, RemoteException.class)) {
				throw new DiscoveryException("Error handling schema request: " + e.getLocalizedMessage(), e);
			}
			
			// Second attempt with the lookup flag set.
			try {
				// Same two-step pattern as in handleRequest: one retry with the flag set, and only
				// for a RemoteException in the cause chain.
				GISService s = (GISService) servicesDirectory.lookup(lookupName, true);
				schemaResponse = (SchemaResponse) s.handleRequest(schemaReq);
			} catch (Exception ee) {
				throw new DiscoveryException("Error handling schema request: " + ee.getLocalizedMessage(), ee);
			}
		}
		
		return fromSchemaResponse(schemaResponse);
	}

	/**
	 * To rest request.
	 * 
	 * @param request
	 *            the request
	 * @return the rest request
	 */
	private static RestRequest toRestRequest(AGSRequest request) {

		String extensionName = request.getExtensionName();

		// A null or empty extension name targets the server object. Any other value targets the
		// extension.
		RestRequest result = (ClientUtil.isEmptyString(extensionName)) ? new RestRequest(RequestTarget.SERVER_OBJECT)
				: new RestRequest(RequestTarget.SERVER_OBJECT_EXTENSION);

		result.setExtension(extensionName);
		result.setEnvProperty("RequestContextURL", request.getRequestContextUrl());
		result.setEnvProperty("OriginalRequestURL", request.getOrginalRequestUrl());

		// The request id is passed both as an environment property, even when null, and below
		// through setRequestID, but only when it is non-null.
		result.setEnvProperty("RequestID", request.getRequestId());

		// user roles
		UserRoles ur = request.getUserRoles();
		if (ur != null) {
			SecurityCredential sc = new SecurityCredential();
			sc.setUsername(ur.getUserName());

			String[] roles = ur.getRoles();
			// With null or no roles, only the username goes into the credential.
			if (roles != null && roles.length > 0) {

				StringBuffer sb = new StringBuffer();
				// The roles are joined with commas and no trailing comma, for example {"a", "b",
				// "c"} gives "a,b,c".
				for (int i = 0; i < roles.length; i++) {
					sb.append(roles[i]);
					sb.append(i == roles.length - 1 ? "" : ",");
				}

				sc.setRoles(sb.toString());
			}

			result.setSecurityCredential(sc);
		}

		String requestId = request.getRequestId();
		if (requestId != null) {
			result.setRequestID(requestId);
		}

		// The operation input and request properties must not be null, since toString is called on
		// them here.
		result.setRestRequest(request.getCapabilities(), request.getResourceName(), request.getOperationName(),
				request.getOperationInput().toString(), request.getOutputFormat(),
				request.getRequestProperties().toString());

		return result;
	}

	/**
	 * To schema request.
	 * 
	 * @param schemaRequest
	 *            the request
	 * @return the schema request
	 */
	private static SchemaRequest toSchemaRequest(AGSSchemaRequest schemaRequest) {
		String extensionName = schemaRequest.getExtensionName();

		RequestTarget target = (ClientUtil.isEmptyString(extensionName))
				? RequestTarget.SERVER_OBJECT
				: RequestTarget.SERVER_OBJECT_EXTENSION;

		SchemaRequest req = new SchemaRequest(target);
		// Unlike the REST path, the extension is set only when it is non-null. An empty name is
		// still passed on.
		if (extensionName != null) {
			req.setExtension(extensionName);
		}
		return req;
	}

	/**
	 * Rest response to response.
	 * 
	 * @param response
	 *            rest response
	 * @return response
	 */
	private static AGSResponse fromRestResponse(RestResponse response) {
		return AGSResponse.newInstance(response.getResponse(), response.getResponseProperties());
	}

	/**
	 * Schema response to response.
	 * 
	 * @param response
	 *            schema response
	 * @return response
	 */
	private static AGSSchemaResponse fromSchemaResponse(SchemaResponse response) {
		return AGSSchemaResponse.newInstance(response.getResponse());
	}

	/**
	 * The admin handlers of a feature service, as its engine service object hands them out.
	 */
	public AdminFeatureServiceHandler getAdminFeatureServiceHandler() {
		return engineHandlers().getAdminFeatureServiceHandler();
	}

	/**
	 * The admin handlers of a feature service's layers, as its engine service object hands them out.
	 */
	public AdminFeatureLayerHandler getAdminFeatureLayerHandler() {
		return engineHandlers().getAdminFeatureLayerHandler();
	}

	private ServiceHandlers engineHandlers() {
		try {
			return (ServiceHandlers) servicesDirectory.lookup(lookupName, false);
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new DiscoveryException(e.getMessage(), e);
		}
	}
}
