/*
 * Runs feature service applyEdits calls in the background and reports their progress through a
 * shared AsyncJobsManager. handleAsyncApplyEdits creates a job, marks it executing, replies at
 * once with a status URL containing the id with the sf_ prefix, and starts a thread running
 * asyncApplyEdits. That thread calls the feature service, then records a result URL, messages and
 * a final COMPLETED or FAILED status on the job. getJobStatus later strips the prefix from the id
 * in the status URL and turns the recorded state into a JSON reply.
 */
package com.esri.arcgis.rest.handler.featureserver;

import com.esri.arcgis.discovery.admin.system.AsyncJobStatus;
import com.esri.arcgis.discovery.admin.system.AsyncJobsManager;
import com.esri.arcgis.rest.framework.RRequest;
import com.esri.arcgis.rest.framework.util.RUtil;
import com.esri.arcgis.rest.handler.util.ClientUrlUtil;
import com.esri.arcgis.rest.server.AGSResponse;
import com.esri.arcgis.rest.server.ags.AGSInput;
import com.esri.arcgis.rest.server.featureserver.FeatureServiceClient;

import java.util.logging.Level;

import org.json.JSONObject;

public class FeatureAsyncJobManager {

    /**
     * Marks job ids handed to clients; getJobStatus rejects ids without it, and it is stripped
     * before any lookup in the job manager.
     */
    public static final String ASYNCJOB_PREFIX = "sf_";
    /**
     * One static manager shared by the request threads and every background applyEdits thread.
     */
    static AsyncJobsManager async = new AsyncJobsManager();

    public static AGSResponse handleAsyncApplyEdits(final RRequest rreq, final FeatureServiceClient fsclient,
            final String resourceName, final String operationName, final JSONObject params, final AGSInput input) {

        AGSResponse response = null;
        final JSONObject jobResponse = new JSONObject();
        try {
            // The job is marked executing before the thread starts, so a status poll made right
            // after this reply already sees InProgress.
            String jobId = async.createJob(); // server admin jobId generated
            // set job status to executing in server admin
            async.updateJobStatus(jobId, AsyncJobStatus.EXECUTING);

            String statusUrl;
            statusUrl = RUtil.absoluteBaseUrl(rreq) + ClientUrlUtil.service(rreq) + "/jobs/" + ASYNCJOB_PREFIX + jobId
                    + "/status";
            jobResponse.put("statusUrl", statusUrl);
            response = AGSResponse.newInstance(jobResponse.toString().getBytes(), null);

            // start a new thread that records results to job status.
            Thread asyncTd = new Thread(
                    () -> asyncApplyEdits(fsclient, resourceName, operationName, params, input, jobId));

            // The request returns without waiting for this thread; the caller sees only the status
            // URL.
            asyncTd.start();

        } catch (Exception e) {
            // On failure the reply carries the exception message, plus the status URL if it was
            // built before the failure.
            jobResponse.put("message", e.getMessage());
            RUtil.logger().log(Level.WARNING, "Exception when creating async ApplyEdits", e);
            response = AGSResponse.newInstance(jobResponse.toString().getBytes(), null);
        }
        return response;
    }

