/*
 * Serves one feature of a map service layer as an HTML page or JSON. service reads the path tokens
 * and hands them to feature. feature first renames the layer breadcrumb, then configures an
 * OperationTemplate with the msfeature view and its error text, and runs it. The anonymous
 * subclass fetches the feature through a MapServiceClient, under a job path when a job id is
 * present, and exposes the client and the response JSON as request attributes.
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
 * Handle a feature request
 */
public class MapFeatureHandler implements RHandler
{
	/**
	 * layerId and featureId must be numeric path tokens, or Long.parseLong throws
	 * NumberFormatException; the code treats a null jobId as a request outside any job.
	 */
	public void service(RRequest rreq) throws IOException, ServletException
	{
		String serviceName = rreq.getNamedToken("serviceName");
		long layerId = Long.parseLong(rreq.getNamedToken("layerId"));
		long featureId = Long.parseLong(rreq.getNamedToken("featureId"));
		String jobId = rreq.getNamedToken("jobId");

		feature(rreq, serviceName, layerId, featureId, jobId);
	}

	private void feature(final RRequest rreq, final String serviceName, final long layerId, final long featureId, final String jobId) throws IOException, ServletException
	{
		RUtil.logger().finest("In feature");

		MapServiceClient msclient = new MapServiceClient(serviceName);

		// check if layer name can be retrieved (only supported for non-async requests)
		String layerName = jobId == null && rreq.isFormatIn(RFormat.HTML) ? msclient.getLayerName(layerId) : Long.toString(layerId);
		// update breadcrumb with layer name
		Breadcrumb layerBreadcrumb = (Breadcrumb)rreq.get(ClientRequestParser.LAYER_BREADCRUMB);
		// Requires a Breadcrumb already stored under LAYER_BREADCRUMB; for JSON or job requests
		// the label is just the id, e.g. "3", so no extra layer lookup is made.
		layerBreadcrumb.setName(layerName);

		// The title embeds the id, e.g. "Feature (ID: 42)".
		RView view = RView.newInstanceWithDefaultJsonUrl(ClientAppUtil.clientFilePath("/mapserver/msfeature.jsp"), "Feature (ID: " + featureId + ")");
		OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
		cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
		cfg.executionErrorMessage("Feature (ID: " + featureId + ") not found");
		cfg.emptyQueryStringAllowed(true);
		cfg.gatherParams(true);

		new OperationTemplate(cfg)
		{
			protected AGSResponse doOperation(JSONObject params)
			{
				// With job "j1", layer 3 and feature 7 the path is "jobs/j1/layers/3/features/7";
				// without a job it is "layers/3/features/7".
				return msclient.handleRequest((jobId == null ? "" : "jobs/" + jobId + "/") + "layers/" + layerId + "/features/" + featureId,
						"", params, ClientAppUtil.createAGSInput(rreq));
			}

			protected Map<String, Object> requestAttributes(AGSResponse response)
			{
				// The view reads the feature JSON under the key "featureResponse" and the client
				// under "mapServiceClient".
				return RUtil.toMap("mapServiceClient", msclient, "featureResponse", response.toResponseJson());
			}
		}.execute();
	}
}
