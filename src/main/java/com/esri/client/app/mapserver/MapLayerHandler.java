/*
 * Routes each request for a single map service layer to one handler. The choice follows a fixed
 * order: first the operation name, then whether the returnAdvancedSymbols or returnUpdates
 * parameter is present, then whether a job token is present. Each handler builds a
 * MapServiceClient for the named service and runs an anonymous OperationTemplate or
 * StaticResourceTemplate. Its doOperation or doResource fetches data through the client, and its
 * requestAttributes hands the client and the response JSON to a JSP view. Handlers that render
 * HTML also rename the layer breadcrumb already stored on the request and build the page title
 * from the layer name and id.
 */
package com.esri.client.app.mapserver;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.client.AGSResponse;
import com.esri.client.app.ClientRequestParser;
import com.esri.client.app.templates.OperationTemplate;
import com.esri.client.app.templates.StaticResourceTemplate;
import com.esri.client.app.util.ClientAppUtil;
import com.esri.client.mapserver.MapServiceClient;
import com.esri.rf.Breadcrumb;
import com.esri.rf.RFormat;
import com.esri.rf.RHandler;
import com.esri.rf.RRequest;
import com.esri.rf.RView;
import com.esri.rf.util.RUtil;

import java.io.IOException;
import java.util.Map;

import javax.servlet.ServletException;

public class MapLayerHandler implements RHandler {

  public void service(RRequest rreq) throws IOException, ServletException {
    String serviceName = rreq.getNamedToken("serviceName");
    // Long.parseLong throws NumberFormatException for a missing or non-numeric layerId token, so a
    // bad id fails here before any handler runs.
    long layerId = Long.parseLong(rreq.getNamedToken("layerId"));
    // The job id is read from the token named "jodId"; when it is null, the handlers below leave
    // out the jobs/ path prefix.
    String jobId = rreq.getNamedToken("jodId");
    String returnAdvancedSymbols = rreq.param("returnAdvancedSymbols");
    String returnUpdates = rreq.param("returnUpdates");
    // The order of checks decides ties: a named operation wins over the returnAdvancedSymbols and
    // returnUpdates parameters, and those win over the job check, so a query carrying
    // returnUpdates still runs query.
    if (rreq.isOperation("query")) {
      query(rreq, serviceName, layerId, jobId);
    } else if (rreq.isOperation("generateRenderer")) {
      generateRenderer(rreq, serviceName, layerId, jobId);
    } else if (rreq.isOperation("queryRelatedRecords")) {
      queryRelatedRecords(rreq, serviceName, layerId, jobId);
    } else if (returnAdvancedSymbols != null) {
      advancedSymbolsLayers(rreq, serviceName, layerId);
    } else if (returnUpdates != null) {
      returnUpdates(rreq, serviceName, layerId);
    } else if (jobId != null) {
      layer(rreq, serviceName, layerId, jobId);
    } else {
      layer(rreq, serviceName, layerId);
    }
  }

