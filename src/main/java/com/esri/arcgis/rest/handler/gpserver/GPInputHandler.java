/*
 * Serves a geoprocessing job's input parameters, either one named parameter or the whole list, by
 * forwarding the request to the job's inputs resource through a GPServiceClient. service reads the
 * URL tokens, loads the task description when a task name is present and stores it on the request
 * as taskInfo, then picks gpinput or gpinputs by whether the gpInputParamName token is empty. Each
 * branch configures an OperationTemplate: its doOperation fetches the response, and its
 * requestAttributes hands the client and the parsed result to the gpinput.jsp view.
 */
package com.esri.arcgis.rest.handler.gpserver;

import com.esri.arcgis.rest.framework.RFormat;
import com.esri.arcgis.rest.framework.RHandler;
import com.esri.arcgis.rest.framework.RRequest;
import com.esri.arcgis.rest.framework.RView;
import com.esri.arcgis.rest.framework.util.RUtil;
import com.esri.arcgis.rest.handler.templates.OperationTemplate;
import com.esri.arcgis.rest.handler.util.ClientAppUtil;
import com.esri.arcgis.rest.handler.util.ClientUrlUtil;
import com.esri.arcgis.rest.server.AGSResponse;
import com.esri.arcgis.rest.server.gpserver.GPServiceClient;

import jakarta.servlet.ServletException;

import java.io.IOException;
import java.util.Map;

import org.json.JSONObject;

public class GPInputHandler implements RHandler {

    public GPInputHandler() {
    }

    @Override
    public void service(RRequest rreq) throws IOException, ServletException {
        // operations: gpinput, gpinputs
        String serviceName = rreq.getNamedToken("serviceName");
        String taskName = rreq.getNamedToken("taskName");
        String jobId = rreq.getNamedToken("jobId");
        String paramName = rreq.getNamedToken("gpInputParamName");
        // The service URL base is the absolute base URL followed by the client context path, and
        // each branch rebuilds the same string for its own client.
        String requestContextUrl = RUtil.absoluteBaseUrl(rreq) + ClientUrlUtil.baseContextUrl(rreq);
        JSONObject task = null;
        // The task lookup runs only when a taskName token is present, and a null lookup result is
        // handed to throwInvalidUrlHE before anything is stored under taskInfo.
        if (!RUtil.isEmptyString(taskName)) {
            GPServiceClient client = new GPServiceClient(serviceName, requestContextUrl);
            task = client.getTask(taskName);
            rreq.throwInvalidUrlHE(task == null);
            rreq.set("taskInfo", task);
        }
        // A non-empty parameter name selects the single-parameter branch, so token in_fc with job
        // j1 requests /jobs/j1/inputs/in_fc. An empty or absent name lists /jobs/j1/inputs
        // instead.
        if (!RUtil.isEmptyString(paramName)) {
            gpinput(rreq, serviceName, taskName, jobId, paramName, task);
        } else {
            gpinputs(rreq, serviceName, taskName, jobId, task);
        }
    }

    private void gpinput(RRequest rreq, final String serviceName, final String taskName, final String jobId,
        final String paramName, final JSONObject task) throws IOException, ServletException {
        RView view = RView.newInstanceWithDefaultJsonUrl(ClientAppUtil.clientFilePath("/gpserver/gpinput.jsp"),
                "Input Parameter: " + RUtil.encodeHtml(paramName) + " (" + RUtil.encodeHtml(taskName) + ")");
        String requestContextUrl = RUtil.absoluteBaseUrl(rreq) + ClientUrlUtil.baseContextUrl(rreq);
        final GPServiceClient client = new GPServiceClient(serviceName, requestContextUrl);
        OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
        cfg.supportedFormats(RFormat.HTML, RFormat.JSON, RFormat.KMZ, RFormat.GEOJSON);
        cfg.emptyQueryStringAllowed(true);
        // KMZ is offered only for a single parameter, so this file name has no counterpart in
        // gpinputs.
        cfg.kmzFileName("input.kmz");
        cfg.executionErrorMessage("Error getting input parameter");

        new OperationTemplate(cfg) {
            @Override
            protected AGSResponse doOperation(JSONObject params) {
                return client.handleRequest("/jobs/" + jobId + "/inputs/" + paramName, "", params, ClientAppUtil.createAGSInput(rreq));
            }

            @Override
            protected Map<String, Object> requestAttributes(AGSResponse response) {
                // The single parameter arrives as a JSON object, while gpinputs stores a JSON
                // array under the same gpInput attribute, so the shared page receives both shapes.
                return RUtil.toMap("gpServiceClient", client, "gpInput", response.toResponseJson());
            }
        }.execute();
    }

    private void gpinputs(RRequest rreq, final String serviceName, final String taskName, final String jobId,
        final JSONObject task) throws IOException, ServletException {
        RView view = RView.newInstanceWithDefaultJsonUrl(ClientAppUtil.clientFilePath("/gpserver/gpinput.jsp"), "Input Parameters:");
        String requestContextUrl = RUtil.absoluteBaseUrl(rreq) + ClientUrlUtil.baseContextUrl(rreq);
        final GPServiceClient client = new GPServiceClient(serviceName, requestContextUrl);
        OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
        cfg.supportedFormats(RFormat.HTML, RFormat.JSON, RFormat.GEOJSON);
        cfg.emptyQueryStringAllowed(true);
        cfg.executionErrorMessage("Error getting input parameters");

        new OperationTemplate(cfg) {
            @Override
            protected AGSResponse doOperation(JSONObject params) {
                return client.handleRequest("/jobs/" + jobId + "/inputs", "", params, ClientAppUtil.createAGSInput(rreq));
            }

            @Override
            protected Map<String, Object> requestAttributes(AGSResponse response) {
                return RUtil.toMap("gpServiceClient", client, "gpInput", response.toResponseJSONArray());
            }
        }.execute();
    }
}
