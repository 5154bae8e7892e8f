/*
 * Routes ArcGIS map-service REST requests to one handler per operation and renders each result as
 * HTML, JSON, image, KMZ, layer file or other supported formats. service() reads the serviceName
 * and jobId URL tokens, picks the first matching operation in a fixed order, and otherwise falls
 * back to the service or job-result resource page. Each handler builds a MapServiceClient for the
 * named service and fills an OperationTemplate or StaticResourceTemplate Config with the view,
 * allowed formats, error messages and ETag. It then runs an anonymous subclass whose hooks do the
 * work: doOperation or doResource produces the result, requestAttributes exposes values to the JSP
 * view, and optional overrides change the response writing. Handlers keep no shared fields, so
 * values reach the JSP pages only through rreq attributes set during the call.
 */
package com.esri.arcgis.rest.handler.mapserver;

import com.esri.arcgis.discovery.util.StringUtil;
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
import com.esri.arcgis.rest.server.mapserver.MapServiceClient;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no fields; every handler keeps its per-request state in locals captured by anonymous
 * template subclasses or in rreq attributes.
 */
public class MapServerHandler implements RHandler {

    /**
     * Dispatch order matters: the first matching branch wins and returns, so a request naming both
     * export and another operation runs only export. When no operation or option matches, the
     * request is treated as a plain resource request.
     */
    @Override
    public void service(RRequest rreq) throws IOException, ServletException {
        // Either token may be null; jobId is set when the map service is reached as a job result,
        // and it selects the "jobs/<jobId>" resource path in the handlers that take it.
        String serviceName = rreq.getNamedToken("serviceName");
        String jobId = rreq.getNamedToken("jobId");

        // Check for specific operations
        if (rreq.isOperation("export")) {
            // export, identify and find accept the job id, so they can run against a job result;
            // the operations below run only against the service root.
            export(rreq, serviceName, jobId);
            return;
        }
        if (rreq.isOperation("identify")) {
            identify(rreq, serviceName, jobId);
            return;
        }
        if (rreq.isOperation("find")) {
            find(rreq, serviceName, jobId);
            return;
        }
        if (rreq.isOperation("generateKml")) {
            generateKml(rreq, serviceName);
            return;
        }
        if (rreq.isOperation("cacheInfo")) {
            cacheInfo(rreq, serviceName);
            return;
        }
        // Unlike the other branches, this one keys on a query parameter, not the operation name.
        // Any request carrying returnUpdates, whatever its value, lands here, so queryDomains,
        // queryLegends, queryDataElements and the footprints option are reached only when it is
        // absent.
        String returnUpdates = rreq.param("returnUpdates");
        if (returnUpdates != null) {
            returnUpdates(rreq, serviceName);
            return;
        }
        if (rreq.isOperation("queryDomains")) {
            queryDomains(rreq, serviceName);
            return;
        }
        if (rreq.isOperation("queryLegends")) {
            queryLegends(rreq, serviceName);
            return;
        }
        if (rreq.isOperation("queryDataElements")) {
            queryDataElements(rreq, serviceName);
            return;
        }
        String option = rreq.param("option");
        // The empty check runs first so a missing option never reaches equalsIgnoreCase;
        // "FootPrints" matches, "footprint" does not.
        if (!RUtil.isEmptyString(option) && option.equalsIgnoreCase("footprints")) {
            getFeatureCollection(rreq, serviceName);
            return;
        }

        // A job id picks the overload that reads the resource through the job path with an
        // OperationTemplate; without one, the service resource is served through a
        // StaticResourceTemplate.
        if (jobId != null) {
            mapserver(rreq, serviceName, jobId);
        } else {
            mapserver(rreq, serviceName);
        }
    }


