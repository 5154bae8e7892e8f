/*
 * Serves one stored image of a feature layer, chosen by service name, layer id and image key. The
 * client returns the image as JSON: the Base64 text in imageData is decoded and written as raw
 * bytes under its contentType, or image/png if that is missing. The image key also serves as the
 * response ETag.
 */
package com.esri.client.app.featureserver;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.client.app.templates.StaticResourceTemplate;
import com.esri.client.featureserver.FeatureServiceClient;
import com.esri.client.util.Base64;
import com.esri.rf.RHandler;
import com.esri.rf.RRequest;
import com.esri.rf.util.RUtil;

import java.io.IOException;
import java.util.Map;

import javax.servlet.ServletException;

/**
 * Handles requests for layer images.  The request is to get an image and return with the proper headers
 */
public class FeatureLayerImageHandler implements RHandler {

	@Override
	public void service(RRequest rreq) throws IOException, ServletException {

		String serviceName = rreq.getNamedToken("serviceName");
		String strLayerId = rreq.getNamedToken("layerId");
		String imageKey = rreq.getNamedToken("imageKey");
		// A non-numeric layerId token makes Long.parseLong throw NumberFormatException before any
		// lookup.
		layerImageHandler(rreq, serviceName, Long.parseLong(strLayerId), imageKey);
	}

	public void layerImageHandler(RRequest rreq, String serviceName, long layerId, String imageKey) throws IOException, ServletException {
		RUtil.logger().finest("In layerImage");
		final FeatureServiceClient fsclient = new FeatureServiceClient(serviceName);

		StaticResourceTemplate.Config cfg = new StaticResourceTemplate.Config(rreq, null);
		// The image key becomes the ETag, so changed image content must come with a new key for
		// validators to see the change.
		cfg.etag(imageKey);

		final long f_layerId = layerId;
		final String f_imageKey = imageKey;
		StaticResourceTemplate srtemp = new StaticResourceTemplate(cfg) {
			@Override
			protected Map<String, Object> requestAttributes(JSONObject response) {
				return null;
			}

			@Override
			protected JSONObject doResource() {
				return fsclient.layerImage(f_layerId, f_imageKey);
			}

			@Override
			protected void handleResponse(JSONObject response) throws ServletException, IOException {

				// A null lookup result becomes an invalid-URL error before decoding.
				rreq.throwInvalidUrlHE(response == null);

				byte[] imageBytes = Base64.decode(response.optString("imageData"));
				String contentType = response.optString("contentType", "image/png");

				// 2147483647 is Integer.MAX_VALUE seconds, roughly 68 years, so clients may keep
				// the image indefinitely.
				rreq.writeByteArrayResponse(imageBytes, RUtil.toMap(new Object[]{"Content-Type", contentType, "Cache-Control", "max-age=2147483647"}));
			}
		};

		srtemp.execute();
	}

}
