/*
 * Routes each REST request for one image service to a per-operation method, which renders the
 * result as HTML, JSON, an image, KMZ, a layer file or a forwarded page. service reads the
 * serviceName path token and picks a method by operation name. When no name matches, it falls back
 * to the service's root resource. Each method builds a fresh ImageServiceClient for the service
 * and configures an OperationTemplate or StaticResourceTemplate with formats, limits and error
 * messages. Its anonymous overrides call the client and return the attributes for the view. The
 * handler has no fields, so the client, config and request are shared only within one call; the
 * one state touched across requests is the global cache cleared by updateViewProperties.
 */
package com.esri.arcgis.rest.handler.imageserver;

import static com.esri.arcgis.rest.framework.util.RUtil.bool;
import static com.esri.arcgis.rest.framework.util.RUtil.isEmptyString;
import static com.esri.arcgis.rest.framework.util.RUtil.toMap;
import static com.esri.arcgis.rest.handler.util.ClientAppUtil.clientFilePath;
import static com.esri.arcgis.rest.handler.util.ClientAppUtil.createAGSInput;

import com.esri.arcgis.rest.framework.HttpException;
import com.esri.arcgis.rest.framework.RFormat;
import com.esri.arcgis.rest.framework.RHandler;
import com.esri.arcgis.rest.framework.RLink;
import com.esri.arcgis.rest.framework.RRequest;
import com.esri.arcgis.rest.framework.RView;
import com.esri.arcgis.rest.framework.util.RUtil;
import com.esri.arcgis.rest.handler.templates.OperationTemplate;
import com.esri.arcgis.rest.handler.templates.StaticResourceTemplate;
import com.esri.arcgis.rest.handler.util.AuditUtil;
import com.esri.arcgis.rest.handler.util.ClientAppUtil;
import com.esri.arcgis.rest.handler.util.ClientUrlUtil;
import com.esri.arcgis.rest.handler.util.RequestUtil;
import com.esri.arcgis.rest.server.AGSResponse;
import com.esri.arcgis.rest.server.cache.CacheFactory;
import com.esri.arcgis.rest.server.imageserver.ImageServiceClient;
import com.esri.arcgis.rest.server.util.ClientUtil;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A class for all ImageServer operations.
 */
public class ImageServerHandler implements RHandler
{
    /**
     * Dispatches on the operation name in two tiers. The first chain is tried in order. Only when
     * none of it matches does the second tier look at the option parameter and the remaining
     * operation names. A request that matches nothing, including one with no operation at all,
     * renders the service root through imageserver. A new operation placed in the first chain
     * cannot be shadowed by option=footprints; one placed in the second tier can.
     */
    public void service(RRequest rreq)
        throws IOException, ServletException
    {
        // The service name comes from the named path token and is passed unchanged to every
        // method, each of which constructs its own client from it.
        String serviceName = rreq.getNamedToken("serviceName");
        if (rreq.isOperation("exportImage")) {
            exportImage(rreq, serviceName);
        } else if (rreq.isOperation("query")) {
            query(rreq, serviceName);
        } else if (rreq.isOperation("identify")) {
            identify(rreq, serviceName);
        } else if (rreq.isOperation("legend")) {
            legend(rreq, serviceName);
        } else if (rreq.isOperation("download")) {
            download(rreq, serviceName);
        } else if (rreq.isOperation("file")) {
            file(rreq, serviceName);
        } else if (rreq.isOperation("add")) {
            add(rreq, serviceName);
        } else if (rreq.isOperation("update")) {
            update(rreq, serviceName);
        } else if (rreq.isOperation("delete")) {
            delete(rreq, serviceName);
        } else if (rreq.isOperation("measure")) {
            measure(rreq, serviceName);
        } else if (rreq.isOperation("computeHistograms")) {
            computeHistograms(rreq, serviceName);
        } else if (rreq.isOperation("computeStatisticsHistograms")) {
            computeStatisticsHistograms(rreq, serviceName);
        } else if (rreq.isOperation("computeMultidimensionalInfo")) {
            computeMultidimensionalInfo(rreq, serviceName);
        } else if (rreq.isOperation("computeCacheInfo")) {
            computeCacheInfo(rreq, serviceName);
        } else if (rreq.isOperation("project")) {
            project(rreq, serviceName);
        } else if (rreq.isOperation("getSamples")) {
            getSamples(rreq, serviceName);
        } else if (rreq.isOperation("createView")) {
            createView(rreq, serviceName);
        } else if (rreq.isOperation("updateView")) {
            updateView(rreq, serviceName);
        } else if (rreq.isOperation("updateViewProperties")) {
            updateViewProperties(rreq, serviceName);
        } else if (rreq.isOperation("deleteView")) {
            deleteView(rreq, serviceName);
        } else if (rreq.isOperation("cacheInfo")) {
            cacheInfo(rreq, serviceName);
        } else if (rreq.isOperation("computeClassStatistics")) {
            computeClassStatistics(rreq, serviceName);
        } else if (rreq.isOperation("computeTiePoints")) {
            computeTiePoints(rreq, serviceName);
        } else if (rreq.isOperation("multiDimensionalInfo")) {
            multiDimensionalInfo(rreq, serviceName);
        } else if (rreq.isOperation("rasterFunctionInfos")) {
            rasterFunctionInfos(rreq, serviceName);
        } else {
            // The option parameter is read only after the whole first chain has failed. So
            // option=footprints together with operation query still runs query. The same option
            // with queryBoundary, or any operation after it, goes to the feature collection
            // instead.
            String option = rreq.param("option");
            // The empty check covers a null or blank option before the case-insensitive compare.
            // For example, option=FOOTPRINTS matches, while an absent option falls through to the
            // operation checks below.
            if (!RUtil.isEmptyString(option) && option.equalsIgnoreCase("footprints")) {
                getFeatureCollection(rreq, serviceName);
            } else if (rreq.isOperation("queryBoundary")) {
                queryBoundary(rreq, serviceName);
            } else if (rreq.isOperation("queryGPSInfo")) {
                queryGPSInfo(rreq, serviceName);
            } else if (rreq.isOperation("find")) {
                findImages(rreq, serviceName);
            } else if (rreq.isOperation("getImageUrl")) {
                getImageUrl(rreq, serviceName);
            } else if (rreq.isOperation("imageToMap")) {
                imageToMap(rreq, serviceName);
            } else if (rreq.isOperation("mapToImage")) {
                mapToImage(rreq, serviceName);
            } else if (rreq.isOperation("measureFromImage")) {
                measureFromImage(rreq, serviceName);
            } else if (rreq.isOperation("imageToMapMultiray")) {
                imageToMapMultiray(rreq, serviceName);
            } else if (rreq.isOperation("validate")) {
                validate(rreq, serviceName);
            } else if (rreq.isOperation("calculateVolume")) {
                calculateVolume(rreq, serviceName);
            } else if (rreq.isOperation("computeAngles")) {
                computeAngles(rreq, serviceName);
            } else if (rreq.isOperation("computePixelLocation")) {
                computePixelLocation(rreq, serviceName);
            } else {
                // Fallback for the service's own resource, reached both for the bare service URL
                // and for any operation name not listed above.
                imageserver(rreq, serviceName);
            }
        }
    }