    /**
     * The generateKml operation queries for an mapserver and generates KML (supports Mapserver only)
     *
     * @param rreq
     * @param serviceName
     * @throws IOException
     * @throws ServletException
     */
    private void generateKml(final RRequest rreq, final String serviceName) throws IOException, ServletException {
        // Logged at finest, so it only shows when that level is enabled.
        RUtil.logger().finest("In generate kml");
        final MapServiceClient msclient = new MapServiceClient(serviceName);
        // The condition passed is true exactly when the service lacks the KMLServer extension, so
        // the gate runs before any template or view work.
        rreq.throwInvalidUrlHE(!msclient.supportsExtension("KMLServer"));

        // The HTML form view; the KMZ itself is written in handleResponse from a different JSP.
        final RView view = RView.newInstance(ClientAppUtil.clientFilePath("/mapserver/generateKml.jsp"), "Generate KML (" + serviceName + ")");
        // The service description goes on the request up front, so the view has it even before
        // doOperation runs.
        final JSONObject serviceInfo = msclient.mapServiceResource();
        rreq.set("serviceInfo", serviceInfo);

        OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
        cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
        cfg.paramsErrorMessage("Unable to perform generateKml");
        cfg.executionErrorMessage("Error performing generateKml");
        // Static ETag from the client; find, identify and export set one the same way, while
        // queryDomains, queryLegends and queryDataElements set none.
        cfg.setStaticEtagValue(msclient.getStaticServiceETag());

        (new OperationTemplate(cfg) {

            // Produces no AGSResponse; it only turns the request parameters into KML options and
            // request attributes for the KMZ page.
            @Override
            protected AGSResponse doOperation(JSONObject params) {
                GenerateKmlOptions generateKmlOptions = new GenerateKmlOptions();
                // Entries put into this map go into the options object itself, since
                // setViewRefresh and setName are called on the same object.
                final Map<String, String> kmlOptions = generateKmlOptions.getKMLOptions();

                // docName here comes from the parsed params, while handleResponse reads it again
                // from the raw request parameter to build the file name.
                if (params.has("docName")) {
                    generateKmlOptions.setName(params.optString("docName"));
                }
                // String.matches needs the whole value to match, ignoring case. "SeperateImage"
                // turns off compositing, rasterizes vectors and refreshes on stop. "NONCOMPOSITE"
                // only turns off compositing. Anything else, including "", "composite" or
                // "seperateImage2", falls through to composite.
                if (params.has("layerOptions")) {
                    String layerOptions = params.optString("layerOptions", "");
                    if (layerOptions.matches("(?i)seperateImage")) {
                        kmlOptions.put("Composite", "false");
                        kmlOptions.put("VectorsToRasters", "true");
                        generateKmlOptions.setViewRefresh("onStop");
                    } else if (layerOptions.matches("(?i)nonComposite")) {
                        kmlOptions.put("Composite", "false");
                    } else { // composite
                        // The composite branch and the no-layerOptions case below set the same two
                        // values.
                        kmlOptions.put("Composite", "true");
                        generateKmlOptions.setViewRefresh("onStop");
                    }
                } else {
                    kmlOptions.put("Composite", "true");
                    generateKmlOptions.setViewRefresh("onStop");
                }
                // An empty layers value is ignored, so LayerIDs stays unset rather than holding an
                // empty string.
                if (params.has("layers")) {
                    String layers = params.optString("layers", "");
                    if (!RUtil.isEmptyString(layers)) {
                        kmlOptions.put("LayerIDs", layers);
                    }
                }

                // Both attributes are set here, not in requestAttributes, which returns an empty
                // map; they are left on the request for the JSP rendered in handleResponse.
                rreq.set("geogInitExtent", msclient.getGeogInitialExtent());
                rreq.set("mapserver.generateKmlOptions", generateKmlOptions);

                // The null result is never read, because handleResponse below ignores its
                // argument.
                return null;
            }

            // Replaces the default rendering entirely; the KMZ is written from the JSP using
            // attributes placed on rreq in doOperation.
            @Override
            protected void handleResponse(AGSResponse response) throws ServletException, IOException {
                // A missing or empty docName gives "Generate KML", which becomes "Generate
                // KML.kmz".
                String docName = RUtil.isEmptyString(rreq.param("docName")) ? "Generate KML" : rreq.param("docName");
                // The suffix test runs on the StringUtil.LOWER-normalized name, but the suffix is
                // appended to the original. "map" becomes "map.kmz", while "map.kmz" is left as it
                // is.
                if (!StringUtil.normalize(docName, StringUtil.LOWER).endsWith(".kmz")) {
                    docName = docName + ".kmz";
                }
                ClientAppUtil.writeKmzResponseFromJsp(rreq, ClientAppUtil.clientFilePath("/mapserver/generateKmlKMZ.jsp"), docName);
            }

            // An empty map, not null, is returned, in contrast to cacheInfo and returnUpdates,
            // which return null.
            @Override
            protected Map<String, Object> requestAttributes(AGSResponse response) {
                return Collections.emptyMap();
            }

        }).execute();
    }


    /**
     * The find operation searches the map server.
     *
     * @param rreq
     * @param serviceName
     * @param jobId
     * @throws IOException
     * @throws ServletException
     */

    private void find(final RRequest rreq, final String serviceName, final String jobId) throws IOException, ServletException {
        // Forwards find to the map service and renders the result with find.jsp or as JSON.
        RUtil.logger().finest("In find");

        final MapServiceClient msclient = new MapServiceClient(serviceName);
        final RView view = RView.newInstance(ClientAppUtil.clientFilePath("/mapserver/find.jsp"), "Find (" + serviceName + ")");

        OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
        cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
        cfg.paramsErrorMessage("Unable to perform find operation");
        cfg.executionErrorMessage("Error performing find operation");
        cfg.setStaticEtagValue(msclient.getStaticServiceETag());

        (new OperationTemplate(cfg) {

            @Override
            protected AGSResponse doOperation(JSONObject params) {
                // An empty path targets the service itself; jobId "j1" gives "jobs/j1", so the
                // same find runs against that job's result.
                return msclient.handleRequest(jobId == null ? "" : "jobs/"+jobId, "find", params, ClientAppUtil.createAGSInput(rreq));
            }

            @Override
            protected Map<String, Object> requestAttributes(AGSResponse response) {
                // The raw response stays available to JSON callers, while the HTML view gets the
                // client and the parsed JSON under findResponse.
                return RUtil.toMap("mapServiceClient", msclient, "findResponse", response.toResponseJson());
            }

            // Cache headers are set before the default writer runs, because servlet headers cannot
            // be changed once the body is committed.
            @Override
            protected void handleResponse(AGSResponse response) throws ServletException, IOException {
                ClientAppUtil.setCacheControlHeaders(msclient, rreq);
                super.handleResponse(response);
            }

        }).execute();
    }