  /**
   * Runs generateRenderer against the layer or the job's layer and renders the result as HTML or
   * JSON.
   */
  private void generateRenderer(final RRequest rreq, String serviceName, final long layerId, final String jobId)
      throws IOException, ServletException {
    RUtil.logger().finest("In generateRenderer");
    final MapServiceClient msclient = new MapServiceClient(serviceName);
    // The layer name is fetched only for non-job HTML requests, where it is displayed; otherwise
    // the id is used as text, e.g. layer 5 becomes "5", which saves a lookup.
    String layerName = (jobId == null && rreq.isFormatIn(RFormat.HTML)) ? msclient.getLayerName(layerId) : Long
        .toString(layerId);
    // The breadcrumb must already be on the request under LAYER_BREADCRUMB, because setName is
    // called on it without a check.
    Breadcrumb layerBreadcrumb = (Breadcrumb) rreq.get(ClientRequestParser.LAYER_BREADCRUMB);
    layerBreadcrumb.setName(layerName);

    // The title combines name and id, e.g. layer 4 named Roads gives "Generate Renderer: Roads
    // (ID: 4)", or "Generate Renderer: 4 (ID: 4)" when only the id is known.
    RView view = RView.newInstance(ClientAppUtil.clientFilePath("/mapserver/generateRenderer.jsp"), "Generate Renderer: "
        + layerName + " (ID: " + layerId + ")");
    OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
    cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
    cfg.paramsErrorMessage("Unable to perform generate renderer operation");
    cfg.executionErrorMessage("Error performing generate renderer operation");
    (new OperationTemplate(cfg) {
      @Override
      protected AGSResponse doOperation(JSONObject params) {
        // The resource path gains a job prefix when a job id is given, e.g. job "j1" and layer 3
        // give "jobs/j1/layers/3"; without a job it is "layers/3".
        return msclient.handleRequest((jobId == null ? "" : "jobs/" + jobId + "/") + "layers/" + layerId, "generateRenderer", params,
            ClientAppUtil.createAGSInput(rreq));
      }

      @Override
      protected Map<String, Object> requestAttributes(AGSResponse response) {
        // The JSP reads the client and the response JSON under these two attribute names.
        return RUtil.toMap("mapServiceClient", msclient, "generateRendererResponse", response.toResponseJson());
      }
    }).execute();
  }

  /**
   * Follows the same flow as generateRenderer, but also accepts AMF output and attaches the
   * service's static ETag.
   */
  private void queryRelatedRecords(final RRequest rreq, String serviceName, final long layerId, final String jobId)
      throws IOException, ServletException {
    RUtil.logger().finest("In queryRelatedRecords");
    final MapServiceClient msclient = new MapServiceClient(serviceName);
    String layerName = (jobId == null && rreq.isFormatIn(RFormat.HTML)) ? msclient.getLayerName(layerId) : Long
        .toString(layerId);
    Breadcrumb layerBreadcrumb = (Breadcrumb) rreq.get(ClientRequestParser.LAYER_BREADCRUMB);
    layerBreadcrumb.setName(layerName);

    RView view = RView.newInstance(ClientAppUtil.clientFilePath("/mapserver/queryRelatedRecords.jsp"),
        "Query Related Records: " + layerName + " (ID: " + layerId + ")");
    OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
    cfg.supportedFormats(RFormat.HTML, RFormat.JSON, RFormat.AMF);
    cfg.paramsErrorMessage("Unable to perform query related records operation");
    cfg.executionErrorMessage("Error performing query related records operation");
    // The static ETag is computed once, before execute, and is shared by every request for the
    // service; generateRenderer sets none.
    cfg.setStaticEtagValue(msclient.getStaticServiceETag());
    (new OperationTemplate(cfg) {
      @Override
      protected AGSResponse doOperation(JSONObject params) {
        return msclient.handleRequest((jobId == null ? "" : "jobs/" + jobId + "/") + "layers/" + layerId, "queryRelatedRecords", params,
            ClientAppUtil.createAGSInput(rreq));
      }

      @Override
      protected Map<String, Object> requestAttributes(AGSResponse response) {
        return RUtil.toMap("mapServiceClient", msclient, "queryRelatedRecordsResponse", response.toResponseJson());
      }
    }).execute();
  }

