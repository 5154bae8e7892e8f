/*
 * Serves a geoprocessing job's results, either one named output parameter or the full list.
 * service loads the task into taskInfo when one is named, then chooses gpresult or gpresults by
 * whether the gpResultParamName token is empty. gpresult has an extra route: when the service has
 * a result map service and returnType is not data, a layer-type output is handed to
 * MapServerHandler as an export. Otherwise both branches fetch from the job's results resource
 * through an OperationTemplate and expose the result to gpresult.jsp.
 */
package com.esri.arcgis.rest.handler.gpserver;

import com.esri.arcgis.rest.framework.RFormat;
import com.esri.arcgis.rest.framework.RHandler;
import com.esri.arcgis.rest.framework.RRequest;
import com.esri.arcgis.rest.framework.RView;
import com.esri.arcgis.rest.framework.util.RUtil;
import com.esri.arcgis.rest.handler.mapserver.MapServerHandler;
import com.esri.arcgis.rest.handler.templates.OperationTemplate;
import com.esri.arcgis.rest.handler.util.ClientAppUtil;
import com.esri.arcgis.rest.handler.util.ClientUrlUtil;
import com.esri.arcgis.rest.server.AGSResponse;
import com.esri.arcgis.rest.server.gpserver.GPServiceClient;
import com.esri.arcgis.rest.server.mapserver.MapServiceClient;
import com.esri.arcgis.rest.server.util.ClientUtil;

import jakarta.servlet.ServletException;