    /**
     * The identify operation returns the features that intersect a specified location
     *
     * @param rreq
     * @param serviceName
     * @param jobId
     * @throws IOException
     * @throws ServletException
     */
    private void identify(final RRequest rreq, final String serviceName, final String jobId) throws IOException, ServletException {
        // Same flow as find, but forwards identify and exposes the parsed result as
        // identifyResponse.
        RUtil.logger().finest("In identify");

        final MapServiceClient msclient = new MapServiceClient(serviceName);
        final RView view = RView.newInstance(ClientAppUtil.clientFilePath("/mapserver/identify.jsp"), "Identify (" + serviceName + ")");

        OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
        cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
        cfg.paramsErrorMessage("Unable to perform identify");
        cfg.executionErrorMessage("Error performing identify");
        cfg.setStaticEtagValue(msclient.getStaticServiceETag());

        (new OperationTemplate(cfg) {

            @Override
            protected AGSResponse doOperation(JSONObject params) {
                // Builds the same root-or-job path as find, so identify can also target a job
                // result.
                return msclient.handleRequest(jobId == null ? "" : "jobs/"+jobId, "identify", params, ClientAppUtil.createAGSInput(rreq));
            }

            @Override
            protected Map<String, Object> requestAttributes(AGSResponse response) {
                return RUtil.toMap("mapServiceClient", msclient, "identifyResponse", response.toResponseJson());
            }

            @Override
            protected void handleResponse(AGSResponse response) throws ServletException, IOException {
                // Headers go on first for the same reason as in find.
                ClientAppUtil.setCacheControlHeaders(msclient, rreq);
                super.handleResponse(response);
            }

        }).execute();
    }

    /**
     * The cacheInfo operation returns a JSON object representing the cache storage info and spatial reference domain
     * for a Mapserver with tiles.
     *
     * @param rreq
     * @param serviceName
     * @throws IOException
     * @throws ServletException
     */
    private void cacheInfo(final RRequest rreq, final String serviceName) throws IOException, ServletException {

        // Returns tile cache storage info plus the spatial reference domain as a single JSON
        // object.
        RUtil.logger().finest("In cacheInfo");

        final MapServiceClient msclient = new MapServiceClient(serviceName);

        // The view is null because only JSON is allowed, so no HTML page is ever rendered.
        StaticResourceTemplate.Config cfg = new StaticResourceTemplate.Config(rreq, null);
        cfg.supportedFormats(RFormat.JSON);
        cfg.executionErrorMessage("Error performing cacheInfo operation");
        // HTML responses get no ETag; a JSON response gets one only when security is enabled.
        if (rreq.isSecurityEnabled() && rreq.getFormat() != RFormat.HTML) {
            //set the etag value based on the service modification time
            cfg.etag(msclient.getServiceETag());
        }

        (new StaticResourceTemplate(cfg) {

            // Returning null means no request attributes are added; nothing here is rendered
            // through a JSP.
            @Override
            protected Map<String, Object> requestAttributes(JSONObject response) {
                return null;
            }

            @Override
            protected JSONObject doResource() {
                // Both parts are fetched from the client on every call; with either part null, the
                // org.json put leaves that key out.
                JSONObject cacheInfo = new JSONObject();
                JSONObject storageInfo = msclient.getCacheStorageInfo();
                cacheInfo.put("storageInfo", storageInfo);

                JSONObject spatialReferenceDomain = msclient.getSpatialReferenceDomain();
                cacheInfo.put("spatialReferenceDomain", spatialReferenceDomain);
                return cacheInfo;
            }

        }).execute();
    }

