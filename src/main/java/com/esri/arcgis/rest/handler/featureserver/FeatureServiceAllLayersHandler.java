/*
 * Serves a feature service's all-layers-and-tables resource as HTML or JSON. service reads the
 * serviceName token, applies the owner-role and application checks, and then runs a
 * StaticResourceTemplate whose doResource builds the JSON. Services that are SDS, custom data or
 * not cached, and requests with returnDomainNames, are forwarded to the backend "/layers"
 * operation. All other requests read allLayersResource from the client.
 */
package com.esri.arcgis.rest.handler.featureserver;

import com.esri.arcgis.rest.framework.HttpException;
import com.esri.arcgis.rest.framework.RFormat;
import com.esri.arcgis.rest.framework.RHandler;
import com.esri.arcgis.rest.framework.RRequest;
import com.esri.arcgis.rest.framework.RView;
import com.esri.arcgis.rest.framework.util.RUtil;
import com.esri.arcgis.rest.handler.templates.StaticResourceTemplate;
import com.esri.arcgis.rest.handler.util.ClientAppUtil;
import com.esri.arcgis.rest.server.AGSResponse;
import com.esri.arcgis.rest.server.featureserver.FeatureServiceClient;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Map;

import org.json.JSONObject;

/**
 * Presents the all-layers view for a feature service.
 */
public class FeatureServiceAllLayersHandler implements RHandler {

	/**
	 * Executes the REST operation.
	 * 
	 * @param rreq
	 *            The request adapter.
	 * 
	 * @throws IOException
	 *             if an I/O error occurs
	 * @throws ServletException
	 *             if a servlet error occurs
	 */
	public void service(RRequest rreq) throws IOException, ServletException {
		String serviceName = rreq.getNamedToken("serviceName");
		ClientAppUtil.verifyAndAddOwnerRole(rreq);
		// Rejects the request with 403 before any service client is created.
		if (!ClientAppUtil.isAppIdAllowedForService(rreq)) {
			throw new HttpException(HttpServletResponse.SC_FORBIDDEN,
					"The service request is not allowed from this application");
		}
		allLayers(rreq, serviceName);
	}

	//
	// All Layers and Tables //
	//

	private void allLayers(RRequest rreq, String serviceName)
			throws IOException, ServletException {

		RView view = RView.newInstanceWithDefaultJsonUrl(
				ClientAppUtil.clientFilePath("/featureserver/allLayers.jsp"),
				"All Layers and Tables (" + serviceName + ")");

		final FeatureServiceClient fsclient = new FeatureServiceClient(
				serviceName);

		StaticResourceTemplate.Config cfg = new StaticResourceTemplate.Config(
				rreq, view);
		cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
		
		// Sets an ETag only for secured, non-HTML requests on services whose caching is on.
		if (rreq.isSecurityEnabled() && rreq.getFormat() != RFormat.HTML && !fsclient.isCachingDisabled())
			cfg.etag(fsclient.getServiceETag());
		
		new StaticResourceTemplate(cfg) {
			
			@Override
			protected Map<String, Object> requestAttributes(JSONObject response) {
				return RUtil.toMap("featureServiceClient", fsclient, "allLayers",
						response);
			}
			
			@Override
			protected JSONObject doResource() {
				// Forwards every request parameter with layersAndTablesSeparately forced to true;
				// if the backend returns null, the code falls through to the local resource below.
				if (fsclient.isSDSService() || fsclient.isCustomdataService() || fsclient.isCachingDisabled()
						|| !RUtil.isEmptyString(rreq.param("returnDomainNames")))
				{
					JSONObject json = rreq.paramsToJson();
					json.put("layersAndTablesSeparately", true);
					AGSResponse agsResponse = null;
					agsResponse = fsclient.handleRequest("/layers", "", json, ClientAppUtil.createAGSInput(rreq));
					if (agsResponse != null)
					{
						return agsResponse.toResponseJson();
					}
				}
				boolean includeHiddenLayers = false;
				// An absent or empty value keeps false, and parseBoolean turns anything other than
				// "true", ignoring case, into false.
				if (!RUtil.isEmptyString(rreq.param("includeHiddenLayers")))
					includeHiddenLayers = Boolean.parseBoolean(rreq.param("includeHiddenLayers"));
				return (fsclient.allLayersResource(includeHiddenLayers));
			}
			
		}.execute();
	}
}
