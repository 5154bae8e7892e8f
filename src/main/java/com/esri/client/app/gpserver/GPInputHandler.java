/*
 * Serves the value of one input parameter of a geoprocessing job. service reads the service, task,
 * job and parameter names from URL tokens, rejects an unknown task and stores the task as
 * taskInfo. gpinput then runs an OperationTemplate: its doOperation asks the GP service for that
 * job input, and its requestAttributes passes the result to gpinput.jsp as gpInput.
 */
package com.esri.client.app.gpserver;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.client.AGSResponse;
import com.esri.client.app.templates.OperationTemplate;
import com.esri.client.app.util.ClientAppUtil;
import com.esri.client.app.util.ClientUrlUtil;
import com.esri.client.gpserver.GPServiceClient;
import com.esri.rf.RFormat;
import com.esri.rf.RHandler;
import com.esri.rf.RRequest;
import com.esri.rf.RView;
import com.esri.rf.util.RUtil;

import java.io.IOException;
import java.util.Map;

import javax.servlet.ServletException;

/**
 * Handles requests for gp/input parameter value of a job.
 */
public class GPInputHandler implements RHandler {

  public void service(RRequest rreq) throws IOException, ServletException {
    String serviceName = rreq.getNamedToken("serviceName");
    String taskName = rreq.getNamedToken("taskName");
    // The job id is read from the token named "jodId", so the route must define that exact name.
    String jobId = rreq.getNamedToken("jodId");
    String paramName = rreq.getNamedToken("gpInputParamName");
    
    String requestContextUrl = RUtil.absoluteBaseUrl(rreq) + ClientUrlUtil.baseContextUrl(rreq);
    JSONObject task = new GPServiceClient(serviceName, requestContextUrl).getTask(taskName);
    // An unknown task name is reported as an invalid URL before any job request is made.
    rreq.throwInvalidUrlHE(task == null);
    
    rreq.set("taskInfo", task);
    gpinput(rreq, serviceName, taskName, jobId, paramName, task);
  }

  /**
   * Serves the value of an input parameter of a job, requested from
   * tasks/&lt;taskName&gt;/jobs/&lt;jobId&gt;/inputs/&lt;paramName&gt; on the service.
   */
  private void gpinput(final RRequest rreq, final String serviceName, final String taskName, final String jobId, final String paramName,
      JSONObject task)
      throws IOException, ServletException {
    RUtil.logger().finest("In gpinput");
    RView view = RView.newInstanceWithDefaultJsonUrl(ClientAppUtil.clientFilePath("/gpserver/gpinput.jsp"),
        "Input Parameter: " + paramName + " (" + taskName + ")");
    // The context URL is rebuilt from the request here; it is the same one used for the task
    // lookup in service.
    String requestContextUrl = RUtil.absoluteBaseUrl(rreq) + ClientUrlUtil.baseContextUrl(rreq);
    final GPServiceClient client = new GPServiceClient(serviceName, requestContextUrl);
    
    OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
    cfg.supportedFormats(RFormat.HTML, RFormat.JSON, RFormat.KMZ);
    cfg.emptyQueryStringAllowed(true);
    // KMZ output is offered as a download named input.kmz.
    cfg.kmzFileName("input.kmz");
    cfg.executionErrorMessage("Error getting input parameter");
    
    new OperationTemplate(cfg) {
      
      protected AGSResponse doOperation(JSONObject params) {
        // For example, task "Buffer", job "j1" and parameter "dist" give
        // "tasks/Buffer/jobs/j1/inputs/dist", with an empty operation name.
        return client.handleRequest("tasks/" + taskName + "/jobs/" + jobId + "/inputs/" + paramName, "", 
            params, ClientAppUtil.createAGSInput(rreq));
      }
      
      protected Map<String, Object> requestAttributes(AGSResponse response) {
        // The client is exposed next to the input JSON so the page has access to the same GP
        // service.
        return RUtil.toMap("gpServiceClient", client, "gpInput", response.toResponseJson());
      }
      
    }.execute();
  }

}