    /**
     * Handles the export operation
     * <p>
     * The export operation exports a map image from the map service, or from a job result when a job id is given.
     * <p>
     * Missing size and format parameters default to 400,400 and png.
     *
     * @param rreq
     * @param mapServiceName
     * @param jobId
     * @throws IOException
     * @throws ServletException
     */
    private void export(final RRequest rreq, final String mapServiceName, final String jobId) throws IOException, ServletException {

        // Exports a map image, taking extra parameters from job and geoprocessing attributes when
        // the request comes through a job.
        RUtil.logger().finest("In export");

        final RView view = RView.newInstance(ClientAppUtil.clientFilePath("/mapserver/export.jsp"), "Export Map (" + mapServiceName + ")");
        // Built before the template so the ETag and every hook share one client.
        final MapServiceClient msclient = new MapServiceClient(mapServiceName);

        OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
        // IMAGE and KMZ are allowed here, unlike find and identify; KMZ takes its own path in
        // handleResponse.
        cfg.supportedFormats(RFormat.HTML, RFormat.JSON, RFormat.IMAGE, RFormat.KMZ);
        // A job export may come with no query string at all, since paramsCheck fills in the rest
        // of the defaults.
        if (jobId != null) {
            cfg.emptyQueryStringAllowed(true);
        }
        cfg.paramsErrorMessage("Unable to export map");
        cfg.executionErrorMessage("Error exporting map");
        // Unlike cacheInfo and mapserver, the static ETag is set whatever the security setting or
        // format.
        cfg.setStaticEtagValue(msclient.getStaticServiceETag());

        OperationTemplate hand = new OperationTemplate(cfg) {

            // Runs on the parsed params before doOperation, filling defaults in place so the
            // service sees full values.
            @Override
            protected void paramsCheck(JSONObject params) {
                // set defaults
                if (jobId == null && !params.has("bbox"))
                    rreq.addErrorMessage("bbox must be specified");
                // Defaults fill only absent keys: a request with size=800,600 keeps it, one
                // without gets 400,400 and png.
                if (!params.has("size"))
                    params.put("size", "400,400");
                if (!params.has("format"))
                    params.put("format", "png");
                // KMZ output overrides any imageSR the client sent.
                if (rreq.getFormat() == RFormat.KMZ) {
                    params.put("imageSR", 4326);
                }
                if (jobId != null) {
                    //if getting resource from a gpserver/jobs, get the gpResultLayerID,
                    //if exist, add "show:gpResultLayerID", get the layer from mapservice layers
                    Long gpResultLayerId = (Long) rreq.get("gpResultLayerId");
                    // The gpResultLayerId attribute must be a Long, or the cast above fails; a
                    // value of 3 gives layers="show:3", replacing any layers parameter.
                    if (gpResultLayerId != null)
                        params.put("layers", "show:" + gpResultLayerId);
                }
            }

            @Override
            protected AGSResponse doOperation(JSONObject params) {

                // Same root-or-job path rule as find and identify.
                AGSResponse response = msclient.handleRequest(jobId == null ? "" : "jobs/"+jobId, "export", params, ClientAppUtil.createAGSInput(rreq));
                //wrap the export response in a gp result when a gpParamName is set
                if ((rreq.getFormat() == RFormat.JSON) && (rreq.get("gpParamName") != null)) {
                    // Wrapping happens only for JSON with a gpParamName attribute set. The result
                    // is {"paramName":…, "dataType":…, "value":{"mapImage":<export JSON>}}, and
                    // the original response properties are reused.
                    JSONObject exportResponse = response.toResponseJson();
                    JSONObject gpResponse = new JSONObject();
                    gpResponse.put("paramName", rreq.get("gpParamName"));
                    gpResponse.put("dataType", rreq.get("gpDataType"));
                    JSONObject value = new JSONObject();
                    value.put("mapImage", exportResponse);
                    gpResponse.put("value", value);
                    // If the UTF-8 encoding fails, execution falls out of the catch and the
                    // unwrapped response is returned.
                    try {
                        return AGSResponse.newInstance(gpResponse.toString().getBytes("utf-8"), response.getResponseProperties().toString());
                    } catch (UnsupportedEncodingException e) {
                        //ignore
                    }
                }
                return response;
            }

            // Used on the default path; the KMZ branch in handleResponse does not call super, so
            // it puts exportResponse on the request itself.
            @Override
            protected Map<String, Object> requestAttributes(AGSResponse response) {
                return RUtil.toMap("mapServiceClient", msclient, "exportResponse", response.toResponseJson());
            }

            @Override
            protected void handleResponse(AGSResponse response) throws ServletException, IOException {
                // KMZ output is written from exportKMZ.jsp as export.kmz; no cache headers are set
                // on that path.
                if (rreq.getFormat() == RFormat.KMZ) {
                    rreq.set("exportResponse", response.toResponseJson());
                    ClientAppUtil.writeKmzResponseFromJsp(rreq, ClientAppUtil.clientFilePath("/mapserver/exportKMZ.jsp"), "export.kmz");
                } else {
                    // Headers go on before the default writer commits the response.
                    ClientAppUtil.setCacheControlHeaders(msclient, rreq);
                    super.handleResponse(response);
                }
            }

        };

        // Kept in a named variable but used only once; the effect is the same as the inline
        // execute calls elsewhere.
        hand.execute();
    }

