/*
 * Serves the HTML popup of one feature in a feature service layer, after the same owner-role and
 * app-id checks as the other feature handlers. htmlPopup names the layer breadcrumb and runs an
 * OperationTemplate that forwards to "layers/{layerId}/features/{featureId}/htmlPopup". Two
 * overrides handle layers whose popup type is HTML text. When no "f" param is given, doOperation
 * skips the server call and returns only the popup type. When "f" is html, handleHtmlResponse
 * writes the popup's raw HTML content instead of the JSP page.
 */
package com.esri.arcgis.rest.handler.featureserver;

import com.esri.arcgis.rest.framework.Breadcrumb;
import com.esri.arcgis.rest.framework.HttpException;
import com.esri.arcgis.rest.framework.RFormat;
import com.esri.arcgis.rest.framework.RHandler;
import com.esri.arcgis.rest.framework.RRequest;
import com.esri.arcgis.rest.framework.RView;
import com.esri.arcgis.rest.framework.util.RUtil;
import com.esri.arcgis.rest.handler.ClientRequestParser;
import com.esri.arcgis.rest.handler.templates.OperationTemplate;
import com.esri.arcgis.rest.handler.util.ClientAppUtil;
import com.esri.arcgis.rest.server.AGSResponse;
import com.esri.arcgis.rest.server.featureserver.FeatureServiceClient;

import jakarta.servlet.ServletException;

import java.io.IOException;
import java.util.Map;

import org.json.JSONObject;

public class FeatureServiceHtmlPopupHandler implements RHandler 
{
	public void service(RRequest rreq) throws IOException, ServletException
	{
		String serviceName = rreq.getNamedToken("serviceName");
		long layerId = Long.parseLong(rreq.getNamedToken("layerId"));
		// Here featureId must be numeric; Long.parseLong throws on any other value.
		long featureId = Long.parseLong(rreq.getNamedToken("featureId"));
		
		ClientAppUtil.verifyAndAddOwnerRole(rreq);
		
		if(! ClientAppUtil.isAppIdAllowedForService(rreq))
		{
			throw new HttpException(403, "The service request is not allowed from this application");
		}
		
		htmlPopup(rreq, serviceName, layerId, featureId);
	}

	private void htmlPopup(final RRequest rreq, final String serviceName, final long layerId, final long featureId) throws IOException, ServletException
	{
		final FeatureServiceClient fsclient = new FeatureServiceClient(serviceName);
		
		// For non-HTML output, the numeric layer id serves as the breadcrumb name, so no layer
		// lookup is made.
		String layerName = rreq.isFormatIn(RFormat.HTML) ? fsclient.getLayerName(layerId) : Long.toString(layerId);
		// The name is set directly on the Breadcrumb stored in the request under
		// ClientRequestParser.LAYER_BREADCRUMB.
		Breadcrumb layerBreadcrumb = (Breadcrumb) rreq.get(ClientRequestParser.LAYER_BREADCRUMB);
		layerBreadcrumb.setName(layerName);
		RView view = RView.newInstanceWithDefaultJsonUrl(ClientAppUtil.clientFilePath("/featureserver/fshtmlPopup.jsp"), "HTML Popup (Feature ID: " + featureId + ")");
		
		OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
		cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
		cfg.executionErrorMessage("HTML Popup (Feature ID: " + featureId + ") not found");
		cfg.emptyQueryStringAllowed(true);
		cfg.gatherParams(true);	
		
		new OperationTemplate(cfg)
		{
			@Override
			protected AGSResponse doOperation(JSONObject params)
			{
				// Without a format parameter, a layer with HTML text popups only reports its popup type
				String f = rreq.param("f");
				if (RUtil.isEmptyString(f))
				{
					JSONObject layer = fsclient.getLayer(layerId);
					// The test is a case-insensitive match of the whole value; a missing
					// htmlPopupType becomes "" and never matches.
					if (layer.optString("htmlPopupType", "").matches("(?i)esriServerHTMLPopupTypeAsHTMLText"))
					{
						JSONObject json = new JSONObject();
						json.put("htmlPopupType", "esriServerHTMLPopupTypeAsHTMLText");
						// The reply is a one-field JSON object built locally, and the second
						// argument to newInstance is null.
						return AGSResponse.newInstance(json.toString().getBytes(), null);
					}
				}
				
				return fsclient.handleRequest("layers/" + layerId + "/features/" + featureId + "/htmlPopup", 
										"", 
										params, 
										ClientAppUtil.createAGSInput(rreq));
			}
			
			@Override
			protected Map<String, Object> requestAttributes(AGSResponse response)
			{
				return RUtil.toMap("featureServiceClient", fsclient, 
								"htmlPopupResponse", response.toResponseJson());
			}
			
			@Override
			protected void handleHtmlResponse(AGSResponse response) throws ServletException, IOException
			{
				String f = rreq.param("f");

				// If there's no format parameter or if it's not html, then use default behavior.
				// If it's for popup type as html, then we write the html blob as a response
				if (f != null && f.matches("(?i)html"))
				{
					// The popup type is read from the server's response here, not from the layer.
					JSONObject json = response.toResponseJson();
					
					if (json.optString("htmlPopupType", "").matches("(?i)esriServerHTMLPopupTypeAsHTMLText"))
					{							
						// A missing "content" field produces an empty HTML page.
						String htmlContent = json.optString("content", "");
						
						// The content is encoded as UTF-8 to agree with the charset in the
						// Content-Type header.
						rreq.writeByteArrayResponse(htmlContent.getBytes("UTF-8"), 
											RUtil.toMap("Content-Type", "text/html;charset=utf-8"));
						
						// Returning here skips the default JSP rendering in
						// super.handleHtmlResponse.
						return;
					}
				}
				
				super.handleHtmlResponse(response);
			}
		}.execute();
	}
}