    /**
     * Runs computeHistograms and renders the result as HTML or JSON. Most operation methods below
     * follow the same shape: a view bound to a JSP page and a title, a client for the named
     * service, and an OperationTemplate config. execute() then drives the two overrides,
     * doOperation to reach the service and requestAttributes to hand the client and the response
     * JSON to the page.
     */
    private void computeHistograms(RRequest rreq, String serviceName)
        throws IOException, ServletException
    {
        RView view = RView.newInstance(
                clientFilePath("/imageserver/computeHistograms.jsp"),
                "Compute Histograms: (" + serviceName + ")");

        // Declared final so the anonymous template subclass can capture it; a new client is built
        // for every request and none is reused.
        final ImageServiceClient isclient = new ImageServiceClient(serviceName);
        // The config couples this request with the view; the formats and the two messages set next
        // are the template's settings for this operation only.
        final OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
        cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
        cfg.paramsErrorMessage("Unable to perform computeHistograms operation");
        cfg.executionErrorMessage("Error performing computeHistograms operation");

        new OperationTemplate(cfg) {
            protected AGSResponse doOperation(JSONObject params)
            {
                // Operations pass an empty first slot and the operation name in the second. The
                // calls that put a name in the first slot instead (file, legend,
                // multidimensionalInfo, rasterFunctionInfos) leave the second empty.
                // createAGSInput builds the service input from this same request.
                return isclient.handleRequest("", "computeHistograms", params,
                        createAGSInput(rreq));
            }
            protected Map<String, Object> requestAttributes(AGSResponse response)
            {
                // toMap pairs its arguments as key then value, so the result has two entries: the
                // client under imageServiceClient and the parsed reply under
                // computeHistogramsResponse.
                return toMap("imageServiceClient", isclient,
                        "computeHistogramsResponse", response.toResponseJson());
            }
        }.execute();
    }

    /**
     * Same flow as computeHistograms, sending computeStatisticsHistograms and exposing the reply
     * under computeStatisticsHistogramsResponse.
     */
    private void computeStatisticsHistograms(RRequest rreq, String serviceName)
        throws IOException, ServletException
    {
        RView view = RView.newInstance(
                clientFilePath("/imageserver/computeStatisticsHistograms.jsp"),
                "Compute Statistics Histograms: (" + serviceName + ")");

        final ImageServiceClient isclient = new ImageServiceClient(serviceName);
        final OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
        cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
        cfg.paramsErrorMessage("Unable to perform computeStatisticsHistograms operation");
        cfg.executionErrorMessage("Error performing computeStatisticsHistograms operation");

        new OperationTemplate(cfg) {
            protected AGSResponse doOperation(JSONObject params)
            {
                return isclient.handleRequest("", "computeStatisticsHistograms", params,
                        createAGSInput(rreq));
            }
            protected Map<String, Object> requestAttributes(AGSResponse response)
            {
                return toMap("imageServiceClient", isclient,
                        "computeStatisticsHistogramsResponse", response.toResponseJson());
            }
        }.execute();
    }

    /**
     * Projection operation, with the same flow as the ones above. Unlike its siblings, it stores
     * the reply under the plain key project rather than a key ending in Response, so the project
     * page must read that name.
     */
    private void project(RRequest rreq, String serviceName)
        throws IOException, ServletException
    {
        RView view = RView.newInstance(
                clientFilePath("/imageserver/project.jsp"),
                "Project: (" + serviceName + ")");

        final ImageServiceClient isclient = new ImageServiceClient(serviceName);
        final OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
        cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
        cfg.paramsErrorMessage("Unable to perform project operation");
        cfg.executionErrorMessage("Error performing project operation");

        new OperationTemplate(cfg) {
            protected AGSResponse doOperation(JSONObject params)
            {
                return isclient.handleRequest("", "project", params,
                        createAGSInput(rreq));
            }
            protected Map<String, Object> requestAttributes(AGSResponse response)
            {
                return toMap("imageServiceClient", isclient,
                        "project", response.toResponseJson());
            }
        }.execute();
    }

    /**
     * Same flow, sending computeMultidimensionalInfo; the reply appears under
     * computeMultidimensionalInfoResponse.
     */
    private void computeMultidimensionalInfo(RRequest rreq, String serviceName)
        throws IOException, ServletException
    {
        RView view = RView.newInstance(
                clientFilePath("/imageserver/computeMultidimensionalInfo.jsp"),
                "Compute Multidimensional Info: (" + serviceName + ")");

        final ImageServiceClient isclient = new ImageServiceClient(serviceName);
        final OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
        cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
        cfg.paramsErrorMessage("Unable to perform computeMultidimensionalInfo operation");
        cfg.executionErrorMessage("Error performing computeMultidimensionalInfo operation");

        new OperationTemplate(cfg) {
            protected AGSResponse doOperation(JSONObject params)
            {
                return isclient.handleRequest("", "computeMultidimensionalInfo", params,
                        createAGSInput(rreq));
            }
            protected Map<String, Object> requestAttributes(AGSResponse response)
            {
                return toMap("imageServiceClient", isclient,
                        "computeMultidimensionalInfoResponse", response.toResponseJson());
            }
        }.execute();
    }

    /**
     * Same flow, sending computeCacheInfo. This is distinct from cacheInfo further down, which is
     * a static JSON resource assembled locally rather than a service operation.
     */
    private void computeCacheInfo(RRequest rreq, String serviceName)
        throws IOException, ServletException
    {
        RView view = RView.newInstance(
                clientFilePath("/imageserver/computeCacheInfo.jsp"),
                "Compute Cache Info: (" + serviceName + ")");

        final ImageServiceClient isclient = new ImageServiceClient(serviceName);
        final OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
        cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
        cfg.paramsErrorMessage("Unable to perform computeCacheInfo operation");
        cfg.executionErrorMessage("Error performing computeCacheInfo operation");

        new OperationTemplate(cfg) {
            protected AGSResponse doOperation(JSONObject params)
            {
                return isclient.handleRequest("", "computeCacheInfo", params,
                        createAGSInput(rreq));
            }
            protected Map<String, Object> requestAttributes(AGSResponse response)
            {
                return toMap("imageServiceClient", isclient,
                        "computeCacheInfoResponse", response.toResponseJson());
            }
        }.execute();
    }

    /**
     * Same flow, sending measure; the reply appears under measureResponse for measure.jsp.
     */
    private void measure(RRequest rreq, String serviceName)
        throws IOException, ServletException
    {
        RView view = RView.newInstance(
                clientFilePath("/imageserver/measure.jsp"),
                "Measure: (" + serviceName + ")");

        final ImageServiceClient isclient = new ImageServiceClient(serviceName);
        final OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
        cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
        cfg.paramsErrorMessage("Unable to perform measure operation");
        cfg.executionErrorMessage("Error performing measure operation");

        new OperationTemplate(cfg) {
            protected AGSResponse doOperation(JSONObject params)
            {
                return isclient.handleRequest("", "measure", params,
                        createAGSInput(rreq));
            }
            protected Map<String, Object> requestAttributes(AGSResponse response)
            {
                return toMap("imageServiceClient", isclient,
                        "measureResponse", response.toResponseJson());
            }
        }.execute();
    }