    /**
     * Generates a Map Service details page for the given Map Service.
     * <p>
     * Also adds SOAP, WMS, WFS, WCS, WMTS and OGCFeatures links (if the corresponding service is enabled), and
     * handles the KMZ, layer, pitemx and JSAPI formats.
     *
     * @param rreq
     * @param mapServiceName
     * @throws IOException
     * @throws ServletException
     */
    private void mapserver(final RRequest rreq, final String mapServiceName) throws IOException, ServletException {

        // Serves the service description page or JSON and adds links to the related protocol
        // endpoints, then writes an audit event.
        RUtil.logger().finest("In mapserver");

        // The WithDefaultJsonUrl factory is used only by the two mapserver resource handlers.
        final RView view = RView.newInstanceWithDefaultJsonUrl(ClientAppUtil.clientFilePath("/mapserver/mapserver.jsp"), mapServiceName + " (MapServer)");
        final MapServiceClient msclient = new MapServiceClient(mapServiceName);

        // Add special links for the SOAP services.
        if (!msclient.isTilesOnlyService()) {
            // Every link except OGCFeatures is built from a relative service URL. SOAP, WMS, WFS
            // and WCS use the SOAP service URL, while WMTS below uses the REST service URL.
            view.addLink(new RLink("SOAP", ClientUrlUtil.soapService(rreq) + "?wsdl"));
        }

        if (msclient.supportsExtension("WMSServer")) {
            // The WMS, WFS and WCS links differ only in the extension checked and the
            // GetCapabilities service value.
            view.addLink(new RLink("WMS", ClientUrlUtil.soapService(rreq) + "/WMSServer?request=GetCapabilities&service=WMS"));
        }

        if (msclient.supportsExtension("WFSServer")) {
            view.addLink(new RLink("WFS", ClientUrlUtil.soapService(rreq) + "/WFSServer?request=GetCapabilities&service=WFS"));
        }

        if (msclient.supportsExtension("WCSServer")) {
            view.addLink(new RLink("WCS", ClientUrlUtil.soapService(rreq) + "/WCSServer?request=GetCapabilities&service=WCS"));
        }

        // The WMTS link depends on the map being cached, not on an extension.
        if (msclient.isMapCached()) {
            view.addLink(new RLink("WMTS", ClientUrlUtil.service(rreq) + "/WMTS/1.0.0/WMTSCapabilities.xml"));
        }

        //OGCFeatures
        if(msclient.supportsExtension("OGCFeatureServer"))
            view.addLink(new RLink("OGCFeatures", RUtil.absoluteBaseUrl(rreq) + ClientUrlUtil.service(rreq, mapServiceName, "OGCFeatureServer")));

        // Computed before the template runs, so the anonymous subclass can capture these as final
        // values.
        final JSONArray supportedExtensions = msclient.getSupportedExtensionNames();
        final boolean supportsKMLExtension = msclient.supportsExtension("KMLServer");

        // JSAPI is the only allowed format without its own case in handleOtherResponse, so it
        // reaches the default branch there.
        StaticResourceTemplate.Config cfg = new StaticResourceTemplate.Config(rreq, view);
        cfg.supportedFormats(RFormat.HTML, RFormat.JSON, RFormat.KMZ, RFormat.JSAPI, RFormat.LAYER, RFormat.PITEMX);
        // An ETag is set only when security is on, the format is not HTML and caching is enabled;
        // otherwise the response carries none.
        if (rreq.isSecurityEnabled() && rreq.getFormat() != RFormat.HTML) {
            if (!msclient.isCachingDisabled()) {
                //set the etag value based on the service modification time
                cfg.etag(msclient.getServiceETag());
            }
        }

        (new StaticResourceTemplate(cfg) {

            @Override
            protected Map<String, Object> requestAttributes(JSONObject serviceInfo) {
                // A null extension list is left out, so the JSP sees no supportedExtensions
                // attribute at all rather than a null one.
                Map<String, Object> attrs = RUtil.toMap("mapServiceClient", msclient, "serviceInfo", serviceInfo, "supportsKMLExtension", supportsKMLExtension);
                if (supportedExtensions != null) {
                    attrs.put("supportedExtensions", supportedExtensions);
                }
                return attrs;
            }

            // With caching disabled, the description is fetched live from the service with the
            // request's own parameters; otherwise the client's mapServiceResource is used.
            @Override
            protected JSONObject doResource() {
                //get the json from the service if caching disabled
                if (msclient.isCachingDisabled()) {
                    AGSResponse agsResponse = null;
                    agsResponse = msclient.handleRequest("", "", rreq.paramsToJson(), ClientAppUtil.createAGSInput(rreq));
                    // If the live call returns null, control falls through to mapServiceResource
                    // below.
                    if (agsResponse != null) {
                        JSONObject jsonObj = agsResponse.toResponseJson();
                        if (jsonObj != null) {
                            // A usable JSON body is handed back through the client's non-cached
                            // conversion, which receives the whole AGSResponse.
                            return msclient.getNonCachedMapServerJSON(agsResponse);
                        } else {
                            // jsonObj is null on this branch, so a null resource is returned.
                            return jsonObj;
                        }
                    }
                }
                return msclient.mapServiceResource();
            }

            // Called for the formats other than HTML and JSON, that is KMZ, LAYER, PITEMX and
            // JSAPI.
            @Override
            protected void handleOtherResponse(JSONObject responseJson) throws ServletException, IOException {
                AGSResponse agsResponse = null;
                String fname = null;
                switch (rreq.getFormat()) {
                    case KMZ:
                        // Slashes and spaces become underscores, e.g. "Folder/My Map" gives
                        // "Folder_My_Map.kmz".
                        fname = mapServiceName.replace('/', '_').replace(' ', '_');
                        ClientAppUtil.writeKmzResponseFromJsp(rreq, ClientAppUtil.clientFilePath("/mapserver/mapserverKMZ.jsp"), fname + ".kmz");
                        break;
                    // The layer file is produced by the service itself. v is passed through when
                    // present, and secure reflects whether a user is present on the request.
                    case LAYER:
                        JSONObject json = new JSONObject();
                        if (!RUtil.isEmptyString(rreq.param("v"))) {
                            json.put("v", rreq.param("v"));
                        }
                        if (ClientAppUtil.isUserPresentInRequest(rreq)) {
                            json.put("secure", "true");
                        } else {
                            json.put("secure", "false");
                        }
                        agsResponse = msclient.handleRequest("", "", json, ClientAppUtil.createAGSInput(rreq));
                        fname = mapServiceName.replace('/', '_').replace(' ', '_');
                        // The name is URL-encoded again before it goes into the quoted
                        // Content-Disposition filename.
                        fname = RUtil.encodeUrl(fname);
                        rreq.writeByteArrayResponse(agsResponse.getResponse(),
                            RUtil.toMap("Content-Type", "application/octet-stream", "Content-Disposition", "attachment; filename=\"" + fname + ".lyr\""));
                        break;
                    case PITEMX:
                        fname = mapServiceName.replace('/', '_').replace(' ', '_');
                        // The serviceType attribute goes on the request before the pitemx JSP is
                        // written.
                        rreq.set("serviceType", "Map Service");
                        ClientAppUtil.writePitemXResponseFromJsp(rreq, ClientAppUtil.clientFilePath("/includes/pitemx.jsp"), fname + ".pitemx");
                        break;
                    // JSAPI requests come here and are forwarded, not written, to a JSP page.
                    default:
                        // tiled services use the tile map JSAPI page
                        String jspPage = "/mapserver/mapserverJSAPI.jsp";
                        JSONObject mapService = msclient.mapServiceResource();
                        JSONObject tileInfo = mapService.optJSONObject("tileInfo");
                        // A service counts as tiled if it has the TilesOnly capability or its
                        // description carries tileInfo; either one selects the tile page.
                        boolean hasTiles = msclient.supportsCapability("TilesOnly") || tileInfo != null;
                        if (hasTiles) {
                            jspPage = "/mapserver/tilemapserverJSAPI.jsp";
                        }
                        // Forwarding hands the same request and response to the JSP, so the
                        // attributes set by the template are still there.
                        rreq.getRequest().getRequestDispatcher(ClientAppUtil.clientFilePath(jspPage)).forward(rreq.getRequest(), rreq.getResponse());
                        break;
                }
            }

        }).execute();

        //Add audit logging for mapserver
        HttpServletRequest request = null;
        // Runs after the template returns, so every completed resource request, whatever its
        // format, produces an audit event.
        String username = null;
        if(rreq != null){
            request = rreq.getRequest();
            username = rreq.getUserName();
        }
        // The product string is fixed; the format call only fills in the literal.
        String version = String.format("ArcGIS for Server %s", "12.0");
        String userAgent = null;
        if(request != null){
            // The header lookup ignores case, so "user-agent" is found too.
            userAgent = RequestUtil.getHeaderIgnoreCase("User-Agent", request);
        }
        AuditUtil.logServiceAccessEvent(request, version, username, userAgent);
    }

