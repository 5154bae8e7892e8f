/*
 * Serves one layer's image by fetching a JSON description of it through a MapServiceClient and
 * writing the Base64-decoded bytes as the response body. service reads the path tokens and picks
 * one of two variants: a job-scoped one when a jobId token is present, and a plain map-service one
 * otherwise. Both variants set the image key as the entity tag. Each wraps its work in an
 * anonymous StaticResourceTemplate, whose doResource produces the JSON and whose handleResponse
 * turns it into bytes and headers. The job variant asks the job's legend response first and only
 * then falls back to the job's layer metadata.
 */
package com.esri.arcgis.rest.handler.mapserver;

import com.esri.arcgis.rest.framework.RHandler;
import com.esri.arcgis.rest.framework.RRequest;
import com.esri.arcgis.rest.framework.util.RUtil;
import com.esri.arcgis.rest.handler.templates.StaticResourceTemplate;
import com.esri.arcgis.rest.handler.util.ClientAppUtil;
import com.esri.arcgis.rest.server.AGSResponse;
import com.esri.arcgis.rest.server.mapserver.MapServiceClient;
import com.esri.arcgis.rest.server.util.Base64;

import jakarta.servlet.ServletException;

import java.io.IOException;
import java.util.Map;

import org.json.JSONObject;

/**
 * Handles map/layer image requests, writes the decoded image bytes as the response.
 */
public class MapLayerImageHandler implements RHandler {

	/* (non-Javadoc)
	 * @see com.esri.arcgis.rest.framework.RHandler#service(com.esri.arcgis.rest.framework.RRequest)
	 */
	@Override
	public void service(RRequest rreq) throws IOException, ServletException {
		String serviceName = rreq.getNamedToken("serviceName");
		// Long.parseLong throws NumberFormatException when the layerId token is missing or not a
		// whole number, so such a request fails before any service call.
		long layerId = Long.parseLong(rreq.getNamedToken("layerId"));
		String imageKey = rreq.getNamedToken("imageKey");
		String jobId = rreq.getNamedToken("jobId");
		if (jobId != null) {
			layerImage(rreq, serviceName, layerId, imageKey, jobId);
		} else {
			layerImage(rreq, serviceName, layerId, imageKey);
		}
	}
	
	private void layerImage(final RRequest rreq, final String serviceName, final long layerId, final String imageKey, final String jobId) throws IOException, ServletException {
		final MapServiceClient client = new MapServiceClient(serviceName);
		StaticResourceTemplate.Config cfg = new StaticResourceTemplate.Config(rreq, null);
		// The image key is the ETag, so repeated requests for the same key carry the same tag.
		cfg.etag(imageKey);
		new StaticResourceTemplate(cfg) {
			@Override
			protected Map<String, Object> requestAttributes(JSONObject response) {
				// No extra request attributes are supplied to the template.
				return null;
			}
			@Override
			protected JSONObject doResource() {
				// Now zoning in on 'job' service response instead of map service
				AGSResponse agsResponse = client.handleRequest("jobs/" + jobId + "/legend", "", null, ClientAppUtil.createAGSInput(rreq, null, false));
				// Pass legend service response to mapserver client to extract image
				JSONObject image = client.layerLegendImage(layerId, imageKey, agsResponse.toResponseJson());
				// A null result means the legend response held no image for this layer and key.
				// Only then is the second request, to the job's layer resource, made.
				if (image != null) {
					// Returns symbol image for a leaf legend node
					return image;
				}
				// Now zoning in on 'job layer' service response instead of map service, 
				// specifically extract corresponding layer information from job services metadata
				agsResponse = client.handleRequest("jobs/" + jobId + "/layers/" + layerId, "", null, ClientAppUtil.createAGSInput(rreq, null, false));
				// Pass job layer response to mapserver client to extract image
				return client.layerSymbolImage(layerId, imageKey, agsResponse.toResponseJson());
			}
			@Override
			protected void handleResponse(JSONObject response) throws ServletException, IOException {
				// A null result from doResource is reported through throwInvalidUrlHE before
				// imageData is read.
				rreq.throwInvalidUrlHE((response == null));
				// optString yields an empty string when imageData is absent, so the decoder always
				// receives a non-null value.
				byte[] imageBytes = Base64.decode(response.optString("imageData"));
				// When the JSON names no contentType, the response is labelled image/png.
				String contentType = response.optString("contentType", "image/png");
				// max-age of Integer.MAX_VALUE is 2147483647 seconds, so clients may keep the
				// image indefinitely.
				rreq.writeByteArrayResponse(imageBytes, RUtil.toMap("Content-Type", contentType, "Cache-Control", "max-age=" + Integer.MAX_VALUE));
			}
		}.execute();
	}
	
	public void layerImage(final RRequest rreq, final String serviceName, final long layerId, final String imageKey) throws IOException, ServletException {
		final MapServiceClient msclient = new MapServiceClient(serviceName);
		StaticResourceTemplate.Config cfg = new StaticResourceTemplate.Config(rreq, null);		
		cfg.etag(imageKey);
		new StaticResourceTemplate(cfg) {
			@Override
			protected Map<String, Object> requestAttributes(JSONObject response) {
				return null;
			}
			@Override
			protected JSONObject doResource() {
				// Here the map service itself supplies the image, with no legend or layer document
				// passed in.
				return msclient.layerImage(layerId, imageKey);
			}
			@Override
			protected void handleResponse(JSONObject response) throws ServletException, IOException {
				rreq.throwInvalidUrlHE((response == null));
				byte[] imageBytes = Base64.decode(response.optString("imageData"));
				String contentType = response.optString("contentType", "image/png");
				rreq.writeByteArrayResponse(imageBytes, RUtil.toMap("Content-Type", contentType, "Cache-Control", "max-age=" + Integer.MAX_VALUE));
			}
		}.execute();
	}
}
