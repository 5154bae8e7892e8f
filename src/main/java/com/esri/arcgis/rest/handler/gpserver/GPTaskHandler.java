/*
 * Serves one geoprocessing task of a named service and dispatches by operation: execute,
 * submitJob, metadata, validate, or the task's own resource page by default. service reads the
 * serviceName and taskName tokens, looks the task up through a GPServiceClient, and stores its
 * JSON as "taskInfo" before dispatching. execute and submitJob use that task's parameter list to
 * trim string inputs. The operation helpers subclass OperationTemplate and forward parameters to
 * their own client. The metadata path fetches XML and runs it through the shared static
 * MetadataTransformer.
 */
package com.esri.arcgis.rest.handler.gpserver;

import com.esri.arcgis.discovery.admin.security.AuthenticationMode;
import com.esri.arcgis.discovery.admin.security.SecurityFactory;
import com.esri.arcgis.rest.framework.HttpException;
import com.esri.arcgis.rest.framework.RFormat;
import com.esri.arcgis.rest.framework.RHandler;
import com.esri.arcgis.rest.framework.RRequest;
import com.esri.arcgis.rest.framework.RView;
import com.esri.arcgis.rest.framework.util.RUtil;
import com.esri.arcgis.rest.handler.metadata.MetadataTransformer;
import com.esri.arcgis.rest.handler.metadata.MetadataTransformerConfig;
import com.esri.arcgis.rest.handler.templates.OperationTemplate;
import com.esri.arcgis.rest.handler.templates.StaticResourceTemplate;
import com.esri.arcgis.rest.handler.util.ClientAppUtil;
import com.esri.arcgis.rest.handler.util.ClientUrlUtil;
import com.esri.arcgis.rest.server.AGSResponse;
import com.esri.arcgis.rest.server.ClientFactory;
import com.esri.arcgis.rest.server.gpserver.GPServiceClient;

import jakarta.servlet.ServletException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Map;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no per-request fields; each method works only from its RRequest argument, its locals and
 * the two static members below.
 */
public class GPTaskHandler implements RHandler {
    /**
     * Built once, when the class is initialised, from the "metadata-transform-mappings" client
     * property, and shared by every request that reads metadata.
     */
    static MetadataTransformerConfig metadataTransformConfig = new MetadataTransformerConfig(
            ClientFactory.getClientProperties().getProperty("metadata-transform-mappings"));
    /**
     * Used by gptaskMetadata for the "filter" pass and for the later format and output passes.
     */
    static MetadataTransformer metadataTransformer = new MetadataTransformer(metadataTransformConfig);

    @Override
    public void service(RRequest rreq) throws IOException, ServletException {
        String serviceName = rreq.getNamedToken("serviceName");
        String taskName = rreq.getNamedToken("taskName");

        // The helper methods recompute this same base URL from rreq for their own clients.
        String requestContextUrl = RUtil.absoluteBaseUrl(rreq) + ClientUrlUtil.baseContextUrl(rreq);

        // task info would be saved in the request for execute UI
        JSONObject task = null;

        // This client is used only for the task lookup; each helper builds a separate one.
        GPServiceClient client = new GPServiceClient(serviceName, requestContextUrl);
        // With an empty taskName, no lookup or URL check happens and task stays null. Trimming is
        // then skipped in execute and submitJob, and gptask serves a null resource.
        if (!RUtil.isEmptyString(taskName)) {
            task = client.getTask(taskName);
            // An unknown task name rejects the request as an invalid URL, so only a found task is
            // stored as "taskInfo".
            rreq.throwInvalidUrlHE(task == null);
            rreq.set("taskInfo", task);
        }

        // Operations are tested in this order; any other or absent operation falls through to the
        // task resource page.
        if (rreq.isOperation("execute")) {
            execute(rreq, serviceName, taskName, task);
        } else if (rreq.isOperation("submitJob")) {
            submitJob(rreq, serviceName, taskName, task);
        } else if (rreq.isOperation("metadata")) {
            gptaskMetadata(rreq, serviceName, taskName, task);
        } else if (rreq.isOperation("validate")) {
            validate(rreq, serviceName, taskName, task);
        } else {
            gptask(rreq, serviceName, taskName, task);
        }
    }

