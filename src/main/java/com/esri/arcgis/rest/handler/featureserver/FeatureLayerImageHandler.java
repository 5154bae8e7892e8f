/*
 * Serves a feature layer image addressed by service name, layer id and image key, after an
 * owner-role check and an app-id check that can refuse the request with 403. A
 * StaticResourceTemplate uses the image key as ETag, fetches the image JSON from
 * FeatureServiceClient, decodes its base64 imageData and writes the bytes with a long cache
 * lifetime.
 */
package com.esri.arcgis.rest.handler.featureserver;

import com.esri.arcgis.rest.framework.HttpException;
import com.esri.arcgis.rest.framework.RHandler;
import com.esri.arcgis.rest.framework.RRequest;
import com.esri.arcgis.rest.framework.util.RUtil;
import com.esri.arcgis.rest.handler.templates.StaticResourceTemplate;
import com.esri.arcgis.rest.handler.util.ClientAppUtil;
import com.esri.arcgis.rest.server.featureserver.FeatureServiceClient;
import com.esri.arcgis.rest.server.util.Base64;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Map;

import org.json.JSONObject;

public class FeatureLayerImageHandler implements RHandler {

    @Override
    public void service(RRequest rreq) throws IOException, ServletException {
        String serviceName = rreq.getNamedToken("serviceName");
        String strLayerId = rreq.getNamedToken("layerId");
        String imageKey = rreq.getNamedToken("imageKey");

        ClientAppUtil.verifyAndAddOwnerRole(rreq);

        // -- verify app Id, used for blocking service access
        if (!ClientAppUtil.isAppIdAllowedForService(rreq)) {
            // Refused applications get 403 before the layer id is parsed or the service is
            // contacted.
            throw new HttpException(HttpServletResponse.SC_FORBIDDEN,
                    "The service request is not allowed from this application");
        }

        // A non-numeric layerId token throws NumberFormatException here.
        layerImageHandler(rreq, serviceName, Long.parseLong(strLayerId), imageKey);
    }

    public void layerImageHandler(final RRequest rreq, final String serviceName, final long layerId, final String imageKey)
            throws IOException, ServletException {
        final FeatureServiceClient fsclient = new FeatureServiceClient(serviceName);
        StaticResourceTemplate.Config cfg = new StaticResourceTemplate.Config(rreq, null);
        // The image key doubles as the ETag, so the same key is treated as the same image content.
        cfg.etag(imageKey);

        new StaticResourceTemplate(cfg) {
            @Override
            protected Map<String, Object> requestAttributes(JSONObject response) {
                // No view is rendered, so no request attributes are needed.
                return null;
            }

            @Override
            protected JSONObject doResource() {
                return fsclient.layerImage(layerId, imageKey);
            }

            @Override
            protected void handleResponse(JSONObject response) throws ServletException, IOException {
                // A missing image is reported as an invalid URL before any decoding.
                rreq.throwInvalidUrlHE(response == null);
                byte[] imageBytes = Base64.decode(response.optString("imageData"));
                // Without a contentType property the bytes are served as image/png.
                String contentType = response.optString("contentType", "image/png");
                rreq.writeByteArrayResponse(imageBytes,
                        RUtil.toMap("Content-Type", contentType, "Cache-Control", "max-age=" + Integer.MAX_VALUE));
            }
        }.execute();
    }
}