  /**
   * Follows the same flow as queryRelatedRecords and adds KMZ output, for which the template names
   * the download query.kmz.
   */
  private void query(final RRequest rreq, String serviceName, final long layerId, final String jobId) throws IOException,
      ServletException {
    RUtil.logger().finest("In query");
    final MapServiceClient msclient = new MapServiceClient(serviceName);
    String layerName = (jobId == null && rreq.isFormatIn(RFormat.HTML)) ? msclient.getLayerName(layerId) : Long
        .toString(layerId);
    Breadcrumb layerBreadcrumb = (Breadcrumb) rreq.get(ClientRequestParser.LAYER_BREADCRUMB);
    layerBreadcrumb.setName(layerName);

    RView view = RView.newInstance(ClientAppUtil.clientFilePath("/mapserver/query.jsp"), "Query: " + layerName + " (ID: " + layerId
        + ")");
    OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
    cfg.supportedFormats(RFormat.HTML, RFormat.JSON, RFormat.AMF, RFormat.KMZ);
    cfg.paramsErrorMessage("Unable to perform query operation");
    cfg.executionErrorMessage("Error performing query operation");
    cfg.kmzFileName("query.kmz");
    cfg.setStaticEtagValue(msclient.getStaticServiceETag());
    (new OperationTemplate(cfg) {
      @Override
      protected AGSResponse doOperation(JSONObject params) {
        return msclient.handleRequest((jobId == null ? "" : "jobs/" + jobId + "/") + "layers/" + layerId, "query", params,
            ClientAppUtil.createAGSInput(rreq));
      }

      @Override
      protected Map<String, Object> requestAttributes(AGSResponse response) {
        return RUtil.toMap("mapServiceClient", msclient, "queryResponse", response.toResponseJson());
      }
    }).execute();
  }

  /**
   * Describes a layer inside a job. The layer name is only known after the fetch, so the initial
   * title carries just the id, and doResource fills in the name later.
   */
  private void layer(final RRequest rreq, String serviceName, final long layerId, final String jobId) throws IOException,
      ServletException {
    RUtil.logger().finest("In layer");
    final MapServiceClient client = new MapServiceClient(serviceName);
    final RView view = RView.newInstanceWithDefaultJsonUrl(ClientAppUtil.clientFilePath("/mapserver/layer.jsp"), "Layer: (ID: "
        + layerId + ")");
    StaticResourceTemplate.Config cfg = new StaticResourceTemplate.Config(rreq, view);
    cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
    (new StaticResourceTemplate(cfg) {
      @Override
      protected Map<String, Object> requestAttributes(JSONObject response) {
        return RUtil.toMap("mapServiceClient", client, "layerInfo", response);
      }

      @Override
      protected JSONObject doResource() {
        // The path always has the jobs/<jobId>/ prefix, because service sends only non-null job
        // ids to this overload.
        AGSResponse agsResponse = client.handleRequest("jobs/" + jobId + "/layers/" + layerId, "", null,
            ClientAppUtil.createAGSInput(rreq, null, false));
        // The ETag comes from this response, so it is set on cfg inside doResource instead of
        // before execute as the non-job overload does.
        cfg.etag(agsResponse.getETag());
        JSONObject response = agsResponse.toResponseJson();
        // Title and breadcrumb are only updated for HTML, the only format that shows them.
        if (rreq.isFormatIn(RFormat.HTML)) {
          // The null default keeps layerName null when the response has no "name", leaving the
          // id-only title and the existing breadcrumb name.
          String layerName = response.optString("name", null);
          if (layerName != null) {
            view.setTitle("Layer: " + layerName + " (ID: " + layerId + ")");
            Breadcrumb layerBreadcrumb = (Breadcrumb) rreq.get(ClientRequestParser.LAYER_BREADCRUMB);
            layerBreadcrumb.setName(layerName);
          }
        }
        return response;
      }
    }).execute();
  }

