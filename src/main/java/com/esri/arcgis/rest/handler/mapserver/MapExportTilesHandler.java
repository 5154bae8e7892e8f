/*
 * Runs tile cache export and export-size estimate requests for a map, image or vector tile service
 * by forwarding them to a geoprocessing (GP) task. service() picks an operation (submit, status,
 * cancel, results, inputs, packages). Each operation builds a GPServiceClient and runs an
 * OperationTemplate: its doOperation talks to the GP task, and its requestAttributes hands the
 * JSON to a JSP view. Job ids sent to clients carry the EXPORT_JOBID_KEY suffix, which is stripped
 * from incoming ids. Ids ending in EXPORT_CACHE_KEY name an export directory already on disk under
 * the service's output directory, so status and results for them are built locally instead of
 * asking the GP service. Before a submission runs, the number of outstanding jobs is checked
 * against the GP service's limit.
 */
package com.esri.arcgis.rest.handler.mapserver;

import com.esri.arcgis.discovery.admin.client.AdminClient;
import com.esri.arcgis.discovery.admin.client.AdminClientException;
import com.esri.arcgis.discovery.util.StringUtil;
import com.esri.arcgis.rest.framework.RFormat;
import com.esri.arcgis.rest.framework.RHandler;
import com.esri.arcgis.rest.framework.RRequest;
import com.esri.arcgis.rest.framework.RView;
import com.esri.arcgis.rest.framework.util.RUtil;
import com.esri.arcgis.rest.handler.templates.OperationTemplate;
import com.esri.arcgis.rest.handler.util.ClientAppUtil;
import com.esri.arcgis.rest.handler.util.ClientUrlUtil;
import com.esri.arcgis.rest.server.AGSResponse;
import com.esri.arcgis.rest.server.VectorTileServer.VectorTileServiceClient;
import com.esri.arcgis.rest.server.gpserver.GPServiceClient;
import com.esri.arcgis.rest.server.imageserver.ImageServiceClient;
import com.esri.arcgis.rest.server.mapserver.MapServiceClient;