    /**
     * Starts an asynchronous job. HTML clients are redirected to the job page, KMZ clients get the
     * job resource, and other formats get the submit response.
     */
    private void submitJob(RRequest rreq, final String serviceName, final String taskName, final JSONObject task) throws IOException, ServletException {
        RView view = RView.newInstance(ClientAppUtil.clientFilePath("/gpserver/gpsubmit.jsp"), "Submit Job (" + taskName + ")");
        String requestContextUrl = RUtil.absoluteBaseUrl(rreq) + ClientUrlUtil.baseContextUrl(rreq);
        final GPServiceClient client = new GPServiceClient(serviceName, requestContextUrl);

        OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
        // KMZ is listed because doOperation swaps the submit reply for the job resource when that
        // format is asked for.
        cfg.supportedFormats(RFormat.HTML, RFormat.JSON, RFormat.KMZ, RFormat.GEOJSON);
        cfg.paramsErrorMessage("Unable to perform submit job operation");
        cfg.executionErrorMessage("Error performing submit job operation");

        new OperationTemplate(cfg) {

            @Override
            protected AGSResponse doOperation(JSONObject params) {
                // Trim the values of GPString parameters
                if (task != null && task.has("parameters")) {
                    // Only entries whose dataType equals GPString, ignoring case, and whose name
                    // is already in params are rewritten. For example, a raw value " abc " becomes
                    // "abc"; other parameter types are left unchanged.
                    JSONArray parameters = task.optJSONArray("parameters");
                    if (parameters != null && parameters.length() > 0) {
                        for (int i = 0; i < parameters.length(); i++) {
                            JSONObject parameterObj = parameters.optJSONObject(i);
                            if (parameterObj != null) {
                                String parameterName = parameterObj.optString("name");
                                String parameterType = parameterObj.optString("dataType");
                                if (parameterName != null && parameterType != null && parameterType.equalsIgnoreCase("GPString") && params.has(parameterName)) {
                                    // The value is re-read from the raw request rather than from
                                    // params, and the trimmed string replaces whatever params held
                                    // for that name.
                                    String value = rreq.param(parameterName);
                                    if (value != null) {
                                        params.put(parameterName, value.trim());
                                    }
                                }
                            }
                        }
                    }
                }

                // Posts the params to the task's submitJob operation, under the path
                // "tasks/<taskName>".
                AGSResponse response = client.handleRequest("tasks/" + taskName, "submitJob", params, ClientAppUtil.createAGSInput(rreq));
                // For KMZ, the submit reply only describes the job. Its jobId is used to fetch
                // "/jobs/<jobId>", and getString throws a JSONException if the key is missing.
                if (rreq.getFormat() == RFormat.KMZ) {
                    JSONObject job = response.toResponseJson();
                    String jobId = job.getString("jobId");
                    // Cleared first so that an empty jobId makes doOperation return null instead
                    // of the submit reply.
                    response = null;
                    if (!RUtil.isEmptyString(jobId)) {
                        response = client.handleRequest("/jobs/" + jobId, "", params, ClientAppUtil.createAGSInput(rreq));
                    }
                }

                return response;
            }

            // Returns null because the redirect or the raw response makes view attributes
            // unnecessary.
            @SuppressWarnings("unchecked")
            @Override
            protected Map<String, Object> requestAttributes(AGSResponse response) {
                // No need to add any attributes to the request here
                return null;
            }

            // HTML does not render the gpsubmit view; the browser is sent to the new job's page.
            // For example, jobId "j1" leads to ClientUrlUtil.job(rreq, "j1").
            @Override
            protected void handleHtmlResponse(AGSResponse response) throws ServletException, IOException {
                JSONObject job = response.toResponseJson();
                String jobId = job.getString("jobId");
                rreq.redirect(ClientUrlUtil.job(rreq, jobId));
            }
        }.execute();
    }

