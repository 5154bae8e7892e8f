/*
 * Returns a single attachment of a feature. service parses the layer, feature and attachment ids
 * from the path as longs, so a non-numeric token throws NumberFormatException before the access
 * checks run. The OperationTemplate has no view, and handleResponse passes the backend response to
 * ClientAppUtil.attachmentResponse instead of rendering a page. If the operation fails, the
 * template's error message names the attachment id.
 */
package com.esri.arcgis.rest.handler.featureserver;

import com.esri.arcgis.rest.framework.HttpException;
import com.esri.arcgis.rest.framework.RFormat;
import com.esri.arcgis.rest.framework.RHandler;
import com.esri.arcgis.rest.framework.RRequest;
import com.esri.arcgis.rest.handler.templates.OperationTemplate;
import com.esri.arcgis.rest.handler.util.ClientAppUtil;
import com.esri.arcgis.rest.server.AGSResponse;
import com.esri.arcgis.rest.server.ags.AGSInput;
import com.esri.arcgis.rest.server.featureserver.FeatureServiceClient;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Map;

import org.json.JSONObject;

/**
 * Presents an attachment.
 */
public class FeatureServiceAttachmentHandler implements RHandler {
	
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
		long layerId = Long.parseLong(rreq.getNamedToken("layerId"));
		long featureId = Long.parseLong(rreq.getNamedToken("featureId"));
		long attachmentId = Long.parseLong(rreq.getNamedToken("attachmentId"));
		ClientAppUtil.verifyAndAddOwnerRole(rreq);
		// Rejects the request with 403 when the calling application may not use this service.
		if (!ClientAppUtil.isAppIdAllowedForService(rreq)) {
			throw new HttpException(HttpServletResponse.SC_FORBIDDEN,
					"The service request is not allowed from this application");
		}
		attachment(rreq, serviceName, layerId, featureId, attachmentId);
	}
	
	//
	// Attachment //
	//
	
	private void attachment(RRequest rreq, String serviceName, long layerId,
			long featureId, long attachmentId) throws IOException,
			ServletException {
		final FeatureServiceClient client = new FeatureServiceClient(serviceName);
		OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, null);
		cfg.executionErrorMessage("Attachment (ID: " + attachmentId + ") not found");
		// Allows a request with no query string, which is the normal case for a plain attachment
		// download.
		cfg.emptyQueryStringAllowed(true);
		cfg.gatherParams(true);
		new OperationTemplate(cfg) {
			
			@Override
			protected AGSResponse doOperation(JSONObject params) {
				// Asks the backend for JSON only when the request format is JSON, and for binary
				// content for every other format, HTML included.
				AGSInput agsInput = ClientAppUtil.createAGSInput(rreq, (rreq.getFormat() == RFormat.JSON) ? RFormat.JSON.getName() : RFormat.BIN.getName());
				return client.handleRequest("layers/" + layerId + "/features/"
						+ featureId + "/attachments/" + attachmentId, "",
						params, agsInput);
			}
			
			@Override
			protected Map<String, Object> requestAttributes(AGSResponse response) {
				// Returns null because no view is rendered, so no request attributes are needed.
				return null;
			}
			
			@Override
			protected void handleResponse(AGSResponse response)
					throws ServletException, IOException {
				ClientAppUtil.attachmentResponse(rreq, response);
			}
			
		}.execute();
	}

}