    /**
     * Streams a single file of the service to the client as an attachment, without a view or
     * template. Either id or rasterId must be present, or a 404 is raised before the service is
     * contacted. The service reply supplies outputPath, an isURL flag, a download name and a
     * content type. The flag decides whether the bytes come from a URL or from a local file.
     */
    private void file(RRequest rreq, String serviceName)
        throws IOException, ServletException
    {
        ImageServiceClient isclient = new ImageServiceClient(serviceName);

        // All request parameters are converted and forwarded, not only id or rasterId.
        JSONObject params = rreq.paramsToJson();
        // The check only tests for presence, so an id of any value, even empty, passes on to the
        // service.
        if (!params.has("id") && !params.has("rasterId")) {
            throw new HttpException(404, "ID or Raster ID parameter missing.");
        }

        // file goes in the first slot with an empty operation name, the reverse of the operation
        // methods.
        AGSResponse response = isclient.handleRequest("file", "", params,
                createAGSInput(rreq));
        JSONObject jsonResponse = response.toResponseJson();

        boolean isUrl = bool(Boolean.valueOf(jsonResponse.optBoolean("isURL")), false);
        String outputPath = jsonResponse.optString("outputPath");
        // A missing name falls back to file, which becomes the attachment name in the header built
        // below.
        String name = jsonResponse.optString("name", "file");

        // An empty or absent outputPath leaves nothing to stream, so a 500 is raised after the
        // service call instead of sending an empty body.
        if (ClientUtil.isEmptyString(outputPath)) {
            throw new HttpException(500, "Error downloading file.");
        }

        // The content type is set before any bytes are written; a reply without contentType is
        // sent as application/octet-stream.
        rreq.getResponse().setContentType(jsonResponse.optString(
                    "contentType", "application/octet-stream"));

        // The name is wrapped in double quotes unchanged. For a name of scene.tif the header reads
        // attachment; filename="scene.tif".
        Map<String, Object> headers = toMap("Content-Disposition",
                "attachment; filename=\"" + name + "\"");
        if (isUrl) {
            // For URL output, the stream comes from java.net.URL.openStream and is passed to
            // writeResponse with the same headers as the file case.
            rreq.writeResponse(new URL(outputPath).openStream(), headers);
        } else {
            rreq.writeFile(new File(outputPath), headers);
        }
    }

    /**
     * Adds rasters through a POST-only operation. Any parameters named file followed by digits are
     * regrouped into one files array before the call. A form that sends file1, file2 and so on
     * therefore reaches the service as a single list.
     */
    private void add(RRequest rreq, String serviceName)
        throws IOException, ServletException
    {
        RView view = RView.newInstance(
                clientFilePath("/imageserver/addRasters.jsp"),
                "Add Rasters: (" + serviceName + ")");

        final ImageServiceClient isclient = new ImageServiceClient(serviceName);
        // The client is also put on the request before the template runs, not only through
        // requestAttributes, so it is there from the start of execution.
        rreq.set("imageServiceClient", isclient);

        final OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
        cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
        cfg.postOnly(true);
        cfg.paramsErrorMessage("Unable to perform add rasters operation");
        cfg.executionErrorMessage("Error performing add rasters operation");

        new OperationTemplate(cfg) {
            protected AGSResponse doOperation(JSONObject params)
            {
                // names() builds a new array, or returns null when the object has no keys, so
                // removing keys inside the loop does not disturb the iteration. A null params and
                // an empty one both give a length of zero and skip the loop.
                JSONArray paramNames = params == null ? null : params.names();
                int paramLen = paramNames == null ? 0 : paramNames.length();

                JSONArray files = new JSONArray();
                for (int i=0; i<paramLen; ++i) {
                    String paramName = paramNames.optString(i);
                    // The case-insensitive pattern needs at least one digit and nothing after it.
                    // file1 and FILE12 match; file, files and file1a stay as ordinary parameters.
                    if (paramName.matches("(?i)^file\\d+$")) {
                        // remove returns the removed value, so the value moves into files and the
                        // original key disappears. Example: {file1:"a", file2:"b", rasterType:"x"}
                        // becomes {rasterType:"x", files:["a","b"]}. The array order follows
                        // names(), not the numeric suffix.
                        files.put(params.remove(paramName));
                    }
                }
                // files is added only when at least one key matched, so a request without fileN
                // keys is forwarded unchanged.
                if (files.length() > 0) {
                    params.put("files", files);
                }

                return isclient.handleRequest("", "add", params,
                        createAGSInput(rreq));
            }
            protected Map<String, Object> requestAttributes(AGSResponse response)
            {
                return toMap("imageServiceClient", isclient,
                        "addRastersResponse", response.toResponseJson());
            }
        }.execute();
    }

    /**
     * Same POST-only flow and fileN regrouping as add, sending update instead. Unlike add, it does
     * not put the client on the request before the template runs.
     */
    private void update(RRequest rreq, String serviceName)
        throws IOException, ServletException
    {
        RView view = RView.newInstance(
                clientFilePath("/imageserver/update.jsp"),
                "Update Raster: (" + serviceName + ")");

        final ImageServiceClient isclient = new ImageServiceClient(serviceName);

        final OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
        cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
        cfg.postOnly(true);
        cfg.paramsErrorMessage("Unable to perform update raster operation");
        cfg.executionErrorMessage("Error performing update raster operation");

        new OperationTemplate(cfg) {
            protected AGSResponse doOperation(JSONObject params)
            {
                JSONArray paramNames = params == null ? null : params.names();
                int paramLen = paramNames == null ? 0 : paramNames.length();

                // Identical regrouping to add. For example, file3 and file7 end up as the two
                // entries of files and are no longer sent as separate keys.
                JSONArray files = new JSONArray();
                for (int i=0; i<paramLen; ++i) {
                    String paramName = paramNames.optString(i);
                    if (paramName.matches("(?i)^file\\d+$")) {
                        files.put(params.remove(paramName));
                    }
                }
                if (files.length() > 0) {
                    params.put("files", files);
                }

                return isclient.handleRequest("", "update", params,
                        createAGSInput(rreq));
            }
            protected Map<String, Object> requestAttributes(AGSResponse response)
            {
                return toMap("imageServiceClient", isclient,
                        "updateResponse", response.toResponseJson());
            }
        }.execute();
    }

    /**
     * POST-only raster deletion; params reach the service without any reshaping, and the reply
     * appears under deleteResponse.
     */
    private void delete(RRequest rreq, String serviceName)
        throws IOException, ServletException
    {
        RView view = RView.newInstance(
                clientFilePath("/imageserver/delete.jsp"),
                "Delete Rasters: (" + serviceName + ")");

        final ImageServiceClient isclient = new ImageServiceClient(serviceName);
        final OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
        cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
        cfg.postOnly(true);
        cfg.paramsErrorMessage("Unable to perform delete rasters operation");
        cfg.executionErrorMessage("Error performing delete rasters operation");

        new OperationTemplate(cfg) {
            protected AGSResponse doOperation(JSONObject params)
            {
                return isclient.handleRequest("", "delete", params,
                        createAGSInput(rreq));
            }
            protected Map<String, Object> requestAttributes(AGSResponse response)
            {
                return toMap("imageServiceClient", isclient,
                        "deleteResponse", response.toResponseJson());
            }
        }.execute();
    }

    /**
     * Download operation. It does not call postOnly, unlike add, update and delete. The reply
     * appears under downloadResponse; the bytes themselves are served by the separate file path.
     */
    private void download(RRequest rreq, String serviceName)
        throws IOException, ServletException
    {
        RView view = RView.newInstance(
                clientFilePath("/imageserver/download.jsp"),
                "Download Rasters: (" + serviceName + ")");

        final ImageServiceClient isclient = new ImageServiceClient(serviceName);
        final OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
        cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
        cfg.paramsErrorMessage("Unable to perform download rasters operation");
        cfg.executionErrorMessage("Error performing download rasters operation");

        new OperationTemplate(cfg) {
            protected AGSResponse doOperation(JSONObject params)
            {
                return isclient.handleRequest("", "download", params,
                        createAGSInput(rreq));
            }
            protected Map<String, Object> requestAttributes(AGSResponse response)
            {
                return toMap("imageServiceClient", isclient,
                        "downloadResponse", response.toResponseJson());
            }
        }.execute();
    }

