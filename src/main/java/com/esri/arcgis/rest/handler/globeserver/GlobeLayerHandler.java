/*
 * Serves one layer of a globe service as HTML or JSON through StaticResourceTemplate. The service
 * name and numeric layer id come from the path tokens. The layer breadcrumb already stored on the
 * request is renamed. The template gets the service ETag, fetches the layer info through the
 * anonymous subclass, and exposes it to globelayer.jsp as the layerInfo attribute.
 */
package com.esri.arcgis.rest.handler.globeserver;

import com.esri.arcgis.rest.framework.Breadcrumb;
import com.esri.arcgis.rest.framework.RFormat;
import com.esri.arcgis.rest.framework.RHandler;
import com.esri.arcgis.rest.framework.RRequest;
import com.esri.arcgis.rest.framework.RView;
import com.esri.arcgis.rest.framework.util.RUtil;
import com.esri.arcgis.rest.handler.ClientRequestParser;
import com.esri.arcgis.rest.handler.templates.StaticResourceTemplate;
import com.esri.arcgis.rest.handler.util.ClientAppUtil;
import com.esri.arcgis.rest.server.globeserver.GlobeServiceClient;

import jakarta.servlet.ServletException;

import java.io.IOException;
import java.util.Map;

import org.json.JSONObject;

public class GlobeLayerHandler implements RHandler {

	@Override
	public void service(RRequest rreq) throws IOException, ServletException {
		String serviceName = rreq.getNamedToken("serviceName");
		// A non-numeric layerId token makes Long.parseLong throw NumberFormatException.
		long layerId = Long.parseLong(rreq.getNamedToken("layerId"));
		globeLayer(rreq, serviceName, layerId);
	}

	private void globeLayer(RRequest rreq, final String serviceName, final long layerId) throws IOException, ServletException {
		RUtil.logger().finest("In globelayer");
		final RView view = RView.newInstanceWithDefaultJsonUrl(ClientAppUtil.clientFilePath("/globeserver/globelayer.jsp"),
				serviceName + " (GlobeServer)");
		final GlobeServiceClient gsclient = new GlobeServiceClient(serviceName);
		// The layer name is fetched only for HTML. Other formats label the breadcrumb with the id,
		// for example "3", so no name lookup is made.
		String layerName = rreq.isFormatIn(RFormat.HTML) ? gsclient.getLayerName(layerId) : Long.toString(layerId);
		// Depends on the breadcrumb attribute already being on the request. If it is absent,
		// setName fails on null.
		Breadcrumb layerBreadcrumb = (Breadcrumb) rreq.get(ClientRequestParser.LAYER_BREADCRUMB);
		layerBreadcrumb.setName(layerName);

		StaticResourceTemplate.Config cfg = new StaticResourceTemplate.Config(rreq, view);
		cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
		// The ETag is service-level, so every layer of the same service shares one value.
		cfg.etag(gsclient.getServiceETag());

		/*
		 * A StaticResourceTemplate method that retrieves the layer info and
		 * passes it onto the jsp via a rreq attribute
		 */
		new StaticResourceTemplate(cfg) {
			// allow subclass to package up resources in different ways.
			@Override
			protected Map<String, Object> requestAttributes(JSONObject response) {
				return RUtil.toMap("layerInfo", response);
			}

			// request the layer info
			@Override
			protected JSONObject doResource() {
				return gsclient.getLayer(layerId);
			}
		}.execute();
	}

}
