/*
 * Serves a layer's image bytes looked up by an image key, and takes the job variant when the
 * "jodId" token is present. Both variants run a StaticResourceTemplate whose ETag is the image key
 * itself. Its doResource yields a JSON object holding Base64 imageData and an optional
 * contentType. Its handleResponse decodes that object and writes the raw bytes with a very long
 * cache lifetime. A null object means no image matched the key, and the request is rejected
 * through throwInvalidUrlHE.
 */
package com.esri.client.app.mapserver;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.client.AGSResponse;
import com.esri.client.app.templates.StaticResourceTemplate;
import com.esri.client.app.util.ClientAppUtil;
import com.esri.client.mapserver.MapServiceClient;
import com.esri.client.util.Base64;
import com.esri.rf.RHandler;
import com.esri.rf.RRequest;
import com.esri.rf.util.RUtil;

import java.io.IOException;
import java.util.Map;

import javax.servlet.ServletException;

public class MapLayerImageHandler implements RHandler {

  public void service(RRequest rreq) throws IOException, ServletException {
    String serviceName = rreq.getNamedToken("serviceName");
    // parseLong throws NumberFormatException for a missing or non-numeric layerId token, before
    // any lookup.
    long layerId = Long.parseLong(rreq.getNamedToken("layerId"));
    String imageKey = rreq.getNamedToken("imageKey");
    String jobId = rreq.getNamedToken("jodId");
    if (jobId != null) {
      layerImage(rreq, serviceName, layerId, imageKey, jobId);
    } else {
      layerImage(rreq, serviceName, layerId, imageKey);
    }
  }

  /**
   * @param rreq
   *          The RRequest wrapper object
   * @param serviceName
   *          Map service name
   * @param layerId
   *          Layer ID inside the map service
   * @param imageKey
   *          REST key of layer's dynamic image (e.g. "c492350fb9c293222b97b91c4af7b290")
   * @param jobId
   *          ID of the job whose legend and layer are looked up
   */
  private void layerImage(final RRequest rreq, String serviceName, final long layerId, final String imageKey, final String jobId)
      throws IOException, ServletException {
    RUtil.logger().finest("In layerImage");
    final MapServiceClient client = new MapServiceClient(serviceName);
    StaticResourceTemplate.Config cfg = new StaticResourceTemplate.Config(rreq, null);
    // Because the key itself is the ETag, a given key always yields the same ETag, so no fetch is
    // needed to compute it.
    cfg.etag(imageKey);
    (new StaticResourceTemplate(cfg) {
      @Override
      protected Map<String, Object> requestAttributes(JSONObject response) {
        return null;
      }

      @Override
      protected JSONObject doResource() {
    	  // The job's legend is searched first. The job layer is fetched, at the cost of a second
    	  // request, only when no legend image matches the key, and then its symbol images are
    	  // searched.
    	  AGSResponse agsResponse = client.handleRequest("jobs/" + jobId + "/legend", "", null, ClientAppUtil.createAGSInput(rreq, null, false));
    	  JSONObject image = client.layerLegendImage(layerId, imageKey, agsResponse.toResponseJson());
    	  if (image != null) {
    		  return image;
    	  }
    	  agsResponse = client.handleRequest("jobs/" + jobId + "/layers/" + layerId, "", null, ClientAppUtil.createAGSInput(rreq, null, false));
    	  // This may return null when neither source has the key; handleResponse then rejects the
    	  // URL.
    	  return client.layerSymbolImage(layerId, imageKey, agsResponse.toResponseJson());
      }

      @Override
      protected void handleResponse(JSONObject response) throws ServletException, IOException {
        // This check comes before any read of response, which would otherwise fail on a null at
        // optString.
        rreq.throwInvalidUrlHE(response == null);
        byte[] imageBytes = Base64.decode(response.optString("imageData"));
        // When contentType is absent, the bytes are labelled image/png.
        String contentType = response.optString("contentType", "image/png");
        // max-age is Integer.MAX_VALUE seconds, about 68 years, so caches may keep the image
        // effectively forever.
        rreq.writeByteArrayResponse(imageBytes, RUtil.toMap("Content-Type", contentType, "Cache-Control", "max-age=2147483647"));
      }
    }).execute();
  }

  /**
   * @param rreq
   *          The RRequest wrapper object
   * @param serviceName
   *          Map service name
   * @param layerId
   *          Layer ID inside the map service
   * @param imageKey
   *          REST key of layer's dynamic image (e.g. "c492350fb9c293222b97b91c4af7b290")
   */
  public void layerImage(RRequest rreq, String serviceName, final long layerId, final String imageKey) throws IOException,
      ServletException {
    RUtil.logger().finest("In layerImage");
    final MapServiceClient msclient = new MapServiceClient(serviceName);
    StaticResourceTemplate.Config cfg = new StaticResourceTemplate.Config(rreq, null);
    cfg.etag(imageKey);
    (new StaticResourceTemplate(cfg) {
      @Override
      protected Map<String, Object> requestAttributes(JSONObject response) {
        return null;
      }

      @Override
      protected JSONObject doResource() {
        // The non-job variant asks the client for the image directly, without the
        // legend-then-symbol fallback.
        return msclient.layerImage(layerId, imageKey);
      }

      @Override
      protected void handleResponse(JSONObject response) throws ServletException, IOException {
        rreq.throwInvalidUrlHE(response == null);
        byte[] imageBytes = Base64.decode(response.optString("imageData"));
        String contentType = response.optString("contentType", "image/png");
        rreq.writeByteArrayResponse(imageBytes, RUtil.toMap("Content-Type", contentType, "Cache-Control", "max-age=2147483647"));
      }
    }).execute();
  }
}