  /**
   * Describes a layer of the service itself. Name and ETag are both available before the fetch, so
   * title, breadcrumb and ETag are set up front.
   */
  private void layer(final RRequest rreq, String serviceName, final long layerId) throws IOException, ServletException {
    RUtil.logger().finest("In layer");
    final MapServiceClient msclient = new MapServiceClient(serviceName);
    // Unlike the operation handlers, this needs no job check, because service sends only non-job
    // requests here.
    String layerName = rreq.isFormatIn(RFormat.HTML) ? msclient.getLayerName(layerId) : Long.toString(layerId);
    Breadcrumb layerBreadcrumb = (Breadcrumb) rreq.get(ClientRequestParser.LAYER_BREADCRUMB);
    layerBreadcrumb.setName(layerName);

    RView view = RView.newInstanceWithDefaultJsonUrl(ClientAppUtil.clientFilePath("/mapserver/layer.jsp"), "Layer: " + layerName
        + " (ID: " + layerId + ")");
    StaticResourceTemplate.Config cfg = new StaticResourceTemplate.Config(rreq, view);
    cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
    cfg.etag(msclient.getServiceETag());
    (new StaticResourceTemplate(cfg) {
      @Override
      protected Map<String, Object> requestAttributes(JSONObject response) {
        return RUtil.toMap("mapServiceClient", msclient, "layerInfo", response);
      }

      @Override
      protected JSONObject doResource() {
        return msclient.getLayer(layerId);
      }
    }).execute();
  }

  /**
   * Answers returnAdvancedSymbols requests in JSON only, with no view. The config rejects an empty
   * query string and gathers parameters, and the gathered params are forwarded to the layer
   * resource.
   */
  private void advancedSymbolsLayers(final RRequest rreq, String serviceName, final long layerId) throws IOException, ServletException {
    RUtil.logger().finest("In Advanced Symbols layers");
    final MapServiceClient client = new MapServiceClient(serviceName);
    OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, null);
    cfg.supportedFormats(RFormat.JSON);
    cfg.emptyQueryStringAllowed(false);
    cfg.gatherParams(true);
    cfg.paramsErrorMessage("Unable to perform Advanced Symbols operation");
    cfg.executionErrorMessage("Error performing Advanced Symbols operation");
    (new OperationTemplate(cfg) {

      @Override
      protected AGSResponse doOperation(JSONObject params) {
        return client.handleRequest("/layers/" + layerId, "", params, ClientAppUtil.createAGSInput(rreq, null, false));
      }

      @Override
      protected Map<String, Object> requestAttributes(AGSResponse response) {
        // With a null view there is no JSP to feed, so no attributes are returned.
        return null;
      }

    }).execute();
  }

  /**
   * Answers returnUpdates requests in JSON only, with no view, and configures the template the
   * same way as advancedSymbolsLayers.
   */
  private void returnUpdates(final RRequest rreq, String serviceName, final long layerId) throws IOException, ServletException {
    RUtil.logger().finest("In Return Updates  for layers");
    final MapServiceClient client = new MapServiceClient(serviceName);
    OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, null);
    cfg.supportedFormats(RFormat.JSON);
    cfg.emptyQueryStringAllowed(false);
    cfg.gatherParams(true);
    cfg.paramsErrorMessage("Unable to perform Return Updates operation");
    cfg.executionErrorMessage("Error performing Return Updates operation");
    (new OperationTemplate(cfg) {

      @Override
      protected AGSResponse doOperation(JSONObject params) {
        if (params.has("returnUpdates", true)) {
          boolean returnUpdates = params.getBoolean("returnUpdates");
          // When returnUpdates is explicitly false, the layer is not fetched and a small reply is
          // built from the service's timeInfo instead, e.g. layer 2 gives id 2 plus the service
          // timeExtent. When the service has no timeInfo, null is passed for timeExtent.
          if (returnUpdates == false) {
            JSONObject timeInfo = client.mapServiceResource().optJSONObject("timeInfo");
            JSONObject json = new JSONObject();
            json.put("id", layerId);
            json.put("timeExtent", timeInfo != null ? timeInfo.get("timeExtent") : null);
            // toString().getBytes() encodes the JSON with the platform default charset.
            return AGSResponse.newInstance(json.toString().getBytes(), null);
          }
        }
        // A true value, or a missing returnUpdates key, falls through and forwards the gathered
        // params to the layer resource.
        return client.handleRequest("/layers/" + layerId, "", params, ClientAppUtil.createAGSInput(rreq, null, false));
      }

      @Override
      protected Map<String, Object> requestAttributes(AGSResponse response) {
        return null;
      }

    }).execute();
  }
}
