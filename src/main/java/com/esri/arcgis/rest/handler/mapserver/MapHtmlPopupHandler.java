/*
 * Serves the HTML popup of one feature as JSON, as the normal HTML view, or as a raw HTML body
 * when f=html. The breadcrumb and template setup follow the same flow as the feature handler. When
 * no f parameter is given, doOperation first reads the layer's htmlPopupType. For the HTML-text
 * type it answers with a stub JSON and makes no popup call; otherwise it requests
 * features/{id}/htmlPopup. handleResponse then chooses between writing bytes directly and the
 * template's default rendering.
 */
package com.esri.arcgis.rest.handler.mapserver;

import com.esri.arcgis.rest.framework.Breadcrumb;
import com.esri.arcgis.rest.framework.RFormat;
import com.esri.arcgis.rest.framework.RHandler;
import com.esri.arcgis.rest.framework.RRequest;
import com.esri.arcgis.rest.framework.RView;
import com.esri.arcgis.rest.framework.util.RUtil;
import com.esri.arcgis.rest.handler.ClientRequestParser;
import com.esri.arcgis.rest.handler.templates.OperationTemplate;
import com.esri.arcgis.rest.handler.util.ClientAppUtil;
import com.esri.arcgis.rest.server.AGSResponse;
import com.esri.arcgis.rest.server.mapserver.MapServiceClient;

import jakarta.servlet.ServletException;

import java.io.IOException;
import java.util.Map;

import org.json.JSONObject;

/**
 * Handle an HTML popup request for a feature
 */
public class MapHtmlPopupHandler implements RHandler
{

	/**
	 * Long.parseLong throws NumberFormatException on non-numeric layer or feature tokens; a null
	 * jobId means the request is not job-scoped.
	 */
	public void service(RRequest rreq) throws IOException, ServletException
	{
		String serviceName = rreq.getNamedToken("serviceName");
		long layerId = Long.parseLong(rreq.getNamedToken("layerId"));
		long featureId = Long.parseLong(rreq.getNamedToken("featureId"));
		String jobId = rreq.getNamedToken("jobId");

		htmlPopup(rreq, serviceName, layerId, featureId, jobId);
	}

	private void htmlPopup(final RRequest rreq, final String serviceName, final long layerId, final long featureId, final String jobId)
			throws IOException, ServletException
	{

		final MapServiceClient client = new MapServiceClient(serviceName);

		// check if layer name can be retrieved (only supported for non-async requests)
		String layerName = jobId == null && rreq.isFormatIn(RFormat.HTML) ? client.getLayerName(layerId) : Long.toString(layerId);

		// update breadcrumb with layer name
		Breadcrumb layerBreadcrumb = (Breadcrumb)rreq.get(ClientRequestParser.LAYER_BREADCRUMB);
		// Job requests get only the numeric id here; doOperation may later replace it with the
		// real name taken from the job's layer JSON.
		layerBreadcrumb.setName(layerName);

		RView view = RView.newInstanceWithDefaultJsonUrl(ClientAppUtil.clientFilePath("/mapserver/mshtmlPopup.jsp"),"HTML Popup (Feature ID: " + featureId + ")");
		OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
		cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
		// An error message with the feature id, e.g. "HTML Popup (Feature ID: 7) not found".
		cfg.executionErrorMessage("HTML Popup (Feature ID: " + featureId + ") not found");
		cfg.emptyQueryStringAllowed(true);

		new OperationTemplate(cfg)
		{
			protected AGSResponse doOperation(JSONObject params)
			{
				String f = rreq.param("f");

				// The popup type is checked only when f is missing or empty; any explicit f goes
				// straight to the htmlPopup request.
				if(RUtil.isEmptyString(f))
				{
					JSONObject layer = null;
					if(jobId != null)
					{
						// Job layers are read through the job path because the layer-name lookup
						// used for non-job requests is not used for them.
						AGSResponse agsResponse = client.handleRequest("jobs/" + jobId + "/layers/" + layerId,"", params, ClientAppUtil.createAGSInput(rreq, null, false));

                        layer = agsResponse.toResponseJson();

						if(rreq.isFormatIn(RFormat.HTML))
						{
							// A missing name leaves the id label set earlier in place.
							String layerName = layer.optString("name", null);

							if(layerName != null)
							{
								// update breadcrumb (only html) with layer name
								Breadcrumb layerBreadcrumb = (Breadcrumb)rreq.get(ClientRequestParser.LAYER_BREADCRUMB);
								layerBreadcrumb.setName(layerName);
							}
						}
					}
					else
					{
						layer = client.getLayer(layerId);
					}

					// String.matches anchors the pattern, so the whole value must equal the type
					// name, in any case; a missing type becomes "" and falls through.
					if(layer.optString("htmlPopupType", "").matches("(?i)esriServerHTMLPopupTypeAsHTMLText"))
					{
						JSONObject json = new JSONObject();

						json.put("htmlPopupType", "esriServerHTMLPopupTypeAsHTMLText");

						// The stub carries only the popup type and no content; getBytes uses the
						// platform default charset.
						return AGSResponse.newInstance(json.toString().getBytes(), null);
					}
				}

				// For layer 2 and feature 5 outside a job the path is
				// "layers/2/features/5/htmlPopup".
				return client.handleRequest((jobId == null ? "" : "jobs/" + jobId + "/") + "layers/" + layerId + "/features/" + featureId + "/htmlPopup",
						"", params, ClientAppUtil.createAGSInput(rreq));
			}

			protected Map<String, Object> requestAttributes(AGSResponse response)
			{
				return RUtil.toMap("mapServiceClient", client, "htmlPopupResponse", response.toResponseJson());
			}

			protected void handleResponse(AGSResponse response) throws ServletException, IOException
			{
				// Renders response as HTML content when f=html
				String f = rreq.param("f");

				// "html", "HTML" and "Html" all match; a null f uses the default rendering.
				if(f!=null && f.matches("(?i)html"))
				{
					JSONObject json = response.toResponseJson();
					String htmlContent = "";
					if(json.optString("htmlPopupType", "").matches("(?i)esriServerHTMLPopupTypeAsHTMLText"))
					{
						// A missing content field yields an empty HTML body.
						htmlContent = json.optString("content", "");
					}
					else
					{
						// For other popup types the whole response JSON text is sent as the HTML
						// body.
						htmlContent = response.toResponseJson().toString();
					}
					
					// UTF-8 encoding matches the charset declared in the Content-Type header.
					rreq.writeByteArrayResponse(htmlContent.getBytes("UTF-8"),RUtil.toMap("Content-Type","text/html;charset=utf-8"));
				}
				else
				{
					super.handleResponse(response);
				}
			}
		}.execute();
	}
}
