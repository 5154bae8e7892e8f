/*
 * Streams one asset of a feature layer, addressed by service name, layer id and asset hash, after
 * an owner-role check. The asset hash serves as the error text, a static ETag and part of the
 * resource path. An anonymous OperationTemplate fetches the asset through FeatureServiceClient,
 * then either streams a file from disk as an attachment or lets the template write the returned
 * bytes, both with a very long cache lifetime.
 */
package com.esri.arcgis.rest.handler.featureserver;

import com.esri.arcgis.discovery.admin.util.AGSOSUtil;
import com.esri.arcgis.rest.framework.RFormat;
import com.esri.arcgis.rest.framework.RHandler;
import com.esri.arcgis.rest.framework.RRequest;
import com.esri.arcgis.rest.framework.util.RUtil;
import com.esri.arcgis.rest.handler.templates.OperationTemplate;
import com.esri.arcgis.rest.handler.util.ClientAppUtil;
import com.esri.arcgis.rest.server.AGSResponse;
import com.esri.arcgis.rest.server.featureserver.FeatureServiceClient;

import jakarta.servlet.ServletException;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Map;

import org.json.JSONObject;

public class FeatureLayerAssetHandler implements RHandler {

    @Override
    public void service(RRequest rreq) throws IOException, ServletException {
        String serviceName = rreq.getNamedToken("serviceName");
        String strLayerId = rreq.getNamedToken("layerId");
        String assetHash = rreq.getNamedToken("assetHash");

        ClientAppUtil.verifyAndAddOwnerRole(rreq);
        // A non-numeric layerId token makes Long.parseLong throw NumberFormatException before any
        // lookup.
        layerAssetHandler(rreq, serviceName, Long.parseLong(strLayerId), assetHash);
    }

    public void layerAssetHandler(final RRequest rreq, final String serviceName, final long layerId, final String assetHash)
            throws IOException, ServletException {

        final FeatureServiceClient fsclient = new FeatureServiceClient(serviceName);

        // BreadCrumbs
        ClientAppUtil.setLayerBreadcrumbName(rreq, rreq.isFormatIn(RFormat.HTML) ? fsclient.getLayerName(layerId) : null);

        final OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, null);
        // Both execution and parameter failures report the same not-found message with the hash.
        cfg.executionErrorMessage("Asset (hash: " + assetHash + ") not found");
        cfg.paramsErrorMessage("Asset (hash: " + assetHash + ") not found");
        cfg.emptyQueryStringAllowed(true);
        // The hash identifies the asset content, so it is used as a fixed ETag.
        cfg.setStaticEtagValue(assetHash);
        cfg.gatherParams(true);
        // Every format except JSON is switched to binary, so a browser request gets the asset
        // bytes rather than an HTML page.
        if (!rreq.isFormatIn(RFormat.JSON)) {
            rreq.setFormat(RFormat.BIN);
        }

        new OperationTemplate(cfg) {
            @Override
            protected AGSResponse doOperation(JSONObject params) {
                // Example: layer 3 and hash ab12 give the resource path "layers/3/assets/ab12"
                // with an empty operation name.
                return fsclient.handleRequest("layers/" + layerId + "/assets/" + assetHash, "", params,
                        ClientAppUtil.createAGSInput(rreq));
            }

            @Override
            protected Map<String, Object> requestAttributes(AGSResponse response) {
                return RUtil.toMap("featureServiceClient", fsclient, "assetsResponse", response.toResponseJson());
            }

            @Override
            protected void handleResponse(AGSResponse response) throws ServletException, IOException {
                if (rreq == null || response == null)
                    throw new NullPointerException("Invalid parameters");

                // When the client's ETag matches, nothing more is written.
                if (rreq.etagMatch(response.getETag()))
                    return;

                byte[] content = response.getResponse();
                // A null body is reported as an invalid URL.
                rreq.throwInvalidUrlHE(content == null);

                JSONObject json = response.toResponseJson();
                // When the response names a content type, a file name and an output path, the file
                // at that path is streamed as an attachment instead of the response bytes.
                if (json.has("contentType") && json.has("name") && json.has("outputPath")) {
                    // max-age is Integer.MAX_VALUE, 2147483647 seconds, in effect a permanent
                    // cache, which relies on the hash changing whenever the asset does.
                    Map<String, Object> headers = RUtil.toMap("Content-Type", json.getString("contentType"), "Cache-Control",
                            "max-age=" + Integer.MAX_VALUE, "Content-Disposition",
                            "attachment;filename=\"" + json.getString("name") + "\"");
                    rreq.writeResponse(new FileInputStream(AGSOSUtil.toNativePath(json.getString("outputPath"))), headers);
                } else {
                    // Set on the request so the base template's output carries the same long cache
                    // lifetime.
                    rreq.set("Cache-Control", "max-age=" + Integer.MAX_VALUE);
                    super.handleResponse(response);
                }
            }
        }.execute();
    }
}
