/*
 * Handles the status, results and cancel operations on a knowledge service job. service reads the
 * serviceName and jobId tokens, runs the owner-role check, rejects a job id that is not the letter
 * j followed by a UUID, then dispatches on the operation token. Each branch builds a
 * KnowledgeServiceClient and runs an OperationTemplate that forwards to jobs/<jobId>/<operation>.
 * For HTML requests handleResponse decodes the raw body as UTF-8 and passes it to the JSP as a
 * request attribute, while PBF responses leave it unset.
 */
package com.esri.arcgis.rest.handler.knowledgeserver;

import com.esri.arcgis.rest.framework.RFormat;
import com.esri.arcgis.rest.framework.RHandler;
import com.esri.arcgis.rest.framework.RRequest;
import com.esri.arcgis.rest.framework.RView;
import com.esri.arcgis.rest.framework.util.RUtil;
import com.esri.arcgis.rest.handler.templates.OperationTemplate;
import com.esri.arcgis.rest.handler.util.ClientAppUtil;
import com.esri.arcgis.rest.server.AGSResponse;
import com.esri.arcgis.rest.server.knowledgeserver.KnowledgeServiceClient;

import jakarta.servlet.ServletException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public class KnowledgeServerJobHandler implements RHandler {

    @Override
    public void service(RRequest rreq) throws IOException, ServletException {
        final String serviceName = rreq.getNamedToken("serviceName");
        final String jobIdToken = rreq.getNamedToken("jobId");
        // A missing jobId token becomes the empty string, which then fails validation because it
        // does not start with j.
        final String jobId = jobIdToken != null ? jobIdToken : "";

        ClientAppUtil.verifyAndAddOwnerRole(rreq);

        // Validation comes before dispatch because the id is later concatenated into the forwarded
        // jobs/ path and the view title.
        if (!isValidJobId(jobId)) {
            rreq.throwInvalidUrlHE(true);
        }

        if (rreq.isOperation("status")) {
            kgsJobStatus(rreq, serviceName, jobId);
        } else if (rreq.isOperation("results")) {
            kgsJobResults(rreq, serviceName, jobId);
        } else if (rreq.isOperation("cancel")) {
            kgsJobCancel(rreq, serviceName, jobId);
        } else {
            // Any operation other than status, results or cancel lands here.
            rreq.throwInvalidUrlHE(true);
        }
    }

    private void kgsJobStatus(RRequest rreq, String serviceName, String jobId) throws IOException, ServletException {
        RUtil.logger().finest("In kgs job status");

        // The id is HTML-encoded before it goes into the title; an empty id gives an empty title.
        final RView view = RView.newInstance(ClientAppUtil.clientFilePath("/knowledgeserver/kgsjobstatus.jsp"),
                RUtil.isEmptyString(jobId) ? "" : "Job Status: " + RUtil.encodeHtml(jobId));
        final KnowledgeServiceClient knowledgeServiceClient = new KnowledgeServiceClient(serviceName);

        final OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
        // Status is not restricted to POST, unlike cancel below.
        cfg.supportedFormats(RFormat.HTML, RFormat.PBF);
        cfg.executionErrorMessage("Error getting job status - use {job_id}/status end point");

        new OperationTemplate(cfg) {
            // Holds the decoded HTML body between handleResponse and requestAttributes; stays null
            // for PBF.
            private String htmlResponse;

            @Override
            protected AGSResponse doOperation(JSONObject params) {
                // With jobId j1b4e28ba-2fa1-416c-9a1f-0f0e7b6c9a4d the path is
                // jobs/j1b4e28ba-2fa1-416c-9a1f-0f0e7b6c9a4d/status, and the request format's name
                // is passed into the AGS input.
                return knowledgeServiceClient.handleRequest("jobs/" + jobId + "/status", "status", params,
                        ClientAppUtil.createAGSInput(rreq, rreq.getFormat().getName()));
            }

            @Override
            protected Map<String, Object> requestAttributes(AGSResponse response) {
                return RUtil.toMap("knowledgeServiceClient", knowledgeServiceClient, "jobStatus", htmlResponse);
            }

            @Override
            protected void handleResponse(AGSResponse response) throws ServletException, IOException {
                // The body is decoded before delegating, so htmlResponse is already set if
                // requestAttributes runs during super.handleResponse; other formats skip the
                // decoding.
                if (rreq.getFormat() == RFormat.HTML) {
                    this.htmlResponse = new String(response.getResponse(), StandardCharsets.UTF_8);
                }
                super.handleResponse(response);
            }
        }.execute();
    }

    /**
     * Same flow as kgsJobStatus, forwarding to jobs/<jobId>/results and exposing the body as
     * jobResults.
     */
    private void kgsJobResults(RRequest rreq, String serviceName, String jobId) throws IOException, ServletException {
        RUtil.logger().finest("In kgs job results");

        final RView view = RView.newInstance(ClientAppUtil.clientFilePath("/knowledgeserver/kgsjobresults.jsp"),
                RUtil.isEmptyString(jobId) ? "" : "Job Results: " + RUtil.encodeHtml(jobId));
        final KnowledgeServiceClient knowledgeServiceClient = new KnowledgeServiceClient(serviceName);

        final OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
        cfg.supportedFormats(RFormat.HTML, RFormat.PBF);
        cfg.executionErrorMessage("Error getting job results - use {job_id}/results end point");

        new OperationTemplate(cfg) {
            private String htmlResponse;

            @Override
            protected AGSResponse doOperation(JSONObject params) {
                return knowledgeServiceClient.handleRequest("jobs/" + jobId + "/results", "results", params,
                        ClientAppUtil.createAGSInput(rreq, rreq.getFormat().getName()));
            }

            @Override
            protected Map<String, Object> requestAttributes(AGSResponse response) {
                return RUtil.toMap("knowledgeServiceClient", knowledgeServiceClient, "jobResults", htmlResponse);
            }

            @Override
            protected void handleResponse(AGSResponse response) throws ServletException, IOException {
                if (rreq.getFormat() == RFormat.HTML) {
                    this.htmlResponse = new String(response.getResponse(), StandardCharsets.UTF_8);
                }
                super.handleResponse(response);
            }
        }.execute();
    }

    /**
     * Same flow again for cancel, except the template accepts only POST because cancelling changes
     * the job's state.
     */
    private void kgsJobCancel(RRequest rreq, String serviceName, String jobId) throws IOException, ServletException {
        RUtil.logger().finest("In kgs cancel job");

        final RView view = RView.newInstance(ClientAppUtil.clientFilePath("/knowledgeserver/kgsjobcancel.jsp"),
                RUtil.isEmptyString(jobId) ? "" : "Cancel job: " + RUtil.encodeHtml(jobId));
        final KnowledgeServiceClient knowledgeServiceClient = new KnowledgeServiceClient(serviceName);

        final OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
        cfg.supportedFormats(RFormat.HTML, RFormat.PBF);
        cfg.postOnly(true);
        cfg.executionErrorMessage("Error cancelling job - use {job_id}/cancel end point");

        new OperationTemplate(cfg) {
            private String htmlResponse;

            @Override
            protected AGSResponse doOperation(JSONObject params) {
                return knowledgeServiceClient.handleRequest("jobs/" + jobId + "/cancel", "cancel", params,
                        ClientAppUtil.createAGSInput(rreq, rreq.getFormat().getName()));
            }

            @Override
            protected Map<String, Object> requestAttributes(AGSResponse response) {
                return RUtil.toMap("knowledgeServiceClient", knowledgeServiceClient, "jobCancelResponse", htmlResponse);
            }

            @Override
            protected void handleResponse(AGSResponse response) throws ServletException, IOException {
                if (rreq.getFormat() == RFormat.HTML) {
                    this.htmlResponse = new String(response.getResponse(), StandardCharsets.UTF_8);
                }
                super.handleResponse(response);
            }
        }.execute();
    }

    /**
     * Accepts only ids shaped as j plus a UUID string: j followed by
     * 1b4e28ba-2fa1-416c-9a1f-0f0e7b6c9a4d passes, while a bare UUID, an empty string, or j
     * followed by text that UUID.fromString rejects all return false.
     */
    private boolean isValidJobId(String jobId) {
        if (jobId == null || !jobId.startsWith("j")) {
            return false;
        }
        String uuidPart = jobId.substring(1);
        try {
            // The parsed value is discarded; all that matters is whether UUID.fromString throws
            // IllegalArgumentException.
            UUID.fromString(uuidPart);
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

}