    /**
     * Same flow, sending identify; the reply appears under identifyResponse.
     */
    private void identify(RRequest rreq, String serviceName)
        throws IOException, ServletException
    {
        RView view = RView.newInstance(
                clientFilePath("/imageserver/identify.jsp"),
                "Identify: (" + serviceName + ")");

        final ImageServiceClient isclient = new ImageServiceClient(serviceName);
        final OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
        cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
        cfg.paramsErrorMessage("Unable to perform identify operation");
        cfg.executionErrorMessage("Error performing identify operation");

        new OperationTemplate(cfg) {
            protected AGSResponse doOperation(JSONObject params)
            {
                return isclient.handleRequest("", "identify", params,
                        createAGSInput(rreq));
            }
            protected Map<String, Object> requestAttributes(AGSResponse response)
            {
                return toMap("imageServiceClient", isclient,
                        "identifyResponse", response.toResponseJson());
            }
        }.execute();
    }

    /**
     * Returns a JSON object combining the service's cache storage information and its spatial
     * reference domain. It uses StaticResourceTemplate with no view, so only JSON is offered and
     * there are no page attributes to provide.
     */
    private void cacheInfo(RRequest rreq, String serviceName)
        throws IOException, ServletException
    {
        final ImageServiceClient isclient = new ImageServiceClient(serviceName);
        final StaticResourceTemplate.Config cfg =new StaticResourceTemplate.Config(rreq, null);
        cfg.supportedFormats(RFormat.JSON);
        cfg.executionErrorMessage("Error performing cacheInfo operation");

        // An ETag from the service is attached only when security is enabled and the format is not
        // HTML. imageserver uses the same rule, while multiDimensionalInfo and rasterFunctionInfos
        // set it unconditionally.
        if (rreq.isSecurityEnabled() && rreq.getFormat() != RFormat.HTML) {
            cfg.etag(isclient.getServiceETag());
        }

        new StaticResourceTemplate(cfg) {
            protected Map<String, Object> requestAttributes(JSONObject response)
            {
                return null;
            }
            protected JSONObject doResource()
            {
                // Builds {storageInfo: ..., spatialReferenceDomain: ...} from two separate client
                // calls. JSONObject.put with a null value removes the key, so a part the client
                // returns as null is simply absent from the result.
                JSONObject cacheInfo = new JSONObject();
                JSONObject storageInfo = isclient.getCacheStorageInfo();
                cacheInfo.put("storageInfo", storageInfo);
                JSONObject spatialReferenceDomain= isclient.getSpatialReferenceDomain();
                cacheInfo.put("spatialReferenceDomain", spatialReferenceDomain);
                return cacheInfo;
            }
        }.execute();
    }

    /**
     * Same flow, sending query; the reply appears under queryResponse.
     */
    private void query(RRequest rreq, String serviceName)
        throws IOException, ServletException
    {
        RView view = RView.newInstance(
                clientFilePath("/imageserver/query.jsp"),
                "Query: (" + serviceName + ")");

        final ImageServiceClient isclient = new ImageServiceClient(serviceName);
        final OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
        cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
        cfg.paramsErrorMessage("Unable to perform query operation");
        cfg.executionErrorMessage("Error performing query operation");

        new OperationTemplate(cfg) {
            protected AGSResponse doOperation(JSONObject params)
            {
                return isclient.handleRequest("", "query", params, createAGSInput(rreq));
            }
            protected Map<String, Object> requestAttributes(AGSResponse response)
            {
                return toMap("imageServiceClient", isclient, "queryResponse", response.toResponseJson());
            }
        }.execute();
    }

    /**
     * Exports an image of the service. Besides HTML and JSON it offers IMAGE and KMZ. KMZ output
     * is written through its own JSP; every other format gets cache-control headers and then the
     * template's default handling.
     */
    private void exportImage(RRequest rreq, final String serviceName)
        throws IOException, ServletException
    {
        RView view = RView.newInstance(
                clientFilePath("/imageserver/exportImage.jsp"),
                "Export Image (" + serviceName + ")");

        final ImageServiceClient isclient = new ImageServiceClient(serviceName);
        // Put on the request before execution, so it is present for every format, including the
        // KMZ branch that skips the default response handling.
        rreq.set("imageServiceClient", isclient);

        OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
        cfg.supportedFormats(RFormat.HTML, RFormat.JSON, RFormat.IMAGE, RFormat.KMZ);
        cfg.paramsErrorMessage("Unable to export image");
        cfg.executionErrorMessage("Error exporting image");
        // The MIME type comes from the raw format parameter, with a default of jpgpng. This
        // matches the default paramsCheck fills in, so a request without format gets the same type
        // in the header as in the service call.
        cfg.imageContentType(ClientUtil.getImageMimeType(
                    rreq.param("format", "jpgpng")));
        new OperationTemplate(cfg) {
            // Adjusts params before the call. A missing bbox is reported through addErrorMessage
            // without throwing, while size and format receive defaults. Example:
            // {bbox:"0,0,10,10"} is sent as {bbox:"0,0,10,10", size:"400,400", format:"jpgpng"}.
            // Values the caller supplied are kept.
            protected void paramsCheck(JSONObject params)
            {
                if (!params.has("bbox")) {
                    rreq.addErrorMessage("bbox must be specified");
                }
                if (!params.has("size")) {
                    params.put("size", "400,400");
                }
                if (!params.has("format")) {
                    params.put("format", "jpgpng");
                }

                // Any imageSR the caller sent is overwritten for KMZ, whatever its value.
                if (rreq.getFormat() == RFormat.KMZ) {
                    // KMZ results use a WGS84 image SR.
                    params.put("imageSR", 4326);
                }
            }
            protected AGSResponse doOperation(JSONObject params)
            {
                return isclient.handleRequest("", "exportImage", params, createAGSInput(rreq));
            }
            protected Map<String, Object> requestAttributes(AGSResponse response)
            {
                return toMap("imageServiceClient", isclient, "exportResponse", response.toResponseJson());
            }
            // For KMZ, the response JSON is placed on the request and exportImageKMZ.jsp writes a
            // download named exportImage.kmz; super is not called on this path. Other formats
            // first receive cache-control headers derived from the client, then the inherited
            // handling.
            protected void handleResponse(AGSResponse response)
                throws ServletException, IOException
            {
                if (rreq.getFormat() == RFormat.KMZ) {
                    rreq.set("exportResponse", response.toResponseJson());
                    ClientAppUtil.writeKmzResponseFromJsp(rreq,
                            clientFilePath("/imageserver/exportImageKMZ.jsp"),
                            "exportImage.kmz");
                } else {
                    ClientAppUtil.setCacheControlHeaders(isclient, rreq);
                    super.handleResponse(response);
                }
            }
        }.execute();
    }

    /**
     * POST-only, JSON-only call with no view. It forbids an empty query string and gathers params,
     * settings shared with updateView, updateViewProperties and deleteView. With no page to
     * render, requestAttributes returns null.
     */
    private void createView(RRequest rreq, final String serviceName)
        throws IOException, ServletException
    {
        final ImageServiceClient isclient = new ImageServiceClient(serviceName);
        final OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, null);
        cfg.supportedFormats(RFormat.JSON);
        cfg.postOnly(true);
        cfg.emptyQueryStringAllowed(false);
        cfg.gatherParams(true);
        cfg.paramsErrorMessage("Unable to perform createView operation");
        cfg.executionErrorMessage("Error performing createView operation");