    /**
     * Serves a job result's map resource. Unlike the service-root overload, it uses
     * OperationTemplate so the content comes from the "jobs/<jobId>" path.
     */
    private void mapserver(final RRequest rreq, final String mapServiceName, final String jobId) throws IOException, ServletException {

        RUtil.logger().finest("In mapserver");

        final RView view = RView.newInstanceWithDefaultJsonUrl(ClientAppUtil.clientFilePath("/mapserver/mapserver.jsp"), (mapServiceName + " (MapServer)"));
        // Only the SOAP link is added; the WMS, WFS, WCS, WMTS and OGCFeatures links are not
        // offered for job results.
        final MapServiceClient client = new MapServiceClient(mapServiceName);

        // Add special links for the SOAP services.
        if (!client.isTilesOnlyService()) {
            view.addLink(new RLink("SOAP", ClientUrlUtil.soapService(rreq)+"?wsdl"));
        }

        OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
        cfg.supportedFormats(RFormat.HTML, RFormat.JSON, RFormat.KMZ, RFormat.JSAPI, RFormat.LAYER, RFormat.PITEMX);
        // A bare job URL with no query string is accepted.
        cfg.emptyQueryStringAllowed(true);
        cfg.executionErrorMessage("Error getting job result map server resource");
        // A static ETag is set whatever the security setting or format, unlike the service-root
        // overload.
        cfg.setStaticEtagValue(client.getStaticServiceETag());

        (new OperationTemplate(cfg) {

            @Override
            protected AGSResponse doOperation(JSONObject params) {
                // This call uses the three-argument createAGSInput form with null and false, while
                // the LAYER request below uses the one-argument form.
                return client.handleRequest("jobs/"+jobId, "", params, ClientAppUtil.createAGSInput(rreq, null, false));
            }

            @Override
            protected Map<String, Object> requestAttributes(AGSResponse response) {
                // The job result JSON is exposed as serviceInfo, the same attribute name the
                // service-root page uses.
                return RUtil.toMap("mapServiceClient", client, "serviceInfo", response.toResponseJson());
            }

            // Same format handling as the service-root overload, except that LAYER requests go to
            // the job path.
            @Override
            protected void handleOtherResponse(AGSResponse response) throws ServletException, IOException {
                String fname = null;
                switch (rreq.getFormat()) {
                    case KMZ:
                        fname = mapServiceName.replace('/', '_').replace(' ', '_');
                        ClientAppUtil.writeKmzResponseFromJsp(rreq, ClientAppUtil.clientFilePath("/mapserver/mapserverKMZ.jsp"), fname + ".kmz");
                        break;
                    case LAYER:
                        JSONObject json = new JSONObject();
                        if (!RUtil.isEmptyString(rreq.param("v"))) {
                            json.put("v", rreq.param("v"));
                        }
                        if (ClientAppUtil.isUserPresentInRequest(rreq)) {
                            json.put("secure", "true");
                        } else {
                            json.put("secure", "false");
                        }
                        // agsResponse has no null check before getResponse is read.
                        AGSResponse agsResponse = client.handleRequest("jobs/"+jobId, "", json, ClientAppUtil.createAGSInput(rreq));
                        fname = mapServiceName.replace('/', '_').replace(' ', '_');
                        fname = RUtil.encodeUrl(fname);
                        rreq.writeByteArrayResponse(agsResponse.getResponse(),
                                RUtil.toMap("Content-Type", "application/octet-stream", "Content-Disposition", "attachment; filename=\"" + fname + ".lyr\""));
                        break;
                    case PITEMX:
                        fname = mapServiceName.replace('/', '_').replace(' ', '_');
                        rreq.set("serviceType", "Map Service");
                        ClientAppUtil.writePitemXResponseFromJsp(rreq, ClientAppUtil.clientFilePath("/includes/pitemx.jsp"), fname + ".pitemx");
                        break;
                    default:
                        // tiled services use the tile map JSAPI page
                        String jspPage = "/mapserver/mapserverJSAPI.jsp";
                        // The tile check reads the service's own description, not the job
                        // result's.
                        JSONObject mapService = client.mapServiceResource();
                        JSONObject tileInfo = mapService.optJSONObject("tileInfo");
                        // Same tiled-page rule as the other overload: TilesOnly or tileInfo
                        // selects the tile page.
                        boolean hasTiles = client.supportsCapability("TilesOnly") || tileInfo != null;
                        if (hasTiles) {
                            jspPage = "/mapserver/tilemapserverJSAPI.jsp";
                        }
                        rreq.getRequest().getRequestDispatcher(ClientAppUtil.clientFilePath(jspPage)).forward(rreq.getRequest(), rreq.getResponse());
                        break;
                }
            }

        }).execute();

        //Add audit logging for mapserver
        HttpServletRequest request = null;
        String username = null;
        // This audit block is the same as in the other overload and runs after the template.
        if(rreq != null){
            request = rreq.getRequest();
            username = rreq.getUserName();
        }
        String version = String.format("ArcGIS for Server %s", "12.0");
        String userAgent = null;
        if(request != null){
            userAgent = RequestUtil.getHeaderIgnoreCase("User-Agent", request);
        }
        AuditUtil.logServiceAccessEvent(request, version, username, userAgent);
    }