    // Non-async execution
    private void execute(RRequest rreq, final String serviceName, final String taskName, final JSONObject task) throws IOException, ServletException {
        // Synchronous counterpart of submitJob: it calls the task's execute operation and renders
        // gpexecute.jsp for HTML.
        RView view = RView.newInstance(ClientAppUtil.clientFilePath("/gpserver/gpexecute.jsp"), "Execute Task (" + taskName + ")");
        String requestContextUrl = RUtil.absoluteBaseUrl(rreq) + ClientUrlUtil.baseContextUrl(rreq);
        final GPServiceClient client = new GPServiceClient(serviceName, requestContextUrl);

        OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
        cfg.supportedFormats(RFormat.HTML, RFormat.JSON, RFormat.KMZ, RFormat.GEOJSON);
        cfg.paramsErrorMessage("Unable to perform execute operation");
        cfg.executionErrorMessage("Error performing execute operation");

        new OperationTemplate(cfg) {
            @Override
            protected AGSResponse doOperation(JSONObject params) {
                // Trim the values of GPString parameters
                if (task != null && task.has("parameters")) {
                    // Same GPString trimming as in submitJob; a change to one copy needs the same
                    // change in the other.
                    JSONArray parameters = task.optJSONArray("parameters");
                    if (parameters != null && parameters.length() > 0) {
                        for (int i = 0; i < parameters.length(); i++) {
                            JSONObject parameterObj = parameters.optJSONObject(i);
                            if (parameterObj != null) {
                                String parameterName = parameterObj.optString("name");
                                String parameterType = parameterObj.optString("dataType");
                                if (parameterName != null && parameterType != null && parameterType.equalsIgnoreCase("GPString") && params.has(parameterName)) {
                                    String value = rreq.param(parameterName);
                                    if (value != null) {
                                        params.put(parameterName, value.trim());
                                    }
                                }
                            }
                        }
                    }
                }

                return client.handleRequest("tasks/" + taskName, "execute", params, ClientAppUtil.createAGSInput(rreq));
            }

            @SuppressWarnings("unchecked")
            @Override
            protected Map<String, Object> requestAttributes(AGSResponse response) {
                // Gives the execute view the client and the parsed result under "gpServiceClient"
                // and "executeResponse".
                return RUtil.toMap("gpServiceClient", client, "executeResponse", response.toResponseJson());
            }

        }.execute();
    }

    /**
     * Serves the task description already looked up by service, as HTML or JSON, with no call to
     * the service beyond the ETag.
     */
    private void gptask(RRequest rreq, String serviceName, String taskName, final JSONObject task) throws IOException, ServletException {
        RView view = RView.newInstanceWithDefaultJsonUrl(ClientAppUtil.clientFilePath("/gpserver/gptask.jsp"), "Task: " + taskName);
        String requestContextUrl = RUtil.absoluteBaseUrl(rreq) + ClientUrlUtil.baseContextUrl(rreq);
        final GPServiceClient client = new GPServiceClient(serviceName, requestContextUrl);

        StaticResourceTemplate.Config cfg = new StaticResourceTemplate.Config(rreq, view);
        cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
        // The ETag comes from the service as a whole, not from this task.
        cfg.etag(client.getServiceETag());

        new StaticResourceTemplate(cfg) {
            @SuppressWarnings("unchecked")
            @Override
            protected Map<String, Object> requestAttributes(JSONObject response) {
                return RUtil.toMap("gpServiceClient", client, "taskInfo", response);
            }

            @Override
            protected JSONObject doResource() {
                // Returns the JSON fetched in service, which is null when the URL had no task
                // name.
                return task;
            }
        }.execute();
    }