import jakarta.servlet.ServletException;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class MapExportTilesHandler implements RHandler {
    /**
     * GP service that runs the export. The constructor swaps it for the caching tools service when
     * the handler serves vector tiles, and the task name stays the same in both cases.
     */
    String gpServiceName = "System/CachingControllers";
    String gpServiceTaskName = "Export Cache";
    /**
     * Whole-name, case-insensitive match of task input parameters that are hidden from clients.
     * submitJob fills several of them itself (thread_count, export_options, service_url,
     * copy_data_from_server, temp_output_path).
     */
    private static final Pattern excludedTaskParameters = Pattern.compile("(?i)(thread_count|export_options|service_url|copy_data_from_server|temp_output_path|target_cache|replace_existing_tiles)");
    /**
     * Fixed at construction. It selects the taskName token, the display name, the
     * EstimateExportTilesSize request type in export_options, and whether compression options are
     * shown.
     */
    private final boolean estimateOnly;

    /**
     * Suffix appended to every job id this handler returns; service() removes it from incoming
     * ids.
     */
    public static final String EXPORT_JOBID_KEY = "_et";
    /**
     * Marks ids that name a locally created export directory rather than a GP job. submitJob
     * builds such ids, and exportStatus and jobResults test for the suffix.
     */
    public static final String EXPORT_CACHE_KEY = "_ch";

    /**
     * Created in the constructor and used only by submitJob to count outstanding jobs in the GP
     * jobs directory.
     */
    public AdminClient adminClient = null;

    /**
     * Package file names ending in .tpkx, .tpk or .vtpk, in any letter case. Finding one in an
     * export directory is what counts as a finished export.
     */
    private static Pattern exportFilePattern = Pattern.compile(".*\\.(tpkx|tpk|vtpk)$",
            Pattern.CASE_INSENSITIVE);

    /**
     * A failing AdminClient turns into an unchecked exception, so no handler is built without an
     * admin client.
     */
    public MapExportTilesHandler(boolean estimate, boolean isVectorTiles) {
        if (isVectorTiles) {
            gpServiceName = "System/CachingTools";
            gpServiceTaskName = "Export Cache";
        }
        estimateOnly = estimate;
        try {
            adminClient = new AdminClient();
        } catch (AdminClientException e) {
            throw new RuntimeException("Failed to initialize the Admin Client object.");
        }
    }

    public void service(RRequest rreq) throws IOException, ServletException {
        String serviceName = rreq.getNamedToken("serviceName");
        String serviceType = rreq.getNamedToken("serviceType");

        String jobId = rreq.getNamedToken("jobId");
        // Uses String.replace, so every occurrence of the suffix is removed, not only the trailing
        // one. For example "_ags123_ch_et" becomes "_ags123_ch", which still ends with
        // EXPORT_CACHE_KEY.
        if (jobId != null) {
            jobId = jobId.replace(EXPORT_JOBID_KEY, "");
        }

        // The taskName token shows up in the cancel and inputs view titles. exportStatus and the
        // HTML redirect in submitJob later reset it to an empty string.
        if (estimateOnly) {
            rreq.setNamedToken("taskName", "estimateExportTilesSize");
        } else {
            rreq.setNamedToken("taskName", "exportTiles");
        }

        if (rreq.isOperation("status")) {
            exportStatus(rreq, serviceName, serviceType, jobId);
        } else if (rreq.isOperation("cancel")) {
            cancel(rreq, serviceName, serviceType, jobId);
        } else if (rreq.isOperation("packages")) {
            exportPackages(rreq, serviceName, serviceType, jobId);
        } else if (rreq.isOperation("submitJob")) {
            submitJob(rreq, serviceName, serviceType);
        } else if (rreq.isOperation("results")) {
            String paramName = rreq.getNamedToken("gpResultParamName");
            jobResults(rreq, serviceName, serviceType, jobId, paramName);
        } else if (rreq.isOperation("inputs")) {
            String paramName = rreq.getNamedToken("gpInputParamName");
            jobInputs(rreq, serviceName, serviceType, jobId, paramName);
        } else {
            submitJob(rreq, serviceName, serviceType);
        }
    }

    /**
     * Sends the GP "cancel" operation for the stripped job id. The id and task name are
     * HTML-encoded before they go into the page title.
     */
    private void cancel(final RRequest rreq, final String serviceName, final String serviceType, final String jobId) throws ServletException, IOException {
        RUtil.logger().finest("In exportTiles cancel");
        final RView view = RView.newInstanceWithDefaultJsonUrl(
                ClientAppUtil.clientFilePath("/gpserver/gpjobcancel.jsp"), "Job Details: " + RUtil.encodeHtml(jobId) + " (" + RUtil.encodeHtml(rreq.getNamedToken("taskName")) + ")");

        final String requestContextUrl = RUtil.absoluteBaseUrl(rreq) + ClientUrlUtil.baseContextUrl(rreq);
        final GPServiceClient client = new GPServiceClient(gpServiceName, requestContextUrl);
        OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
        cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
        cfg.emptyQueryStringAllowed(true);
        cfg.executionErrorMessage("Error canceling job");
        new OperationTemplate(cfg) {
            protected AGSResponse doOperation(JSONObject params) {
                // The request path is tasks/<task>/jobs/<jobId> with the operation name "cancel",
                // so the GP service resolves the job under this handler's task.
                return client.handleRequest("tasks/" + gpServiceTaskName + "/jobs/" + jobId, "cancel", params, ClientAppUtil.createAGSInput(rreq));
            }

            protected Map<String, Object> requestAttributes(AGSResponse response) {
                //supply the response JSON only
                return RUtil.toMap("jobCancelResponse", response.toResponseJson());
            }
        }.execute();
    }

    private void jobInputs(RRequest rreq, final String serviceName, final String serviceType, final String jobId, final String paramName) throws IOException, ServletException {
        RUtil.logger().finest("In jobInput");
        final RView view = RView.newInstanceWithDefaultJsonUrl(
                ClientAppUtil.clientFilePath("/gpserver/gpinput.jsp"), "Input Parameter: " + RUtil.encodeHtml(paramName) + " (" + RUtil.encodeHtml(rreq.getNamedToken("taskName")) + ")");

        String requestContextUrl = RUtil.absoluteBaseUrl(rreq) + ClientUrlUtil.baseContextUrl(rreq);
        final GPServiceClient client = new GPServiceClient(gpServiceName, requestContextUrl);
        // Task description is fetched before the operation and stored unfiltered as taskInfo, so
        // the input view can describe the parameter.
        JSONObject task = client.getTask(gpServiceTaskName);
        rreq.set("taskInfo", task);

        OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
        cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
        cfg.emptyQueryStringAllowed(true);
        cfg.executionErrorMessage("Error getting input parameter");
        new OperationTemplate(cfg) {
            protected AGSResponse doOperation(JSONObject params) {
                return client.handleRequest("tasks/" + gpServiceTaskName + "/jobs/" + jobId + "/inputs/" + paramName, "", params, ClientAppUtil.createAGSInput(rreq));
            }

            protected Map<String, Object> requestAttributes(AGSResponse response) {
                //supply the gpServiceClient and raw JSON response
                return RUtil.toMap("gpServiceClient", client, "gpInput", response.toResponseJson());
            }
        }.execute();
    }

    private void jobResults(RRequest rreq, final String serviceName, final String serviceType, final String jobId, final String paramName) throws IOException, ServletException {
        RUtil.logger().finest("In jobResults");
        // Unlike cancel and jobInputs, paramName goes into the title without HTML encoding.
        final RView view = RView.newInstanceWithDefaultJsonUrl(
                ClientAppUtil.clientFilePath("/gpserver/gpresult.jsp"), "Result Parameter: " + paramName + " (exportTiles)");

        String requestContextUrl = RUtil.absoluteBaseUrl(rreq) + ClientUrlUtil.baseContextUrl(rreq);
        final GPServiceClient client = new GPServiceClient(gpServiceName, requestContextUrl);
        // As in jobInputs, the unfiltered task description is stored for the result view.
        JSONObject task = client.getTask(gpServiceTaskName);
        rreq.set("taskInfo", task);

        OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
        cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
        cfg.emptyQueryStringAllowed(true);
        cfg.executionErrorMessage("Error getting result parameter");
        new OperationTemplate(cfg) {
            protected AGSResponse doOperation(JSONObject params) {
                // Locally cached exports have no GP job. A results response is built whose value
                // is the URL of the export directory under the service's output directory.
                if ((jobId != null) && jobId.endsWith(EXPORT_CACHE_KEY)) {
                    String outputDir = getOutputDirectory(serviceName, serviceType);
                    // Finds the last path component of the output directory, trying the platform
                    // separator, then a backslash, then a slash. For example
                    // "C:\data\arcgisoutput" yields index 7 and then "arcgisoutput". With no
                    // separator, or an empty output directory, "arcgisoutput" is used.
                    int idx = outputDir.lastIndexOf(File.separator);
                    if (idx == -1) {
                        idx = outputDir.lastIndexOf("\\");
                        if (idx == -1) {
                            idx = outputDir.lastIndexOf("/");
                        }
                    }
                    if (idx != -1) {
                        outputDir = outputDir.substring(idx + 1);
                    } else {
                        outputDir = "arcgisoutput";
                    }

                    // For example: base URL +
                    // "/directories/arcgisoutput/Roads_MapServer/_ags123_ch". This is the same
                    // folder layout that checkExportCacheDirectoryExists tests.
                    String url = RUtil.absoluteBaseUrl(rreq) + RUtil.baseUrl(rreq) + "/directories/" + outputDir + "/" + serviceName + "_" + serviceType + "/" + jobId;
                    JSONObject jsonObj = getGPJobResultsResponse(jobId, url);

                    // Encoded with the platform default charset; the ASCII-only field names and
                    // status values don't depend on it.
                    return AGSResponse.newInstance(jsonObj.toString().getBytes(), null);
                }
                return client.handleRequest("tasks/" + gpServiceTaskName + "/jobs/" + jobId + "/results/" + paramName, "", params, ClientAppUtil.createAGSInput(rreq));
            }

            protected Map<String, Object> requestAttributes(AGSResponse response) {
                //supply the gpServiceClient and raw JSON response
                return RUtil.toMap("gpServiceClient", client, "gpResult", response.toResponseJson());
            }
        }.execute();
    }

    private void submitJob(final RRequest rreq, final String serviceName, final String serviceType) throws IOException, ServletException {
        RUtil.logger().finest("In exportTiles");
        final RView view = RView.newInstance(
                ClientAppUtil.clientFilePath("/mapserver/exporttiles/exportTiles.jsp"), getDisplayTaskName());

        final String requestContextUrl = RUtil.absoluteBaseUrl(rreq) + ClientUrlUtil.baseContextUrl(rreq);
        final GPServiceClient client = new GPServiceClient(gpServiceName, requestContextUrl);
        // The task description is fetched before the job-limit check and later shown, filtered, as
        // taskInfo.
        JSONObject task = client.getTask(gpServiceTaskName);

        final JSONObject serviceConfig;
        // Supplies tileInfo, exportTilesAllowed, mapExportTilesCount and spatialReference for the
        // job. Any type other than ImageServer or VectorTileServer is read as a map service.
        if ("ImageServer".equalsIgnoreCase(serviceType)) {
            ImageServiceClient isClient = new ImageServiceClient(serviceName);
            serviceConfig = isClient.imageServiceResource();
        } else if ("VectorTileServer".equalsIgnoreCase(serviceType)) {
            VectorTileServiceClient vsClient = new VectorTileServiceClient(serviceName);
            serviceConfig = vsClient.vectorTileServiceResource();
        } else {
            MapServiceClient mapClient = new MapServiceClient(serviceName);
            serviceConfig = mapClient.mapServiceResource();
        }

        //reject the request when the GP service already has its maximum number of outstanding jobs
        synchronized (this) {
            // The lock is on this handler instance, so the count-and-compare is serialized only
            // among requests served by the same instance, and only for the check itself.
            JSONObject gpServiceConfig = client.getAggregatedResource();
            // A limit of -1 (missing) or a blank jobs directory skips the check. For example, with
            // a limit of 5 and 5 outstanding jobs, the request is rejected with a
            // service-unavailable error and nothing is submitted.
            long maxOutstandingJobs = gpServiceConfig.getJSONObject("config").optLong("maximumOutstandingJobs", -1);
            RUtil.logger().fine("Maximum outstanding jobs: " + maxOutstandingJobs);
            String jobsDir = gpServiceConfig.getJSONObject("config").optString("jobsDirectory");
            RUtil.logger().fine("Jobs directory: " + jobsDir);

            if ((maxOutstandingJobs >= 0) && ((jobsDir != null) && jobsDir.length() > 0)) {
                long currentOutstandingJobs = 0;
                try {
                    currentOutstandingJobs = adminClient.getNumberOfOutstandingJobs(null, gpServiceName, jobsDir);
                    RUtil.logger().fine("Number of outstanding jobs: " + currentOutstandingJobs);
                    if (currentOutstandingJobs >= maxOutstandingJobs) {
                        rreq.throwServiceUnavailableError(300L, null);
                        return;
                    }
                } catch (AdminClientException e) {
                    // Admin failures surface as a ServletException carrying only the message.
                    throw new ServletException(e.getMessage());
                }
            }
        }

        // Quality defaults to 90 both when tileInfo is absent and when it lacks
        // compressionQuality. The form's default therefore tracks the service's own tile
        // compression.
        JSONObject tileInfo = serviceConfig.optJSONObject("tileInfo");
        if (tileInfo != null) {
            rreq.set("compressionQuality", tileInfo.optInt("compressionQuality", 90));
        } else {
            rreq.set("compressionQuality", 90);
        }
        rreq.set("gpServiceClient", client);
        // Input parameters that the handler fills itself are hidden from the form, and the
        // remaining input names are camelized.
        rreq.set("taskInfo", exposeOnlyUserAppropriateTaskInputParameters(task));
        rreq.set("hideSROptions", true);
        rreq.set("showExportByOptions", true);
        // Estimates never recompress, so their form hides the compression options.
        rreq.set("showCompressionOptions", !estimateOnly);
        rreq.set("displayName", getDisplayTaskName());

        OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
        cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
        cfg.paramsErrorMessage("Unable to perform submit job operation for " + gpServiceTaskName);
        cfg.executionErrorMessage("Error performing submit job operation for " + gpServiceTaskName);

        new OperationTemplate(cfg) {
            protected AGSResponse doOperation(JSONObject params) {
                // These server-side values overwrite any client value under the same name: service
                // as "name:type", the export flag and tile count from the service config (false
                // and 0 when absent), one thread, and copy_data_from_server.
                params.put("service_url", serviceName + ":" + serviceType);
                params.put("export_tiles_allowed", serviceConfig.optBoolean("exportTilesAllowed", false));
                params.put("max_export_tiles_count", serviceConfig.optInt("mapExportTilesCount", 0));
                params.put("thread_count", 1);
                params.put("copy_data_from_server", true);

                //Parameters for Export Cache task
                if (params.has("storageFormatType"))
                    params.put("storage_format_type", params.get("storageFormatType"));
                else
                    params.put("storage_format_type", "COMPACT");

                if (params.has("tilePackage")) {
                    params.put("tile_package", params.get("tilePackage"));
                }
                // Vector tile exports always produce a package, whatever the client sent for
                // tilePackage.
                if ("VectorTileServer".equalsIgnoreCase(serviceType)) {
                    params.put("tile_package", "true");
                    params.put("tilePackage", "true");
                }

                if (params.has("exportExtent")) {
                    params.put("export_extent", params.get("exportExtent"));
                }

                if (params.has("areaOfInterest")) {
                    params.put("area_of_interest", params.get("areaOfInterest"));
                }

                // The client polygon is wrapped into a one-feature record set in the service's
                // spatial reference. If anything fails (for example, polygon isn't a JSON object),
                // areaOfInterest gets the raw polygon and area_of_interest keeps any value copied
                // from areaOfInterest above.
                if (params.has("polygon")) {
                    try {
                        JSONObject polygonJson = params.getJSONObject("polygon");

                        //the area_of_interest parameter requires a feature recordset json
                        //convert the polygon json to the required feature recordset json
                        JSONObject spatialReference = null;
                        if (serviceConfig.has("spatialReference")) {
                            spatialReference = serviceConfig.optJSONObject("spatialReference");
                        }
                        JSONObject featureRSJson = convertPolygonToFeatureRecordSet(polygonJson, spatialReference);

                        params.put("areaOfInterest", featureRSJson);
                        params.put("area_of_interest", featureRSJson);
                    } catch (Exception ignore) {
                        params.put("areaOfInterest", params.get("polygon"));
                    }
                }

                // requestType is only set for estimates. recompress comes from
                // optimizeTilesForSize (default false) and recompressQuality from
                // compressionQuality (default 90).
                JSONObject exportOptions = new JSONObject();

                if (estimateOnly) {
                    exportOptions.put("requestType", "EstimateExportTilesSize");
                }
                exportOptions.put("requestMode", "REST");

                if (params.has("exportBy")) {
                    exportOptions.put("exportBy", params.get("exportBy"));
                }

                exportOptions.put("recompress", params.optBoolean("optimizeTilesForSize", false));
                exportOptions.put("recompressQuality", params.optInt("compressionQuality", 90));

                params.put("export_options", exportOptions);

                // The directory name comes from the hash of the whole parameter JSON, so an
                // identical request maps to the same directory. For example, hash -12345 gives
                // "-12345_ch" and then "_ags12345_ch".
                String outputFilePath = Integer.valueOf(params.toString().hashCode()).toString() + EXPORT_CACHE_KEY;
                outputFilePath = "_ags" + outputFilePath.replace("-", "");
                // A new directory name is passed to the task as temp_output_path. If the directory
                // already exists, temp_output_path is not set.
                boolean cacheDirExist = checkExportCacheDirectoryExists(serviceName, serviceType, outputFilePath);
                if (!cacheDirExist) {
                    params.put("temp_output_path", outputFilePath);
                }
                boolean cacheExist = checkExportCacheFileExists(serviceName, serviceType, outputFilePath);

                // A directory without a package file may still be filling. The code waits two
                // seconds once and checks again; if there is still no package, the job is
                // submitted normally.
                if (cacheDirExist && !cacheExist) {
                    //sleep and check again
                    RUtil.sleepWithoutException(2000L);
                    cacheExist = checkExportCacheFileExists(serviceName, serviceType, outputFilePath);
                }

                AGSResponse response = null;
                // With a finished package, a synthetic "submitted" response naming the directory
                // is returned and no GP job runs. KMZ requests always go to the GP service.
                if (cacheExist && (rreq.getFormat() != RFormat.KMZ)) {
                    JSONObject json = getGPSubmitJobResponse(outputFilePath);
                    response = AGSResponse.newInstance(json.toString().getBytes(), null);
                }

                if (response == null) {
                    response = client.handleRequest("tasks/" + gpServiceTaskName, "submitJob", params, ClientAppUtil.createAGSInput(rreq));
                }

                //If the request format is kmz, then make a 2nd request to get the job and update jobId

                if (rreq.getFormat() == RFormat.KMZ) {
                    // For KMZ, the job resource for the returned id is fetched and replaces the
                    // submit response. getString throws if jobId is missing, and an empty id
                    // leaves the response null.
                    JSONObject job = response.toResponseJson();
                    String jobId = job.getString("jobId");
                    response = null;
                    if (!RUtil.isEmptyString(jobId)) {
                        response = client.handleRequest("tasks/" + gpServiceTaskName + "/jobs/" + jobId, "", params, ClientAppUtil.createAGSInput(rreq));
                    }
                }

                if (response != null) {
                    JSONObject jsonObj = response.toResponseJson();
                    if (jsonObj != null) {
                        // Appends EXPORT_JOBID_KEY to the returned id. The JSON is then re-encoded
                        // as UTF-8 and carries over the original response properties.
                        String jobId = jsonObj.getString("jobId");
                        if (!RUtil.isEmptyString(jobId)) {
                            jsonObj.put("jobId", jobId + EXPORT_JOBID_KEY);
                        }
                        try {
                            return AGSResponse.newInstance(jsonObj.toString().getBytes("UTF-8"),
                                    (response.getResponseProperties() != null ? response.getResponseProperties().toString() : null));
                        } catch (UnsupportedEncodingException e) {
                            throw new RuntimeException(e);
                        }
                    }
                }

                // Reached unchanged when the response JSON is null, or as null when a KMZ submit
                // gave an empty job id.
                return response;
            }

            //{"features": [{"attributes": {"objectid": 1},"geometry": {rings:[[[0,0],[0,8388608],[8388608,8388608],[8388608,0],[0,0]]],"spatialReference":{"wkid":102100}}}]}
            private JSONObject convertPolygonToFeatureRecordSet(JSONObject polygonJson, JSONObject spatialReference) {
                // Builds a record set with one objectid OID field and one feature (objectid 1)
                // whose geometry is the polygon, in the service's spatial reference or wkid 4326
                // if it has none. A null polygon yields an empty object.
                JSONObject featureRSJson = new JSONObject();

                if (polygonJson == null) {
                    return featureRSJson;
                }

                featureRSJson.put("objectIdFieldName", "objectid");
                featureRSJson.put("geometryType", "esriGeometryPolygon");

                //set spatial reference ...
                JSONObject sr = new JSONObject();
                if (spatialReference != null) {
                    sr = spatialReference;
                } else {
                    sr.put("wkid", 4326);
                }
                featureRSJson.put("spatialReference", sr);

                JSONArray fieldsJsonArray = new JSONArray();
                JSONObject fieldsJson = new JSONObject();
                fieldsJson.put("name", "objectid");
                fieldsJson.put("alias", "OBJECTID");
                fieldsJson.put("type", "esriFieldTypeOID");
                fieldsJsonArray.put(fieldsJson);

                featureRSJson.put("fields", fieldsJsonArray);

                JSONArray featuresJsonArray = new JSONArray();
                JSONObject featuresJson = new JSONObject();
                JSONObject attributesJson = new JSONObject();
                attributesJson.put("objectid", 1);
                featuresJson.put("attributes", attributesJson);
                featuresJson.put("geometry", polygonJson);
                featuresJsonArray.put(featuresJson);

                featureRSJson.put("features", featuresJsonArray);

                return featureRSJson;
            }

            // taskInfo here is derived from the response JSON, filtered the same way; a response
            // without a parameters array passes through unchanged.
            protected Map<String, Object> requestAttributes(AGSResponse response) {
                //supply the gpServiceClient and raw JSON response
                return RUtil.toMap("gpServiceClient", client, "taskInfo", exposeOnlyUserAppropriateTaskInputParameters(response.toResponseJson()), "exportTilesResponse", response.toResponseJson());
            }

            //reimplement to redirect to the status of the submitted job
            protected void handleHtmlResponse(AGSResponse response) throws ServletException, IOException {
                // HTML submissions redirect to the job page for the suffixed id instead of
                // rendering a view. taskName is cleared before the job URL is built.
                JSONObject job = response.toResponseJson();
                String jobId = job.getString("jobId");
                rreq.setNamedToken("taskName", "");
                rreq.redirect(ClientUrlUtil.job(rreq, jobId));
            }
        }.execute();
    }

    private void exportStatus(RRequest rreq, final String serviceName, final String serviceType, final String jobId) throws IOException, ServletException {
        RUtil.logger().finest("In exportStatus");
        final RView view = RView.newInstance(
                ClientAppUtil.clientFilePath("/gpserver/gpjob.jsp"), "Job Status " + RUtil.encodeHtml(jobId) + "(" + getDisplayTaskName() + ")");

        final String requestContextUrl = RUtil.absoluteBaseUrl(rreq) + ClientUrlUtil.baseContextUrl(rreq);
        final GPServiceClient client = new GPServiceClient(gpServiceName, requestContextUrl);
        JSONObject task = client.getTask(gpServiceTaskName);
        // The GP service resource, the filtered task, and a task URL of <service>/exportTiles are
        // supplied so the job page links back to this service's export endpoint.
        rreq.set("serviceInfo", client.gpServiceResource());
        rreq.set("taskInfo", exposeOnlyUserAppropriateTaskInputParameters(task));
        rreq.set("taskUrl", ClientUrlUtil.service(rreq) + "/exportTiles");
        rreq.setNamedToken("taskName", "");

        OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
        cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
        cfg.emptyQueryStringAllowed(true);
        cfg.paramsErrorMessage("Unable to get the status for job " + jobId + " on " + gpServiceTaskName);
        cfg.executionErrorMessage("Error getting status for job " + jobId + " on " + gpServiceTaskName);
        new OperationTemplate(cfg) {
            protected AGSResponse doOperation(JSONObject params) {
                // A local export has no running state: it reports succeeded if a package file is
                // present and failed otherwise. A succeeded status points at
                // results/out_service_url, which jobResults answers with the directory URL.
                if ((jobId != null) && jobId.endsWith(EXPORT_CACHE_KEY)) {
                    boolean cacheExist = checkExportCacheFileExists(serviceName, serviceType, jobId);
                    JSONObject jsonObj = getGPJobStatusResponse(jobId, cacheExist);
                    return AGSResponse.newInstance(jsonObj.toString().getBytes(), null);
                }

                // GP jobs report their own status. The returned id gets EXPORT_JOBID_KEY appended
                // and is re-encoded as UTF-8 with the original response properties.
                AGSResponse response = client.handleRequest("tasks/" + gpServiceTaskName + "/jobs/" + jobId, "", params, ClientAppUtil.createAGSInput(rreq));
                JSONObject jsonObj = response.toResponseJson();
                if (jsonObj != null) {
                    String resJobId = jsonObj.getString("jobId");
                    if (!RUtil.isEmptyString(resJobId)) {
                        resJobId += EXPORT_JOBID_KEY;
                        jsonObj.put("jobId", resJobId);
                    }
                    try {
                        return AGSResponse.newInstance(jsonObj.toString().getBytes("UTF-8"),
                                (response.getResponseProperties() != null ? response.getResponseProperties().toString() : null));
                    } catch (UnsupportedEncodingException e) {
                        throw new RuntimeException(e);
                    }
                }
                return response;
            }

            protected Map<String, Object> requestAttributes(AGSResponse response) {
                //supply the gpServiceClient and raw JSON response
                JSONObject jsonObj = response.toResponseJson();
                return RUtil.toMap("gpServiceClient", client, "jobInfo", jsonObj);
            }
        }.execute();
    }

    private void exportPackages(RRequest rreq, final String serviceName, final String serviceType, final String jobId) throws IOException, ServletException {
        RUtil.logger().finest("In exportPackages");
        final RView view = RView.newInstance(
                ClientAppUtil.clientFilePath("/mapserver/exportPackages.jsp"), "exportPackages (" + gpServiceTaskName + ")");

        final String requestContextUrl = RUtil.absoluteBaseUrl(rreq) + ClientUrlUtil.baseContextUrl(rreq);
        final GPServiceClient client = new GPServiceClient(gpServiceName, requestContextUrl);

        OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
        cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
        cfg.paramsErrorMessage("Unable to perform exportPackages on " + gpServiceTaskName);
        cfg.executionErrorMessage("Error performing exportPackages on " + gpServiceTaskName);
        new OperationTemplate(cfg) {
            // Sends service_url and a REST request mode to the job resource for jobId, with an
            // empty operation name.
            protected AGSResponse doOperation(JSONObject params) {
                params.put("service_url", serviceName + ":" + serviceType);
                JSONObject exportOptions = new JSONObject();
                exportOptions.put("requestMode", "REST");
                params.put("export_options", exportOptions);

                return client.handleRequest("tasks/" + gpServiceTaskName + "/jobs/" + jobId, "", params, ClientAppUtil.createAGSInput(rreq));
            }

            protected Map<String, Object> requestAttributes(AGSResponse response) {
                //supply the raw JSON response
                return RUtil.toMap("exportPackagesResponse", response.toResponseJson());
            }
        }.execute();
    }

    /**
     * Copies the task via its JSON text and rebuilds its parameters. Non-input parameters are kept
     * as they are. Input parameters named tile_package or tilepackage get the display name "Tile
     * Package", excluded names are dropped, and the rest are renamed with StringUtil.camelize.
     */
    private JSONObject exposeOnlyUserAppropriateTaskInputParameters(JSONObject task) {
        JSONObject newTask = new JSONObject(task.toString());
        JSONArray cleanedParameters = new JSONArray();
        JSONArray parameters = task.optJSONArray("parameters");
        // Without a parameters array, the argument itself is returned, not the copy.
        if (parameters == null) {
            return task;
        }
        int paramCount = parameters.length();
        for (int index = 0; index < paramCount; index++) {
            JSONObject param = parameters.getJSONObject(index);
            if (!param.optString("direction", "").matches("(?i)esriGPParameterDirectionInput")) {
                cleanedParameters.put(param);
            } else {
                if (param.getString("name").matches("(?i)tile_?package")) {
                    param.put("displayName", "Tile Package");
                }
                if (!excludedTaskParameters.matcher(param.getString("name")).matches()) {
                    param.put("name", StringUtil.camelize(param.getString("name")));
                    cleanedParameters.put(param);
                }
            }
        }
        newTask.put("parameters", cleanedParameters);
        return newTask;
    }

    private String getDisplayTaskName() {
        // Also used as the page title for the submit form and the status page.
        return (estimateOnly ? "EstimateExportTilesSize" : "Export Tiles");
    }

    /**
     * Id gets EXPORT_JOBID_KEY, so a later status call strips it back to the directory name that
     * ends in EXPORT_CACHE_KEY.
     */
    private static JSONObject getGPSubmitJobResponse(String jobId) {
        JSONObject jsonObj = new JSONObject();
        jsonObj.put("jobId", jobId + EXPORT_JOBID_KEY);
        jsonObj.put("jobStatus", "esriJobSubmitted");
        return jsonObj;
    }

    /**
     * jobStatus true gives esriJobSucceeded with the out_service_url results link; false gives
     * esriJobFailed with no results.
     */
    private static JSONObject getGPJobStatusResponse(String jobId, boolean jobStatus) {
        JSONObject jsonObj = new JSONObject();
        jsonObj.put("jobId", jobId + EXPORT_JOBID_KEY);
        if (jobStatus) {
            jsonObj.put("jobStatus", "esriJobSucceeded");
            JSONObject resultsJsonObj = new JSONObject();
            JSONObject resultsUrlJsonObj = new JSONObject();
            resultsUrlJsonObj.put("paramUrl", "results/out_service_url");
            resultsJsonObj.put("out_service_url", resultsUrlJsonObj);
            jsonObj.put("results", resultsJsonObj);
        } else {
            jsonObj.put("jobStatus", "esriJobFailed");
        }
        return jsonObj;
    }

    /**
     * Shaped like a GP result parameter of type GPString, so the result view renders the directory
     * URL like any other string result.
     */
    private static JSONObject getGPJobResultsResponse(String jobId, String url) {
        JSONObject jsonObj = new JSONObject();
        jsonObj.put("paramName", "out_service_url");
        jsonObj.put("dataType", "GPString");
        jsonObj.put("value", url);
        return jsonObj;
    }

    /**
     * Checks for the directory <outputDir>/<serviceName>_<serviceType>/<outputFilePath>. It is
     * false when the service has no output directory configured, since optString then gives an
     * empty string.
     */
    private static boolean checkExportCacheDirectoryExists(String serviceName, String serviceType, String outputFilePath) {
        String outputDir = getOutputDirectory(serviceName, serviceType);
        if ((outputDir != null) && (outputDir.length() > 0)) {
            String filePath = outputDir + "/" + serviceName + "_" + serviceType + "/" + outputFilePath;
            File dir = new File(filePath);
            return (dir.exists() && dir.isDirectory());
        }

        return false;
    }

    /**
     * Looks only at the directory's immediate children and is true as soon as one name matches
     * exportFilePattern. An empty directory, or one holding only other files, gives false.
     */
    private static boolean checkExportCacheFileExists(String serviceName, String serviceType, String outputFilePath) {
        String outputDir = getOutputDirectory(serviceName, serviceType);
        if ((outputDir != null) && (outputDir.length() > 0)) {
            String filePath = outputDir + "/" + serviceName + "_" + serviceType + "/" + outputFilePath;
            File dir = new File(filePath);
            if (dir.exists() && dir.isDirectory()) {
                File[] dir_contents = dir.listFiles();
                for (File file : dir_contents) {
                    String filename = file.getName();
                    if(exportFilePattern.matcher(filename).matches()) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Chooses the client by service type the same way submitJob does, but reads the service
     * configuration rather than the service resource. A missing outputDir comes back as an empty
     * string.
     */
    private static String getOutputDirectory(String serviceName, String serviceType) {
        final JSONObject serviceConfig;
        if ("ImageServer".equalsIgnoreCase(serviceType)) {
            ImageServiceClient isClient = new ImageServiceClient(serviceName);
            serviceConfig = isClient.getServiceConfig();
        } else if ("VectorTileServer".equalsIgnoreCase(serviceType)) {
            VectorTileServiceClient vsClient = new VectorTileServiceClient(serviceName);
            serviceConfig = vsClient.getServiceConfig();
        } else {
            MapServiceClient mapClient = new MapServiceClient(serviceName);
            serviceConfig = mapClient.getServiceConfig();
        }

        return serviceConfig.optString("outputDir");
    }

}