import java.io.IOException;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class GPResultHandler implements RHandler {

    public GPResultHandler() {
    }

    @Override
    public void service(RRequest rreq) throws IOException, ServletException {
        // operations: gpresult, gpresults
        String serviceName = rreq.getNamedToken("serviceName");
        String taskName = rreq.getNamedToken("taskName");
        String jobId = rreq.getNamedToken("jobId");
        String requestContextUrl = RUtil.absoluteBaseUrl(rreq) + ClientUrlUtil.baseContextUrl(rreq);
        String paramName = rreq.getNamedToken("gpResultParamName");
        JSONObject task = null;
        if (!RUtil.isEmptyString(taskName)) {
            GPServiceClient client = new GPServiceClient(serviceName, requestContextUrl);
            task = client.getTask(taskName);
            rreq.throwInvalidUrlHE(task == null);
            rreq.set("taskInfo", task);
        }
        if (!RUtil.isEmptyString(paramName)) {
            gpresult(rreq, serviceName, taskName, jobId, paramName, task);
        } else {
            gpresults(rreq, serviceName, taskName, jobId, task);
        }
    }

    private void gpresult(RRequest rreq, final String serviceName, final String taskName, final String jobId,
        final String paramName, final JSONObject task) throws IOException, ServletException {
        RView view = RView.newInstanceWithDefaultJsonUrl(ClientAppUtil.clientFilePath("/gpserver/gpresult.jsp"),
                "Result Parameter: " + RUtil.encodeHtml(paramName) + " (" + RUtil.encodeHtml(taskName) + ")");
        String requestContextUrl = RUtil.absoluteBaseUrl(rreq) + ClientUrlUtil.baseContextUrl(rreq);
        final GPServiceClient client = new GPServiceClient(serviceName, requestContextUrl);
        JSONObject serviceInfo = client.gpServiceResource();
        // A missing resultMapServerName yields null, which the emptiness check below treats as no
        // result map service.
        String resultMapServerName = serviceInfo.optString("resultMapServerName", null);
        String returnType = rreq.param("returnType");
        // layer-type output results are rendered through the result map service unless raw data is requested
        if (!RUtil.isEmptyString(resultMapServerName) && !"data".equalsIgnoreCase(returnType)) {
            // Each task parameter is compared with the requested name. The first matching output
            // parameter of a layer type ends the method in the map-export branch.
            JSONArray taskParams = task.optJSONArray("parameters");
            for (int i = 0; i < taskParams.length(); i++) {
                JSONObject taskParam = taskParams.getJSONObject(i);
                // The task parameter name is used as a case-insensitive regular expression that
                // must match the whole requested name, so Output_Features matches output_features.
                // A missing name becomes an empty pattern, and no non-empty paramName matches it.
                if (paramName.matches("(?i)" + taskParam.optString("name"))) {
                    // Direction is matched the same way: only esriGPParameterDirectionOutput in
                    // any case passes, and a missing direction gives an empty pattern that fails.
                    if ("esriGPParameterDirectionOutput".matches("(?i)" + taskParam.optString("direction"))) {
                        String dataType = taskParam.optString("dataType", "");
                        // These attributes are set for any matching output parameter, even when
                        // its data type is not a layer and the method falls through to the plain
                        // result fetch below.
                        rreq.set("gpParamName", paramName);
                        rreq.set("gpDataType", dataType);
                        String displayName = taskParam.optString("displayName", "");
                        // Only feature record set layers and raster data layers are drawn through
                        // the map service.
                        if (dataType.matches("(?i)(GPFeatureRecordSetLayer|GPRasterDataLayer)")) {
                            MapServiceClient msclient = new MapServiceClient(serviceName);
                            // The job is read from the map service of the same service name to get
                            // its layer list.
                            AGSResponse jobResponse = msclient.handleRequest("jobs/" + jobId, "", new JSONObject(), ClientAppUtil.createAGSInput(rreq, null, false));
                            JSONObject job = jobResponse == null ? null : jobResponse.toResponseJson();
                            if (job != null) {
                                JSONArray layers = job.optJSONArray("layers");
                                if (!ClientUtil.isEmptyJSONArray(layers)) {
                                    for (int j = 0; j < layers.length(); j++) {
                                        JSONObject layer = layers.getJSONObject(j);
                                        // The layer is found by display name, ignoring case. For
                                        // example, displayName Output Features with layers
                                        // [{id:3,name:output features}] sets gpResultLayerId to 3.
                                        // With no match no id is set, and the export still runs.
                                        if (displayName.equalsIgnoreCase(layer.optString("name"))) {
                                            rreq.set("gpResultLayerId", layer.optLong("id"));
                                            break;
                                        }
                                    }
                                }
                            }
                            // Rewriting the service type and operation tokens makes
                            // MapServerHandler treat this same request as a map export. The return
                            // keeps the data branch from also writing a response.
                            rreq.setNamedToken("serviceType", "MapServer");
                            rreq.setNamedToken(RRequest.OPERATION_TOKEN, "export");
                            MapServerHandler msHandler = new MapServerHandler();
                            msHandler.service(rreq);
                            return;
                        }
                    }
                }
            }
        }
        OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
        // PBF and KMZ are offered only for a single result; gpresults omits both.
        cfg.supportedFormats(RFormat.HTML, RFormat.JSON, RFormat.KMZ, RFormat.GEOJSON, RFormat.PBF);
        cfg.emptyQueryStringAllowed(true);
        cfg.kmzFileName("result.kmz");
        cfg.executionErrorMessage("Error getting result parameter");

        new OperationTemplate(cfg) {
            @Override
            protected AGSResponse doOperation(JSONObject params) {
                // For example, job j1 and parameter out_fc request /jobs/j1/results/out_fc.
                return client.handleRequest("/jobs/" + jobId + "/results/" + paramName, "", params, ClientAppUtil.createAGSInput(rreq));
            }

            @Override
            protected Map<String, Object> requestAttributes(AGSResponse response) {
                return RUtil.toMap("gpServiceClient", client, "gpResult", response.toResponseJson());
            }
        }.execute();
    }

    private void gpresults(RRequest rreq, final String serviceName, final String taskName, final String jobId,
        final JSONObject task) throws IOException, ServletException {
        RView view = RView.newInstanceWithDefaultJsonUrl(ClientAppUtil.clientFilePath("/gpserver/gpresult.jsp"), "Result Parameters:");
        String requestContextUrl = RUtil.absoluteBaseUrl(rreq) + ClientUrlUtil.baseContextUrl(rreq);
        final GPServiceClient client = new GPServiceClient(serviceName, requestContextUrl);
        OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
        cfg.supportedFormats(RFormat.HTML, RFormat.JSON, RFormat.GEOJSON);
        cfg.emptyQueryStringAllowed(true);
        cfg.executionErrorMessage("Error getting result parameters");

        new OperationTemplate(cfg) {
            @Override
            protected AGSResponse doOperation(JSONObject params) {
                return client.handleRequest("/jobs/" + jobId + "/results", "", params, ClientAppUtil.createAGSInput(rreq));
            }

            @Override
            protected Map<String, Object> requestAttributes(AGSResponse response) {
                // The list arrives as a JSON array under the same gpResult attribute that gpresult
                // fills with an object.
                return RUtil.toMap("gpServiceClient", client, "gpResult", response.toResponseJSONArray());
            }
        }.execute();
    }
}
