/*
 * Serves a geoprocessing job resource and its cancel operation. service resolves the task, rejects
 * an unknown one as an invalid URL and stores the service and task JSON as serviceInfo and
 * taskInfo. It then runs cancel when the request's operation is "cancel" and gpjob otherwise. Both
 * run an OperationTemplate against the job's path on the GP service; they differ in operation
 * name, formats, JSP and the attribute that carries the response.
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
 * Handles requests for gp/jobs operations.
 */
public class GPJobHandler implements RHandler {

  public void service(RRequest rreq) throws IOException, ServletException {
    String serviceName = rreq.getNamedToken("serviceName");
    String taskName = rreq.getNamedToken("taskName");
    // The job id token is named "jodId", the same name the other GP handlers read.
    String jobId = rreq.getNamedToken("jodId");
    
    String requestContextUrl = RUtil.absoluteBaseUrl(rreq) + ClientUrlUtil.baseContextUrl(rreq);
    GPServiceClient client = new GPServiceClient(serviceName, requestContextUrl);
    JSONObject task = client.getTask(taskName);
    rreq.throwInvalidUrlHE(task == null);
    
    // These attributes are set before the branch is chosen, so they are present for both gpjob and
    // cancel.
    rreq.set("serviceInfo", client.gpServiceResource());
    rreq.set("taskInfo", task);
    
    if (rreq.isOperation("cancel")) {
      cancel(rreq, serviceName, taskName, jobId, task);
      // Returning here keeps a cancel request from also fetching the job resource.
      return;
    }
    
    gpjob(rreq, serviceName, taskName, jobId, task);
  }

  /**
   * Implements GET resource of job.
   */
  private void gpjob(final RRequest rreq, final String serviceName, final String taskName, final String jobId, JSONObject task)
      throws IOException, ServletException {
    RUtil.logger().finest("In gpjob");
    RView view = RView.newInstanceWithDefaultJsonUrl(ClientAppUtil.clientFilePath("/gpserver/gpjob.jsp"), 
        "Job Details: " + jobId + " (" + taskName + ")");
    String requestContextUrl = RUtil.absoluteBaseUrl(rreq) + ClientUrlUtil.baseContextUrl(rreq);
    final GPServiceClient client = new GPServiceClient(serviceName, requestContextUrl);
    
    OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
    // Job details can be fetched as HTML, JSON or KMZ; the KMZ download is named job.kmz.
    cfg.supportedFormats(RFormat.HTML, RFormat.JSON, RFormat.KMZ);
    cfg.emptyQueryStringAllowed(true);
    cfg.kmzFileName("job.kmz");    
    cfg.executionErrorMessage("Error getting job resource");
    
    new OperationTemplate(cfg) {
      
      protected AGSResponse doOperation(JSONObject params) {
        // For example, task "Buffer" and job "j1" give "tasks/Buffer/jobs/j1" with an empty
        // operation, which requests the job resource itself.
        return client.handleRequest("tasks/" + taskName + "/jobs/" + jobId, "",
            params, ClientAppUtil.createAGSInput(rreq));
      }
      
      protected Map<String, Object> requestAttributes(AGSResponse response) {
        return RUtil.toMap("gpServiceClient", client, "jobInfo", response.toResponseJson());
      }
      
    }.execute();
  }

  /**
   * Implements cancel operation given the job Id.
   */
  private void cancel(final RRequest rreq, final String serviceName, final String taskName, final String jobId, JSONObject task)
      throws IOException, ServletException {
    RUtil.logger().finest("In gpjob cancel");
    RView view = RView.newInstanceWithDefaultJsonUrl(ClientAppUtil.clientFilePath("/gpserver/gpjobcancel.jsp"), 
        "Job Details: " + jobId + " (" + taskName + ")");
    String requestContextUrl = RUtil.absoluteBaseUrl(rreq) + ClientUrlUtil.baseContextUrl(rreq);
    final GPServiceClient client = new GPServiceClient(serviceName, requestContextUrl);
    
    OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
    // Cancel offers only HTML and JSON, so no KMZ file name is set.
    cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
    cfg.emptyQueryStringAllowed(true);
    cfg.executionErrorMessage("Error canceling job");
    
    new OperationTemplate(cfg) {
      
      protected AGSResponse doOperation(JSONObject params) {
        // This is the same job path as in gpjob, but with "cancel" as the operation name.
        return client.handleRequest("tasks/" + taskName + "/jobs/" + jobId, "cancel", 
            params, ClientAppUtil.createAGSInput(rreq));
      }
      
      protected Map<String, Object> requestAttributes(AGSResponse response) {
        // Only the cancel response is exposed, as jobCancelResponse; unlike gpjob, no client is
        // passed to the view.
        return RUtil.toMap("jobCancelResponse", response.toResponseJson());
      }
      
    }.execute();
  }

}