    /**
     * Returns the task's metadata XML after a "filter" transform. When a format is given, it also
     * converts the XML to that format and, if an output is requested, renders it as HTML.
     */
    private void gptaskMetadata(RRequest rreq, String serviceName, String taskName, final JSONObject task) throws IOException, ServletException {
        String requestContextUrl = RUtil.absoluteBaseUrl(rreq) + ClientUrlUtil.baseContextUrl(rreq);
        GPServiceClient client = new GPServiceClient(serviceName, requestContextUrl);
        // This fetch sits outside the try, so its exceptions reach the caller without being turned
        // into an invalid-format error.
        AGSResponse agsResponse = client.handleRequest("tasks/" + taskName + "/metadata", "", null, ClientAppUtil.createAGSInput(rreq));

        try {
            String format = rreq.param("format");
            String output = rreq.param("output");
            // With no output parameter, any f value containing "html", ignoring case, implies HTML
            // output. For example, f=html gives output "html", while f=pjson leaves output empty.
            if (RUtil.isEmptyString(output)) {
                String fValue = rreq.param("f");
                if (fValue != null && fValue.matches("(?i).*html.*")) {
                    output = "html";
                }
            }
            // Stays XML unless both a format and an output are given.
            String contentType = "text/xml;charset=UTF-8";
            byte[] bytes = agsResponse.getResponse();
            if (bytes == null) {
                RUtil.logger().log(Level.WARNING, "Error in getting Metadata for the task " + taskName);
                // A missing response body ends the request as not found before any transform is
                // attempted.
                rreq.throwNotFoundHE(true);
            }

            // Filter out fields
            String xmlout = metadataTransformer.transformDocToXML(new ByteArrayInputStream(bytes), "filter", null);
            // A null filter result rejects the request rather than sending unfiltered metadata.
            if (xmlout == null) {
                RUtil.logger().log(Level.WARNING, "Error in filtering Metadata for the task " + taskName);
                rreq.throwInvalidFormatHE("Error transforming metadata for the task");
            }
            bytes = xmlout.getBytes("UTF-8");

            // Without a format parameter, the filtered XML is written as is.
            if (!RUtil.isEmptyString(format)) {
                // Under portal-token authentication, "default" is replaced by the portal account's
                // default metadata format; under other modes it is passed on literally.
                if (format.equalsIgnoreCase("default") && SecurityFactory.getSecurityConfig().getAuthMode() == AuthenticationMode.ARCGIS_PORTAL_TOKEN) {
                    format = ClientAppUtil.getPortalAccountDefaultMetadataFormat(rreq);
                }

                ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
                // Without output, a single pass converts the XML to the format. With output, the
                // XML is converted first and then rendered with both format and output, and the
                // result is sent as HTML.
                if (RUtil.isEmptyString(output)) {
                    xmlout = metadataTransformer.transformDocToXML(bis, format, null);
                } else {
                    xmlout = metadataTransformer.transformDocToXML(bis, format, null);
                    // An empty intermediate result is rejected here, before the second pass would
                    // have to parse it.
                    if (RUtil.isEmptyString(xmlout)) {
                        RUtil.logger().log(Level.WARNING, "Error transforming metadata for the task " + taskName + " for format " + format);
                        rreq.throwInvalidFormatHE("Error transforming metadata for the task");
                    }
                    xmlout = metadataTransformer.transformDocToXML(new ByteArrayInputStream(xmlout.getBytes("UTF-8")), format, output);
                    contentType = "text/html;charset=UTF-8";
                }

                // Checks the final result of either branch; a null from the single-pass branch is
                // caught only here.
                if (xmlout == null) {
                    RUtil.logger().log(Level.WARNING, "Error in transforming Metadata for the task " + taskName + " for format " + format + " and output " + output);
                    rreq.throwInvalidFormatHE("Error transforming metadata for the task");
                }

                bytes = xmlout.getBytes("UTF-8");
            }

            rreq.writeByteArrayResponse(bytes, RUtil.toMap("Content-Type", contentType));
        } catch (HttpException e) {
            throw e;
        } catch (Exception e) {
            RUtil.logger().log(Level.WARNING, "Error in transforming Metadata for the task " + taskName, e);
            rreq.throwInvalidFormatHE("Error transforming metadata for the task");
        }
    }



    /**
     * Runs the task's validate operation, but only on services that report the Validate
     * capability.
     */
    private void validate(RRequest rreq, final String serviceName, final String taskName, final JSONObject task) throws IOException, ServletException {
        RView view = RView.newInstance(ClientAppUtil.clientFilePath("/gpserver/gpvalidate.jsp"), "Validate Task (" + taskName + ")");
        String requestContextUrl = RUtil.absoluteBaseUrl(rreq) + ClientUrlUtil.baseContextUrl(rreq);
        final GPServiceClient client = new GPServiceClient(serviceName, requestContextUrl);
        // Refused with HTTP 403 and error code 51 before any template work or parameter parsing.
        if (!client.supportsCapability("Validate")) {
            throw new HttpException(403, 51, "Validate capability is not supported for this service");
        }

        OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
        // Unlike execute and submitJob, KMZ is not offered, and GPString values are not trimmed.
        cfg.supportedFormats(RFormat.HTML, RFormat.JSON, RFormat.GEOJSON);
        cfg.paramsErrorMessage("Unable to perform validate operation");
        cfg.executionErrorMessage("Error performing validate operation");

        new OperationTemplate(cfg) {
            @Override
            protected AGSResponse doOperation(JSONObject params) {
                return client.handleRequest("tasks/" + taskName, "validate", params, ClientAppUtil.createAGSInput(rreq));
            }

            @SuppressWarnings("unchecked")
            @Override
            protected Map<String, Object> requestAttributes(AGSResponse response) {
                // Gives the validate view the client and the parsed result under "gpServiceClient"
                // and "validateResponse".
                return RUtil.toMap("gpServiceClient", client, "validateResponse", response.toResponseJson());
            }

        }.execute();
    }
}