    /**
     * Handles the return updates operation
     * <p>
     * The return updates operation queries the map service resource
     *
     * @param rreq
     * @param mapServiceName
     * @throws IOException
     * @throws ServletException
     */
    private void returnUpdates(final RRequest rreq, final String mapServiceName) throws IOException, ServletException {

        // Reached whenever a returnUpdates parameter is present, not by operation name.
        RUtil.logger().finest("In Return Updates");

        final MapServiceClient client = new MapServiceClient(mapServiceName);

        // JSON only, so the view is null.
        OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, null);
        cfg.supportedFormats(RFormat.JSON);
        // An empty query string is refused even though returnUpdates itself is a parameter.
        cfg.emptyQueryStringAllowed(false);
        // gatherParams is turned on only in this handler.
        cfg.gatherParams(true);
        cfg.paramsErrorMessage("Unable to perform Return Updates operation");
        cfg.executionErrorMessage("Error performing Return Updates operation");

        (new OperationTemplate(cfg) {

            @Override
            protected AGSResponse doOperation(JSONObject params) {
                //returnUpdates=false answers with the time extent from the service's time info
                if (params.has("returnUpdates")) {
                    // getBoolean accepts true/false as a boolean or as a case-insensitive string,
                    // and throws JSONException for anything else, such as "1".
                    boolean returnUpdates = params.getBoolean("returnUpdates");
                    if (!returnUpdates) {
                        // returnUpdates=false is answered locally, without a service call.
                        JSONObject timeInfo = client.mapServiceResource().optJSONObject("timeInfo");
                        JSONObject json = new JSONObject();
                        // With timeInfo {"timeExtent":[a,b]} the reply is {"timeExtent":[a,b]};
                        // with no timeInfo the null value makes org.json drop the key, giving {}.
                        json.put("timeExtent", timeInfo != null ? timeInfo.get("timeExtent") : null);
                        // The platform default charset is used for the bytes, and no response
                        // properties are passed.
                        return AGSResponse.newInstance(json.toString().getBytes(), null);
                    }
                }
                // returnUpdates=true goes to the service root with all parameters, using the same
                // three-argument input form as the job resource.
                return client.handleRequest("", "", params, ClientAppUtil.createAGSInput(rreq, null, false));
            }

            @Override
            protected Map<String, Object> requestAttributes(AGSResponse response) {
                // Null means no request attributes; only the JSON response is written.
                return null;
            }

        }).execute();
    }

    /**
     * Returns featureCollection from the MapServiceLayer resource representing a MapService
     *
     * @param rreq
     * @throws ServletException
     * @throws IOException
     */
    private void getFeatureCollection(final RRequest rreq, final String layerName) throws ServletException, IOException {
        // layerName holds the serviceName passed by service(), so the client is for the whole
        // service.
        final MapServiceClient client = new MapServiceClient(layerName);
        rreq.set("serviceInfo", client.mapServiceResource());
        // Both service info and item info are placed on the request before rendering, because the
        // JSP reads them from there.
        rreq.set("itemInfo", client.getItemInfo());
        //now render callback.jsp, and set jspPage parameter to /includes/featureCollection.jsp
        rreq.set("jspPage", "/includes/featureCollection.jsp");
        // callback.jsp is the page rendered and written as JSON; it receives the page to include
        // through the jspPage attribute set just above.
        ClientAppUtil.writeJsonResponseFromJsp(rreq, ClientAppUtil.clientFilePath("/includes/callback.jsp"));

    }

    /**
     * Handles the query domains operation for a MapService
     *
     * @param rreq
     * @throws IOException
     * @throws ServletException
     */
    private void queryDomains(final RRequest rreq, String mapServiceName) throws IOException, ServletException {

        // Runs queryDomains on the service root; no ETag is set for this operation.
        RUtil.logger().finest("In map service query Domains");

        final MapServiceClient msclient = new MapServiceClient(mapServiceName);
        final RView view = RView.newInstance(ClientAppUtil.clientFilePath("/mapserver/queryDomains.jsp"), "QueryDomains : (" + mapServiceName + ")");

        OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
        // The only handler here that allows GEOJSON and PGEOJSON.
        cfg.supportedFormats(RFormat.HTML, RFormat.JSON, RFormat.GEOJSON, RFormat.PGEOJSON);
        cfg.paramsErrorMessage("Unable to perform query domains operation");
        cfg.executionErrorMessage("Error performing query domains operation");

        (new OperationTemplate(cfg) {

            @Override
            protected AGSResponse doOperation(JSONObject params) {
                //add owner role if it is not already specified in the request
                ClientAppUtil.verifyAndAddOwnerRole(rreq);
                // Per the comment above, the owner role is added to rreq first, so the AGS input
                // built here includes it.
                return msclient.handleRequest("", "queryDomains", params, ClientAppUtil.createAGSInput(rreq));
            }

            @Override
            protected Map<String, Object> requestAttributes(AGSResponse response) {
                // The response is exposed as queryDomainsResponse alongside the client.
                return RUtil.toMap("mapServiceClient", msclient, "queryDomainsResponse", response.toResponseJson());
            }

        }).execute();
    }

    /**
     * Handles the query Legends operation for a MapService MapLayer resource that represent ArcObjects 11 map service and later version.
     *
     * @param rreq
     * @param mapServiceName
     * @throws IOException
     * @throws ServletException
     */
    private void queryLegends(final RRequest rreq, String mapServiceName) throws IOException, ServletException {

        // The support check needs the client, so it is built before the view.
        final MapServiceClient msclient = new MapServiceClient(mapServiceName);
        if (msclient.isArcObjects11Service() == false) {
            // Any service that is not an ArcObjects 11 service goes to throwNotSupportedHE with a
            // null argument before the template runs.
            rreq.throwNotSupportedHE(null);
        }

        // The query legends view page for the service.
        final RView view = RView.newInstance(ClientAppUtil.clientFilePath("/mapserver/queryLegends.jsp"), "Query Legends : (" + mapServiceName + ")");

        OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
        cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
        cfg.paramsErrorMessage("Unable to perform query legends operation");
        cfg.executionErrorMessage("Error performing query legends operation");

        (new OperationTemplate(cfg) {

            // Runs on the service root with the defaulted params.
            @Override
            protected AGSResponse doOperation(JSONObject params) {
                return msclient.handleRequest("", "queryLegends", params, ClientAppUtil.createAGSInput(rreq));
            }

            // Same size and format defaults as export, but no bbox, spatial reference or job
            // handling.
            @Override
            protected void paramsCheck(JSONObject params) {
                // set defaults
                if (!params.has("size"))
                    params.put("size", "400,400");
                if (!params.has("format"))
                    params.put("format", "png");
            }

            @Override
            protected Map<String, Object> requestAttributes(AGSResponse response) {
                // The result goes under the generic attribute name "response".
                return RUtil.toMap("mapServiceClient", msclient, "response", response.toResponseJson());
            }

        }).execute();
    }


    /**
     * The query Data Elements operation returns information about data elements.
     *
     * @param rreq
     * @param serviceName
     * @throws IOException
     * @throws ServletException
     */

    private void queryDataElements(final RRequest rreq, String serviceName) throws IOException, ServletException {

        // The view is created before the client here, the reverse of most handlers; neither
        // depends on the other.
        final RView view = RView.newInstance(ClientAppUtil.clientFilePath("/mapserver/queryDataElements.jsp"), "Query Data Elements : (" + serviceName + ")");
        final MapServiceClient msclient = new MapServiceClient(serviceName);

        // No ETag is set and there is no paramsCheck, so the service gets the parameters as
        // parsed.
        OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
        cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
        cfg.paramsErrorMessage("Unable to perform Query DataElements operation");
        cfg.executionErrorMessage("Error performing Query DataElements operation");

        (new OperationTemplate(cfg) {

            @Override
            protected AGSResponse doOperation(JSONObject params) {
                // Runs on the service root; queryDataElements takes no job id.
                return msclient.handleRequest("", "queryDataElements", params, ClientAppUtil.createAGSInput(rreq));
            }

            @Override
            protected Map<String, Object> requestAttributes(AGSResponse response) {
                // Only the response is exposed, under the operation's name; unlike the others, no
                // mapServiceClient attribute is set.
                return RUtil.toMap("queryDataElements", response.toResponseJson());
            }

        }).execute();
    }

}