    // keep recording the result from feature server
    public static void asyncApplyEdits(final FeatureServiceClient fsclient, final String resourceName,
            final String operationName, final JSONObject params, final AGSInput agsInput, String jobId) {

        String asyncJobId = null;
        try {
            // The job id travels to the feature service inside the caller's params object.
            params.put("jobId", jobId);
            AGSResponse agsResponse = fsclient.handleRequest(resourceName, "applyEdits", params, agsInput);
            // replace removes every occurrence of sf_, e.g. "sf_42" becomes "42", so the id
            // matches the key the job manager uses.
            asyncJobId = jobId.replace(ASYNCJOB_PREFIX, ""); // result object got sf_ prefix; need to pre-trim here first.
            if (agsResponse == null) {
                async.updateJobStatus(asyncJobId, AsyncJobStatus.FAILED);
                async.addJobMessage(asyncJobId, "Invalid jobId generated for async jobs");
                return;
            }
            JSONObject response = agsResponse.toResponseJson();
            if (response == null) {
                async.updateJobStatus(asyncJobId, AsyncJobStatus.FAILED);
                async.addJobMessage(asyncJobId, "No response from server");
                return;
            }

            String jobStatus = response.optString("status");
            // An empty status is not returned early; it matches neither Completed nor Failed and
            // reaches the final branch, which records the whole response as a message.
            if (RUtil.isEmptyString(jobStatus)) {
                async.updateJobStatus(asyncJobId, AsyncJobStatus.FAILED);
                async.addJobMessage(asyncJobId, "No status from server");
            }

            // Status names are compared ignoring case, so "completed" and "COMPLETED" are treated
            // alike.
            if (jobStatus.equalsIgnoreCase("Completed")) {
                String resultUrl = response.optString("resultUrl");
                if (RUtil.isEmptyString(resultUrl)) {
                    async.addJobMessage(asyncJobId, "Missing result Url from server");
                    async.updateJobStatus(asyncJobId, AsyncJobStatus.FAILED);
                } else {
                    async.setJobResult(asyncJobId, resultUrl);
                    async.updateJobStatus(asyncJobId, AsyncJobStatus.COMPLETED);
                }
            } else if (jobStatus.equalsIgnoreCase("Failed")) {
                String resultUrl = response.optString("resultUrl");
                if (RUtil.isEmptyString(resultUrl)) {
                    async.addJobMessage(asyncJobId, "Missing result Url from server");
                } else {
                    async.setJobResult(asyncJobId, resultUrl);
                }
                async.updateJobStatus(asyncJobId, AsyncJobStatus.FAILED);
            } else {
                async.addJobMessage(asyncJobId, response.toString());
                async.updateJobStatus(asyncJobId, AsyncJobStatus.FAILED);
            }
        } catch (Exception e) {
            // Exceptions are logged and the job is marked FAILED.
            RUtil.logger().log(Level.WARNING, "Exception when handling async ApplyEdits", e);
            // The prefix is stripped here too, because asyncJobId may still be null if the
            // exception came before it was set.
            async.updateJobStatus(jobId.replace(ASYNCJOB_PREFIX, ""), AsyncJobStatus.FAILED);
        }
    }

    /**
     * Builds the status reply for a prefixed job id; an id without sf_ gets only an "Invalid
     * jobId" message.
     */
    public static AGSResponse getJobStatus(String jobId) {
        JSONObject jobResponse = new JSONObject();
        if (RUtil.isEmptyString(jobId) || !jobId.contains(ASYNCJOB_PREFIX)) {
            jobResponse.put("message", "Invalid jobId");
            return AGSResponse.newInstance(jobResponse.toString().getBytes(), null);
        }
        String asyncJobId = jobId.replace(ASYNCJOB_PREFIX, "");

        AsyncJobStatus jobStatus = null;
        try {
            jobStatus = async.getJobStatus(asyncJobId);

            // COMPLETED gives status and resultUrl; FAILED gives resultUrl when present, otherwise
            // the first recorded message; EXECUTING is reported as "InProgress"; any other or null
            // status leaves the reply as {}.
            if (jobStatus == AsyncJobStatus.COMPLETED) {
                jobResponse.put("status", jobStatus.name());
                String jobResult = (String) async.getJobResult(asyncJobId);
                jobResponse.put("resultUrl", jobResult);
            } else if (jobStatus == AsyncJobStatus.FAILED) {
                jobResponse.put("status", jobStatus.name());
                String jobResult = (String) async.getJobResult(asyncJobId);
                if (!RUtil.isEmptyString(jobResult)) {
                    jobResponse.put("resultUrl", jobResult);
                } else {
                    String[] jobMessages = async.getJobMessages(asyncJobId);
                    if (jobMessages != null && jobMessages.length >= 1) {
                        jobResponse.put("message", jobMessages[0]);
                    }
                }
            } else if (jobStatus == AsyncJobStatus.EXECUTING) {
                jobResponse.put("status", "InProgress");
            }
        } catch (Exception e) {
            // Lookup errors are reported in the reply body rather than thrown.
            jobResponse.put("message", "Exception in getting job status " + e.getMessage());
            RUtil.logger().log(Level.WARNING, "Exception in getting job status for async ApplyEdits", e);
        }

        return AGSResponse.newInstance(jobResponse.toString().getBytes(), null);
    }


}
