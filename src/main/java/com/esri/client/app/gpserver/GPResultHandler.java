/*
 * Serves the value of one result parameter of a geoprocessing job, or hands the request to a map
 * service export when the result is a layer. service resolves and stores the task, then gpresult
 * decides which path to take. The export path needs a resultMapServerName on the service, a
 * returnType other than "data", and a matching output parameter of feature or raster layer type;
 * in that case gpresult sets gp attributes, rewrites the request's tokens and calls
 * MapServerHandler. Otherwise an OperationTemplate fetches the result JSON from the GP service for
 * gpresult.jsp.
 */
package com.esri.client.app.gpserver;

import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.client.AGSResponse;
import com.esri.client.app.mapserver.MapServerHandler;
import com.esri.client.app.templates.OperationTemplate;
import com.esri.client.app.util.ClientAppUtil;
import com.esri.client.app.util.ClientUrlUtil;
import com.esri.client.gpserver.GPServiceClient;
import com.esri.client.mapserver.MapServiceClient;
import com.esri.client.util.ClientUtil;
import com.esri.rf.RFormat;
import com.esri.rf.RHandler;
import com.esri.rf.RRequest;
import com.esri.rf.RView;
import com.esri.rf.util.RUtil;

import java.io.IOException;
import java.util.Map;

import javax.servlet.ServletException;

/**
 * Handles requests for gp/result parameter value of a job.
 */
public class GPResultHandler implements RHandler {

  public void service(RRequest rreq) throws IOException, ServletException {
    String serviceName = rreq.getNamedToken("serviceName");
    String taskName = rreq.getNamedToken("taskName");
    String jobId = rreq.getNamedToken("jodId");
    String requestContextUrl = RUtil.absoluteBaseUrl(rreq) + ClientUrlUtil.baseContextUrl(rreq);
    
    String paramName = rreq.getNamedToken("gpResultParamName");
    JSONObject task = new GPServiceClient(serviceName, requestContextUrl).getTask(taskName);
    rreq.throwInvalidUrlHE(task == null);
   
    rreq.set("taskInfo", task);
    gpresult(rreq, serviceName, taskName, jobId, paramName, task);
  }

  /**
   * Implements GET resource of job result.
   * When the service has a result map service and the output parameter is a
   * feature or raster layer, the request is passed on to the map service export.
   */
  private void gpresult(RRequest rreq, final String serviceName, final String taskName, final String jobId, 
      final String paramName, JSONObject task)
      throws IOException, ServletException {
    RUtil.logger().finest("In gpresult");
    RView view = RView.newInstanceWithDefaultJsonUrl(ClientAppUtil.clientFilePath("/gpserver/gpresult.jsp"), 
        "Result Parameter: " + paramName + " (" + taskName + ")");
    
    String requestContextUrl = RUtil.absoluteBaseUrl(rreq) + ClientUrlUtil.baseContextUrl(rreq);
    final GPServiceClient client = new GPServiceClient(serviceName, requestContextUrl);
    JSONObject serviceInfo = client.gpServiceResource();
    // A missing resultMapServerName yields null, which keeps the request on the plain result path.
    String resultMapServerName = serviceInfo.optString("resultMapServerName", null);

    String returnType = rreq.param("returnType");
    
    // If a result map service does not exist, or if return type is data then let regular gpResult page be rendered
    if (!RUtil.isEmptyString(resultMapServerName) && !"data".equalsIgnoreCase(returnType)) {
      // else if the output parameter is a feature or raster layer then dispatch to the result map service
      JSONArray taskParams = task.optJSONArray("parameters");
      for (int i = 0; i < taskParams.length(); i++) {
        JSONObject taskParam = taskParams.getJSONObject(i);
        // A task parameter matches when its name matches paramName ignoring case and its direction
        // is output; the name is used as a regular expression, so e.g. "Output" matches "output".
        if (paramName.matches("(?i)" + taskParam.optString("name"))
            && "esriGPParameterDirectionOutput".matches("(?i)" + taskParam.optString("direction"))) {
          String dataType = taskParam.optString("dataType", "");    
          // gpParamName and gpDataType are set for each matching output parameter, even when its
          // type then leads to the plain result page.
          rreq.set("gpParamName", paramName);
          rreq.set("gpDataType", dataType);
          String displayName = taskParam.optString("displayName", "");
          // Only GPFeatureRecordSetLayer and GPRasterDataLayer, in any letter case, go to the map
          // service; other types leave the loop running and end at the OperationTemplate below.
          if (dataType.matches("(?i)(GPFeatureRecordSetLayer|GPRasterDataLayer)")) {
            MapServiceClient msclient = new MapServiceClient(serviceName);
            // The map service client is built from the GP service name and asked for "jobs/" plus
            // the job id, e.g. "jobs/j1", with an empty JSON parameter object.
            AGSResponse jobResponse = msclient.handleRequest("jobs/" + jobId, "", new JSONObject(), 
                ClientAppUtil.createAGSInput(rreq, null, false));
            JSONObject job = jobResponse == null ? null : jobResponse.toResponseJson();
            if (job != null) {
              JSONArray layers = job.optJSONArray("layers");
              if (!ClientUtil.isEmptyJSONArray(layers)){
                for (int j = 0; j < layers.length(); j++) {
                  JSONObject layer = layers.getJSONObject(j);
                  // The result layer is the first one whose name equals the parameter's
                  // displayName, ignoring case, and its id becomes gpResultLayerId. If none
                  // matches or the job lists no layers, the attribute stays unset, but the
                  // dispatch still happens.
                  if (displayName.equalsIgnoreCase(layer.optString("name"))) {
                    rreq.set("gpResultLayerId", layer.optLong("id"));
                    break;
                  }
                }                  
              }
            }
            // serviceType is set to MapServer and the operation to export before
            // MapServerHandler.service reads the request; returning afterwards skips the template
            // below.
            rreq.setNamedToken("serviceType", "MapServer");
            rreq.setNamedToken(RRequest.OPERATION_TOKEN, "export");
            MapServerHandler msHandler = new MapServerHandler();
            msHandler.service(rreq);
            return;
          }
        }
      }
    }
    
    OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
    // Besides HTML and JSON, results can be returned as AMF or as a KMZ download named result.kmz.
    cfg.supportedFormats(RFormat.HTML, RFormat.JSON, RFormat.KMZ, RFormat.AMF);
    cfg.emptyQueryStringAllowed(true);
    cfg.kmzFileName("result.kmz");   
    cfg.executionErrorMessage("Error getting result parameter");
    
    new OperationTemplate(cfg) {
      
      protected AGSResponse doOperation(JSONObject params) {
        // For example, task "Buffer", job "j1" and parameter "out" give
        // "tasks/Buffer/jobs/j1/results/out".
        return client.handleRequest("tasks/" + taskName + "/jobs/" + jobId + "/results/" + paramName, "", 
            params, ClientAppUtil.createAGSInput(rreq));
      }
      
      protected Map<String, Object> requestAttributes(AGSResponse response) {
        return RUtil.toMap("gpServiceClient", client, "gpResult", response.toResponseJson());
      }
      
    }.execute();
  }

}