        new OperationTemplate(cfg) {
            protected AGSResponse doOperation(JSONObject params)
            {
                return isclient.handleRequest("", "createView", params, createAGSInput(rreq));
            }
            protected Map<String, Object> requestAttributes(AGSResponse response)
            {
                return null;
            }
        }.execute();
    }

    /**
     * Same settings as createView, but it first clears cached entries for the view named in the
     * view parameter, then sends updateViewProperties.
     */
    private void updateViewProperties(RRequest rreq, final String serviceName)
        throws IOException, ServletException
    {
        final ImageServiceClient isclient = new ImageServiceClient(serviceName);
        final OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, null);
        cfg.supportedFormats(RFormat.JSON);
        cfg.postOnly(true);
        cfg.emptyQueryStringAllowed(false);
        cfg.gatherParams(true);
        cfg.paramsErrorMessage("Unable to perform updateViewProperties operation");
        cfg.executionErrorMessage("Error performing updateViewProperties operation");

        new OperationTemplate(cfg) {
            protected AGSResponse doOperation(JSONObject params)
            {
                // The view parameter is read raw from the request, not from params, and parsed as
                // JSON. Malformed JSON makes the JSONObject constructor throw a JSONException
                // before the service is called.
                String viewJson  = rreq.param("view", null);
                String viewId = null;
                if (!isEmptyString(viewJson)) {
                    JSONObject jsonObj = new JSONObject(viewJson);
                    // optString returns an empty string when viewId is absent, so viewId stays
                    // null only when the view parameter itself is empty or missing.
                    viewId = jsonObj != null ? jsonObj.optString("viewId") : null;
                }
                // Drop cached entries of the updated view
                if (CacheFactory.getCache() != null && viewId != null) {
                    // The key joins a fixed prefix, the service name and the view id. For service
                    // Land/Ortho and viewId v2 it is imageserver:Land/Ortho/v2. Clearing happens
                    // before the update is sent, so the entries are dropped even if the service
                    // call then fails.
                    CacheFactory.getCache().clear("imageserver:" + serviceName + "/" + viewId);
                }
                return isclient.handleRequest("", "updateViewProperties", params, createAGSInput(rreq));
            }
            protected Map<String, Object> requestAttributes(AGSResponse response)
            {
                return null;
            }
        }.execute();
    }

    /**
     * POST-only, JSON-only deletion of a view. Unlike updateViewProperties, it does not touch the
     * cache.
     */
    private void deleteView(RRequest rreq, final String serviceName)
        throws IOException, ServletException
    {
        final ImageServiceClient isclient = new ImageServiceClient(serviceName);
        final OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, null);
        cfg.supportedFormats(RFormat.JSON);
        cfg.postOnly(true);
        cfg.emptyQueryStringAllowed(false);
        cfg.gatherParams(true);
        cfg.paramsErrorMessage("Unable to perform deleteView operation");
        cfg.executionErrorMessage("Error performing deleteView operation");

        new OperationTemplate(cfg) {
            protected AGSResponse doOperation(JSONObject params)
            {
                return isclient.handleRequest("", "deleteView", params, createAGSInput(rreq));
            }
            protected Map<String, Object> requestAttributes(AGSResponse response)
            {
                return null;
            }
        }.execute();
    }


    /**
     * POST-only, JSON-only view update. It sends params as gathered and clears no cache entries,
     * unlike updateViewProperties.
     */
    private void updateView(RRequest rreq, final String serviceName)
        throws IOException, ServletException
    {
        final ImageServiceClient isclient = new ImageServiceClient(serviceName);
        final OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, null);
        cfg.supportedFormats(RFormat.JSON);
        cfg.postOnly(true);
        cfg.emptyQueryStringAllowed(false);
        cfg.gatherParams(true);
        cfg.paramsErrorMessage("Unable to perform updateView operation");
        cfg.executionErrorMessage("Error performing updateView operation");

        new OperationTemplate(cfg) {
            protected AGSResponse doOperation(JSONObject params)
            {
                return isclient.handleRequest("", "updateView", params, createAGSInput(rreq));
            }
            protected Map<String, Object> requestAttributes(AGSResponse response)
            {
                return null;
            }
        }.execute();
    }

    /**
     * Renders the service root resource, then writes an audit event. It adds links to the view
     * according to the service's capabilities and accepts HTML, JSON, KMZ, JSAPI and LAYER. The
     * overrides produce the JSON, and handleOtherResponse writes the LAYER, KMZ and JSAPI outputs
     * itself.
     */
    private void imageserver(RRequest rreq, String serviceName)
        throws IOException, ServletException
    {
        RView view = RView.newInstanceWithDefaultJsonUrl(
                clientFilePath("/imageserver/imageserver.jsp"),
                serviceName + " (ImageServer)");
        final ImageServiceClient isclient = new ImageServiceClient(serviceName);
        // The SOAP link appears for every service that is not tiles-only; WMS and WCS depend on
        // the named extensions, and WMTS on the service being cached. Example: a cached service
        // with only WMSServer gets SOAP, WMS and WMTS links.
        if (!isclient.isTilesOnlyService()) {
            view.addLink(new RLink("SOAP", ClientUrlUtil.soapService(rreq) + "?wsdl"));
        }
        if (isclient.supportsExtension("WMSServer")) {
            view.addLink(new RLink("WMS", ClientUrlUtil.soapService(rreq)
                        + "/WMSServer?request=GetCapabilities&service=WMS"));
        }
        if (isclient.supportsExtension("WCSServer")) {
            view.addLink(new RLink("WCS", ClientUrlUtil.soapService(rreq)
                        + "/WCSServer?request=GetCapabilities&service=WCS"));
        }
        if (isclient.isCached()) {
            // WMTS is built from the REST service URL, not the SOAP URL used by the three links
            // above.
            view.addLink(new RLink("WMTS", ClientUrlUtil.service(rreq)
                        + "/WMTS/1.0.0/WMTSCapabilities.xml"));
        }

        StaticResourceTemplate.Config cfg = new StaticResourceTemplate.Config(rreq, view);
        cfg.supportedFormats(RFormat.HTML, RFormat.JSON, RFormat.KMZ, RFormat.JSAPI, RFormat.LAYER);

        if (rreq.isSecurityEnabled() && rreq.getFormat() != RFormat.HTML) {
            cfg.etag(isclient.getServiceETag());
        }

        // Read before the template runs so the anonymous class can capture it. A null result
        // leaves supportedExtensions out of the attributes.
        final JSONArray supportedExtensions = isclient.getSupportedExtensionNames();

        new StaticResourceTemplate(cfg) {
            protected Map<String, Object> requestAttributes(JSONObject response)
            {
                Map<String, Object> attrs
                    = toMap("imageServiceClient", isclient, "serviceInfo", response);
                if (supportedExtensions != null) {
                    attrs.put("supportedExtensions", supportedExtensions);
                }
                return attrs;
            }
            protected JSONObject doResource()
            {
                // A renderingRule or raster parameter makes the resource depend on the request.
                // The service is then asked with all parameters, and the answer goes through
                // getNonCachedImageServerJSON. Otherwise, or when that call returns null, the
                // standard imageServiceResource is returned.
                if (!isEmptyString(rreq.param("renderingRule"))
                        || !isEmptyString(rreq.param("raster")))
                {
                    // request specific json
                    AGSResponse agsResponse = null;
                    agsResponse = isclient.handleRequest("", "", rreq.paramsToJson(),
                            createAGSInput(rreq));
                    if (agsResponse != null) {
                        return isclient.getNonCachedImageServerJSON(agsResponse);
                    }
                }

                return isclient.imageServiceResource();
            }
            protected void handleOtherResponse(JSONObject response)
                throws ServletException, IOException
            {
                String fname = null;
                String jspPage = "/imageserver/imageserverJSAPI.jsp";
                // Picks the output by format. LAYER and KMZ are written directly as downloads, and
                // every other format reaching here, JSAPI included, is forwarded to
                // imageserverJSAPI.jsp.
                switch (rreq.getFormat()) {
                    case LAYER:
                        JSONObject json = new JSONObject();
                        // The layer request carries only v, when given, and a secure flag of
                        // "true" or "false"; no other request parameters are passed to the
                        // service.
                        if (!isEmptyString(rreq.param("v"))) {
                            json.put("v", rreq.param("v"));
                        }
                        // Send secure="true" If user is present
                        if (ClientAppUtil.isUserPresentInRequest(rreq)) {
                            json.put("secure", "true");
                        } else {
                            json.put("secure", "false");
                        }
                        AGSResponse agsResponse = isclient.handleRequest("", "", json,
                                createAGSInput(rreq));
                        // Slashes and spaces become underscores so the service name can serve as a
                        // file name. For example, Imagery/Land Cover yields
                        // Imagery_Land_Cover.lyr.
                        fname = serviceName.replace('/', '_').replace(' ', '_');
                        // The raw bytes of the service reply are sent as an attachment with a
                        // generic binary content type.
                        rreq.writeByteArrayResponse(agsResponse.getResponse(),
                                RUtil.toMap("Content-Type", "application/octet-stream",
                                    "Content-Disposition", "attachment; filename=\""
                                    + fname + ".lyr\""));
                        break;
                    case KMZ:
                        // Same name mangling as the layer case, so Imagery/Land Cover yields
                        // Imagery_Land_Cover.kmz, rendered from imageserverKMZ.jsp.
                        fname = serviceName.replace('/', '_').replace(' ', '_');
                        ClientAppUtil.writeKmzResponseFromJsp(rreq,
                                clientFilePath("/imageserver/imageserverKMZ.jsp"),
                                fname + ".kmz");
                        break;
                    default:
                        // JSAPI and other formats, forward to jspPage
                        rreq.getRequest().getRequestDispatcher(clientFilePath(jspPage))
                            .forward(rreq.getRequest(), rreq.getResponse());
                        break;
                }
            }
        }.execute();

        // The audit event is logged after execute returns, so it follows the response for every
        // format. An exception thrown by execute skips it.
        HttpServletRequest request = rreq.getRequest();
        String username = rreq.getUserName();
        // The version label is a fixed string formatted into the event, not read from the request
        // or the service.
        String version = String.format("ArcGIS for Server %s", "12.0");
        String userAgent = null;
        // Without a servlet request the user agent stays null and is passed on as null; the user
        // name comes from the request object either way.
        if (request != null) {
            userAgent = RequestUtil.getHeaderIgnoreCase("User-Agent", request);
        }
        AuditUtil.logServiceAccessEvent(request, version, username, userAgent);
    }

    /**
     * Serves option=footprints. It places the service resource and its item info on the request,
     * names the inner page through the jspPage attribute, and renders callback.jsp as a JSON
     * response.
     */
    private void getFeatureCollection(RRequest rreq, final String serviceName)
        throws ServletException, IOException
    {
        ImageServiceClient client = new ImageServiceClient(serviceName);
        rreq.set("serviceInfo", client.imageServiceResource());
        rreq.set("itemInfo", client.getItemInfo());
        rreq.set("jspPage",  "/includes/featureCollection.jsp");
        ClientAppUtil.writeJsonResponseFromJsp(rreq, clientFilePath("/includes/callback.jsp"));
    }

    /**
     * Legend is requested with legend in the first slot and an empty operation. gatherParams(true)
     * is set here, unlike the other read operations, and the reply appears under the plain key
     * legend.
     */
    private void legend(RRequest rreq, final String serviceName)
        throws IOException, ServletException
    {
        RView view = RView.newInstance(
                clientFilePath("/imageserver/legend.jsp"),
                "Legend: (" + serviceName + ")");

        final ImageServiceClient isclient = new ImageServiceClient(serviceName);
        final OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
        cfg.gatherParams(true);
        cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
        cfg.paramsErrorMessage("Unable to perform legend operation");
        cfg.executionErrorMessage("Error performing legend operation");

        new OperationTemplate(cfg) {
            protected AGSResponse doOperation(JSONObject params)
            {
                return isclient.handleRequest("legend", "", params, createAGSInput(rreq));
            }
            protected Map<String, Object> requestAttributes(AGSResponse response)
            {
                return toMap("imageServiceClient", isclient, "legend", response.toResponseJson());
            }
        }.execute();
    }

    /**
     * Same flow, sending getSamples; the reply appears under getSamplesResponse.
     */
    private void getSamples(RRequest rreq, final String serviceName)
        throws IOException, ServletException
    {
        RView view = RView.newInstance(
                clientFilePath("/imageserver/getSamples.jsp"),
                "Get Samples: (" + serviceName + ")");

        final ImageServiceClient isclient = new ImageServiceClient(serviceName);
        final OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
        cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
        cfg.paramsErrorMessage("Unable to perform getSamples operation");
        cfg.executionErrorMessage("Error performing getSamples operation");

        new OperationTemplate(cfg) {
            protected AGSResponse doOperation(JSONObject params)
            {
                return isclient.handleRequest("", "getSamples", params, createAGSInput(rreq));
            }
            protected Map<String, Object> requestAttributes(AGSResponse response)
            {
                return toMap("imageServiceClient", isclient, "getSamplesResponse", response.toResponseJson());
            }
        }.execute();
    }

    /**
     * Same flow, sending computeClassStatistics; the reply appears under
     * computeClassStatisticsResponse.
     */
    private void computeClassStatistics(RRequest rreq, String serviceName)
        throws IOException, ServletException
    {
        RView view = RView.newInstance(
                clientFilePath("/imageserver/computeClassStatistics.jsp"),
                "Compute Class Statistics: (" + serviceName + ")");

        final ImageServiceClient isclient = new ImageServiceClient(serviceName);
        final OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
        cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
        cfg.paramsErrorMessage("Unable to perform computeClassStatistics operation");
        cfg.executionErrorMessage("Error performing computeClassStatistics operation");

        new OperationTemplate(cfg) {
            protected AGSResponse doOperation(JSONObject params)
            {
                return isclient.handleRequest("", "computeClassStatistics", params, createAGSInput(rreq));
            }
            protected Map<String, Object> requestAttributes(AGSResponse response)
            {
                return toMap("imageServiceClient", isclient, "computeClassStatisticsResponse", response.toResponseJson());
            }
        }.execute();
    }

    /**
     * Same flow, sending computeTiePoints; the reply appears under computeTiePointsResponse.
     */
    private void computeTiePoints(RRequest rreq, String serviceName)
        throws IOException, ServletException
    {
        RView view = RView.newInstance(
                clientFilePath("/imageserver/computeTiePoints.jsp"),
                "Compute Tie Points: (" + serviceName + ")");

        final ImageServiceClient isclient = new ImageServiceClient(serviceName);
        final OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
        cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
        cfg.paramsErrorMessage("Unable to perform computeTiePoints operation");
        cfg.executionErrorMessage("Error performing computeTiePoints operation");

        new OperationTemplate(cfg) {
            protected AGSResponse doOperation(JSONObject params)
            {
                return isclient.handleRequest("", "computeTiePoints", params, createAGSInput(rreq));
            }

            protected Map<String, Object> requestAttributes(AGSResponse response)
            {
                return toMap("imageServiceClient", isclient, "computeTiePointsResponse", response.toResponseJson());
            }
        }.execute();
    }

    /**
     * Static resource read from multidimensionalInfo with all request parameters. The ETag is set
     * regardless of security or format. createAGSInput is used in its three-argument form, as in
     * rasterFunctionInfos.
     */
    private void multiDimensionalInfo(RRequest rreq, String serviceName)
        throws IOException, ServletException
    {
        RView view = RView.newInstanceWithDefaultJsonUrl(
                clientFilePath("/imageserver/multiDimensionalInfo.jsp"),
                serviceName + " (ImageServer)");
        final ImageServiceClient isclient = new ImageServiceClient(serviceName);

        StaticResourceTemplate.Config cfg = new StaticResourceTemplate.Config(rreq, view);
        cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
        cfg.etag(isclient.getServiceETag());

        new StaticResourceTemplate(cfg) {
            protected Map<String, Object> requestAttributes(JSONObject response)
            {
                return toMap("imageServiceClient", isclient, "multiDimensionalInfo", response);
            }
            protected JSONObject doResource()
            {
                // The name goes in the first slot with an empty operation, and the reply's JSON
                // becomes the resource itself.
                AGSResponse agsResponse = isclient.handleRequest("multidimensionalInfo", "", rreq.paramsToJson(),
                        createAGSInput(rreq, null, false));
                return agsResponse.toResponseJson();
            }
        }.execute();
    }

    /**
     * Same shape as multiDimensionalInfo, reading rasterFunctionInfos; the JSON is exposed to the
     * page under that same key.
     */
    private void rasterFunctionInfos(RRequest rreq, String serviceName)
        throws IOException, ServletException
    {
        RView view = RView.newInstanceWithDefaultJsonUrl(
                clientFilePath("/imageserver/rasterFunctionInfos.jsp"),
                serviceName + " (ImageServer)");
        final ImageServiceClient isclient = new ImageServiceClient(serviceName);

        StaticResourceTemplate.Config cfg = new StaticResourceTemplate.Config(rreq, view);
        cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
        cfg.etag(isclient.getServiceETag());

        new StaticResourceTemplate(cfg) {
            protected Map<String, Object> requestAttributes(JSONObject response)
            {
                return toMap("imageServiceClient", isclient, "rasterFunctionInfos", response);
            }
            protected JSONObject doResource()
            {
                AGSResponse agsResponse = isclient.handleRequest("rasterFunctionInfos", "", rreq.paramsToJson(),
                        createAGSInput(rreq, null, false));
                return agsResponse.toResponseJson();
            }
        }.execute();
    }

    /**
     * Same flow, sending queryBoundary; it is reached only from the second dispatch tier, after
     * the footprints check.
     */
    private void queryBoundary(RRequest rreq, final String serviceName)
        throws IOException, ServletException
    {
        RView view = RView.newInstance(
                clientFilePath("/imageserver/queryBoundary.jsp"),
                "Query Boundary: (" + serviceName + ")");

        final ImageServiceClient isclient = new ImageServiceClient(serviceName);
        final OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
        cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
        cfg.paramsErrorMessage("Unable to perform queryBoundary operation");
        cfg.executionErrorMessage("Error performing queryBoundary operation");

        new OperationTemplate(cfg) {
            protected AGSResponse doOperation(JSONObject params)
            {
                return isclient.handleRequest("", "queryBoundary", params, createAGSInput(rreq));
            }
            protected Map<String, Object> requestAttributes(AGSResponse response)
            {
                return toMap("imageServiceClient", isclient, "queryBoundaryResponse", response.toResponseJson());
            }
        }.execute();
    }

    /**
     * Same flow, sending queryGPSInfo; the reply appears under queryGPSInfoResponse.
     */
    private void queryGPSInfo(RRequest rreq, final String serviceName)
        throws IOException, ServletException
    {
        RView view = RView.newInstance(
                clientFilePath("/imageserver/queryGPSInfo.jsp"),
                "Query GPS Info: (" + serviceName + ")");

        final ImageServiceClient isclient = new ImageServiceClient(serviceName);
        final OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
        cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
        cfg.paramsErrorMessage("Unable to perform queryGPSInfo operation");
        cfg.executionErrorMessage("Error performing queryGPSInfo operation");

        new OperationTemplate(cfg) {
            protected AGSResponse doOperation(JSONObject params)
            {
                return isclient.handleRequest("", "queryGPSInfo", params, createAGSInput(rreq));
            }
            protected Map<String, Object> requestAttributes(AGSResponse response)
            {
                return toMap("imageServiceClient", isclient, "queryGPSInfoResponse", response.toResponseJson());
            }
        }.execute();
    }

    /**
     * Serves the find operation, whose name differs from this method's. The reply appears under
     * findResponse.
     */
    private void findImages(RRequest rreq, final String serviceName)
        throws IOException, ServletException
    {
        RView view = RView.newInstance(
                clientFilePath("/imageserver/findImages.jsp"),
                "Find images: (" + serviceName + ")");

        final ImageServiceClient isclient = new ImageServiceClient(serviceName);
        final OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
        cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
        cfg.paramsErrorMessage("Unable to perform find operation");
        cfg.executionErrorMessage("Error performing find operation");

        new OperationTemplate(cfg) {
            protected AGSResponse doOperation(JSONObject params)
            {
                return isclient.handleRequest("", "find", params, createAGSInput(rreq));
            }
            protected Map<String, Object> requestAttributes(AGSResponse response)
            {
                return toMap("imageServiceClient", isclient, "findResponse", response.toResponseJson());
            }
        }.execute();
    }

    /**
     * Same flow, sending getImageUrl; the reply appears under getImageUrlResponse.
     */
    private void getImageUrl(RRequest rreq, final String serviceName)
        throws IOException, ServletException
    {
        RView view = RView.newInstance(
                clientFilePath("/imageserver/getImageUrl.jsp"),
                "Get image url: (" + serviceName + ")");

        final ImageServiceClient isclient = new ImageServiceClient(serviceName);
        final OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
        cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
        cfg.paramsErrorMessage("Unable to perform getImageUrl operation");
        cfg.executionErrorMessage("Error performing getImageUrl operation");

        new OperationTemplate(cfg) {
            protected AGSResponse doOperation(JSONObject params)
            {
                return isclient.handleRequest("", "getImageUrl", params, createAGSInput(rreq));
            }
            protected Map<String, Object> requestAttributes(AGSResponse response)
            {
                return toMap("imageServiceClient", isclient, "getImageUrlResponse", response.toResponseJson());
            }
        }.execute();
    }

    /**
     * Same flow, sending imageToMap; the reply appears under imageToMapResponse.
     */
    private void imageToMap(RRequest rreq, final String serviceName)
        throws IOException, ServletException
    {
        RView view = RView.newInstance(
                clientFilePath("/imageserver/imageToMap.jsp"),
                "Image to map: (" + serviceName + ")");

        final ImageServiceClient isclient = new ImageServiceClient(serviceName);
        final OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
        cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
        cfg.paramsErrorMessage("Unable to perform imageToMap operation");
        cfg.executionErrorMessage("Error performing imageToMap operation");

        new OperationTemplate(cfg) {
            protected AGSResponse doOperation(JSONObject params)
            {
                return isclient.handleRequest("", "imageToMap", params, createAGSInput(rreq));
            }
            protected Map<String, Object> requestAttributes(AGSResponse response)
            {
                return toMap("imageServiceClient", isclient, "imageToMapResponse", response.toResponseJson());
            }
        }.execute();
    }

    /**
     * Same flow, sending mapToImage; the reply appears under mapToImageResponse.
     */
    private void mapToImage(RRequest rreq, final String serviceName)
        throws IOException, ServletException
    {
        RView view = RView.newInstance(
                clientFilePath("/imageserver/mapToImage.jsp"),
                "Map to image: (" + serviceName + ")");

        final ImageServiceClient isclient = new ImageServiceClient(serviceName);
        final OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
        cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
        cfg.paramsErrorMessage("Unable to perform mapToImage operation");
        cfg.executionErrorMessage("Error performing mapToImage operation");

        new OperationTemplate(cfg) {
            protected AGSResponse doOperation(JSONObject params)
            {
                return isclient.handleRequest("", "mapToImage", params, createAGSInput(rreq));
            }
            protected Map<String, Object> requestAttributes(AGSResponse response)
            {
                return toMap("imageServiceClient", isclient, "mapToImageResponse", response.toResponseJson());
            }
        }.execute();
    }

    /**
     * Same flow, sending measureFromImage; the reply appears under measureFromImageResponse.
     */
    private void measureFromImage(RRequest rreq, final String serviceName)
        throws IOException, ServletException
    {
        RView view = RView.newInstance(
                clientFilePath("/imageserver/measureFromImage.jsp"),
                "Measure from image: (" + serviceName + ")");

        final ImageServiceClient isclient = new ImageServiceClient(serviceName);
        final OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
        cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
        cfg.paramsErrorMessage("Unable to perform measureFromImage operation");
        cfg.executionErrorMessage("Error performing measureFromImage operation");

        new OperationTemplate(cfg) {
            protected AGSResponse doOperation(JSONObject params)
            {
                return isclient.handleRequest("", "measureFromImage", params, createAGSInput(rreq));
            }
            protected Map<String, Object> requestAttributes(AGSResponse response)
            {
                return toMap("imageServiceClient", isclient, "measureFromImageResponse", response.toResponseJson());
            }
        }.execute();
    }

    /**
     * Same flow, sending imageToMapMultiray; the reply appears under imageToMapMultirayResponse.
     */
    private void imageToMapMultiray(RRequest rreq, final String serviceName)
        throws IOException, ServletException
    {
        RView view = RView.newInstance(
                clientFilePath("/imageserver/imageToMapMultiray.jsp"),
                "Image to map multiray: (" + serviceName + ")");

        final ImageServiceClient isclient = new ImageServiceClient(serviceName);
        final OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
        cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
        cfg.paramsErrorMessage("Unable to perform imageToMapMultiray operation");
        cfg.executionErrorMessage("Error performing imageToMapMultiray operation");

        new OperationTemplate(cfg) {
            protected AGSResponse doOperation(JSONObject params)
            {
                return isclient.handleRequest("", "imageToMapMultiray", params, createAGSInput(rreq));
            }
            protected Map<String, Object> requestAttributes(AGSResponse response)
            {
                return toMap("imageServiceClient", isclient, "imageToMapMultirayResponse", response.toResponseJson());
            }
        }.execute();
    }

    /**
     * Same flow, sending validate; the reply appears under validateResponse.
     */
    private void validate(RRequest rreq, String serviceName)
        throws IOException, ServletException
    {
        RView view = RView.newInstance(
                clientFilePath("/imageserver/validate.jsp"),
                "Validate : (" + serviceName + ")");

        final ImageServiceClient isclient = new ImageServiceClient(serviceName);
        final OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
        cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
        cfg.paramsErrorMessage("Unable to perform validate operation");
        cfg.executionErrorMessage("Error performing validate operation");

        new OperationTemplate(cfg) {
            protected AGSResponse doOperation(JSONObject params)
            {
                return isclient.handleRequest("", "validate", params,
                        createAGSInput(rreq));
            }
            protected Map<String, Object> requestAttributes(AGSResponse response)
            {
                return toMap("imageServiceClient", isclient,
                        "validateResponse", response.toResponseJson());
            }
        }.execute();
    }

    /**
     * Same flow, sending calculateVolume. Its error messages spell the name with a capital C.
     */
    private void calculateVolume(RRequest rreq, String serviceName)
        throws IOException, ServletException
    {
        RView view = RView.newInstance(
                clientFilePath("/imageserver/calculateVolume.jsp"),
                "Calculate Volume : (" + serviceName + ")");

        final ImageServiceClient isclient = new ImageServiceClient(serviceName);
        final OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
        cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
        cfg.paramsErrorMessage("Unable to perform CalculateVolume operation");
        cfg.executionErrorMessage("Error performing CalculateVolume operation");

        new OperationTemplate(cfg) {
            protected AGSResponse doOperation(JSONObject params)
            {
                return isclient.handleRequest("", "calculateVolume", params,
                        createAGSInput(rreq));
            }
            protected Map<String, Object> requestAttributes(AGSResponse response)
            {
                // calculateVolume, computeAngles and computePixelLocation all use the generic key
                // jsonResponse instead of a per-operation name.
                return toMap("imageServiceClient", isclient,
                        "jsonResponse", response.toResponseJson());
            }
        }.execute();
    }

    /**
     * Same flow, sending computeAngles; the reply appears under jsonResponse.
     */
    private void computeAngles(RRequest rreq, String serviceName)
        throws IOException, ServletException
    {
        RView view = RView.newInstance(
                clientFilePath("/imageserver/computeAngles.jsp"),
                "Compute Angles : (" + serviceName + ")");

        final ImageServiceClient isclient = new ImageServiceClient(serviceName);
        final OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
        cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
        cfg.paramsErrorMessage("Unable to perform computeAngles operation");
        cfg.executionErrorMessage("Error performing computeAngles operation");

        new OperationTemplate(cfg) {
            protected AGSResponse doOperation(JSONObject params)
            {
                return isclient.handleRequest("", "computeAngles", params,
                        createAGSInput(rreq));
            }
            protected Map<String, Object> requestAttributes(AGSResponse response)
            {
                return toMap("imageServiceClient", isclient,
                        "jsonResponse", response.toResponseJson());
            }
        }.execute();
    }

    /**
     * Same flow, sending computePixelLocation; the reply appears under jsonResponse, like the two
     * operations above it.
     */
    private void computePixelLocation(RRequest rreq, String serviceName)
            throws IOException, ServletException
    {
        RView view = RView.newInstance(
                clientFilePath("/imageserver/computePixelLocation.jsp"),
                "Compute Pixel Location : (" + serviceName + ")");

        final ImageServiceClient isclient = new ImageServiceClient(serviceName);
        final OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
        cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
        cfg.paramsErrorMessage("Unable to perform computePixelLocation operation");
        cfg.executionErrorMessage("Error performing computePixelLocation operation");

        new OperationTemplate(cfg) {
            protected AGSResponse doOperation(JSONObject params)
            {
                return isclient.handleRequest("", "computePixelLocation", params,
                        createAGSInput(rreq));
            }
            protected Map<String, Object> requestAttributes(AGSResponse response)
            {
                return toMap("imageServiceClient", isclient,
                        "jsonResponse", response.toResponseJson());
            }
        }.execute();
    }
}
