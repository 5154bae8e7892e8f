/*
 * Serves a geoprocessing job's status resource and its cancel operation by forwarding to the job
 * resource through a GPServiceClient. service stores the service description under serviceInfo for
 * every request and stores the task as taskInfo when a task name is present. It then sends the
 * cancel operation to cancel and every other operation to gpjob. Each branch builds an
 * OperationTemplate whose doOperation calls the job URL and whose requestAttributes expose the
 * response to its JSP view.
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

public class GPJobHandler implements RHandler {

    public GPJobHandler() {
    }

    @Override
    public void service(RRequest rreq) throws IOException, ServletException {
        // operations: gpjob, cancel
        String serviceName = rreq.getNamedToken("serviceName");
        String taskName = rreq.getNamedToken("taskName");
        String jobId = rreq.getNamedToken("jobId");
        String requestContextUrl = RUtil.absoluteBaseUrl(rreq) + ClientUrlUtil.baseContextUrl(rreq);
        GPServiceClient client = new GPServiceClient(serviceName, requestContextUrl);
        // The service description is fetched before the branch, so both the job page and the
        // cancel page can read it.
        rreq.set("serviceInfo",client.gpServiceResource());
        JSONObject task = null;
        if (!RUtil.isEmptyString(taskName)) {
            task = client.getTask(taskName);
            // An unknown task name is handed to throwInvalidUrlHE before taskInfo is stored. With
            // no taskName token the task stays null.
            rreq.throwInvalidUrlHE(task == null);
            rreq.set("taskInfo", task);
        }
        // The return keeps a cancel request from also running gpjob.
        if (rreq.isOperation("cancel")) {
            cancel(rreq, serviceName, taskName, jobId, task);
            return;
        }
        gpjob(rreq, serviceName, taskName, jobId, task);
    }

    private void gpjob(RRequest rreq, final String serviceName, final String taskName, final String jobId,
        final JSONObject task) throws IOException, ServletException {
        // Both tokens are HTML-encoded because they come from the URL and are placed in the page
        // title.
        RView view = RView.newInstanceWithDefaultJsonUrl(ClientAppUtil.clientFilePath("/gpserver/gpjob.jsp"),
                "Job Details: " + RUtil.encodeHtml(jobId) + " (" + RUtil.encodeHtml(taskName) + ")");
        String requestContextUrl = RUtil.absoluteBaseUrl(rreq) + ClientUrlUtil.baseContextUrl(rreq);
        final GPServiceClient client = new GPServiceClient(serviceName, requestContextUrl);
        OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
        cfg.supportedFormats(RFormat.HTML, RFormat.JSON, RFormat.KMZ, RFormat.GEOJSON);
        cfg.emptyQueryStringAllowed(true);
        cfg.kmzFileName("job.kmz");
        cfg.executionErrorMessage("Error getting job resource");

        new OperationTemplate(cfg) {
            @Override
            protected AGSResponse doOperation(JSONObject params) {
                // An empty operation name reads the job itself, so job j1 becomes /jobs/j1. cancel
                // uses the same path with the operation cancel.
                return client.handleRequest("/jobs/" + jobId, "", params, ClientAppUtil.createAGSInput(rreq));
            }

            @Override
            protected Map<String, Object> requestAttributes(AGSResponse response) {
                return RUtil.toMap("gpServiceClient", client, "jobInfo", response.toResponseJson());
            }
        }.execute();
    }

    private void cancel(RRequest rreq, final String serviceName, final String taskName, final String jobId,
        final JSONObject task) throws IOException, ServletException {
        RView view = RView.newInstanceWithDefaultJsonUrl(ClientAppUtil.clientFilePath("/gpserver/gpjobcancel.jsp"),
                "Job Details: " + RUtil.encodeHtml(jobId) + " (" + RUtil.encodeHtml(taskName) + ")");
        String requestContextUrl = RUtil.absoluteBaseUrl(rreq) + ClientUrlUtil.baseContextUrl(rreq);
        final GPServiceClient client = new GPServiceClient(serviceName, requestContextUrl);
        OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
        // Cancel offers only HTML and JSON, so no KMZ file name is configured, unlike gpjob's
        // job.kmz.
        cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
        cfg.emptyQueryStringAllowed(true);
        cfg.executionErrorMessage("Error canceling job");

        new OperationTemplate(cfg) {
            @Override
            protected AGSResponse doOperation(JSONObject params) {
                return client.handleRequest("/jobs/" + jobId, "cancel", params, ClientAppUtil.createAGSInput(rreq));
            }

            @Override
            protected Map<String, Object> requestAttributes(AGSResponse response) {
                // Unlike gpjob, the cancel page gets no client. Only the response JSON is stored,
                // under jobCancelResponse.
                return RUtil.toMap("jobCancelResponse", response.toResponseJson());
            }
        }.execute();
    }
}
