/*
 * Routes each map service request to one handler method, chosen by operation name or by query
 * parameter, and builds each response with an anonymous subclass of OperationTemplate or
 * StaticResourceTemplate. Each handler method creates its own MapServiceClient for the service
 * name and sets the template's formats, error messages and ETag. It then overrides hooks such as
 * paramsCheck, doOperation or doResource, requestAttributes, and handleResponse or
 * handleOtherResponse. Data reaches the JSP views through attributes set on the RRequest, either
 * returned from requestAttributes or set directly with rreq.set.
 */
package com.esri.client.app.mapserver;

import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.client.AGSResponse;
import com.esri.client.app.templates.OperationTemplate;
import com.esri.client.app.templates.StaticResourceTemplate;
import com.esri.client.app.util.ClientAppUtil;
import com.esri.client.app.util.ClientUrlUtil;
import com.esri.client.mapserver.MapServiceClient;
import com.esri.rf.RFormat;
import com.esri.rf.RHandler;
import com.esri.rf.RLink;
import com.esri.rf.RRequest;
import com.esri.rf.RView;
import com.esri.rf.util.RUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.Map;

import javax.servlet.ServletException;

/**
 * Map Service Handler
 */
public class MapServerHandler implements RHandler {

    
    /**
     * The order of checks decides the route: an operation name wins over a returnUpdates
     * parameter, which wins over option=footprints, and only when none of them matches is the
     * service or job resource itself served.
     */
    @Override		
    public void service(RRequest rreq) throws IOException, ServletException {
    
        String serviceName = rreq.getNamedToken("serviceName");
        // The job id comes from the named token "jodId"; when it is null, every operation below
        // addresses the service root instead of the path jobs/<id>.
        String jobId = rreq.getNamedToken("jodId");

        if(rreq.isOperation("export")) {
            export(rreq,serviceName, jobId);
        }
        else if(rreq.isOperation("identify")) {
            identify(rreq,serviceName, jobId);
        }
        else if(rreq.isOperation("find")) {
            find(rreq,serviceName, jobId);
        }
        else if(rreq.isOperation("generateKml")) {
            // generateKml and cacheInfo take no job id, so they work only on the service root even
            // when a job token is present.
            generateKml(rreq,serviceName);
        }
        else if (rreq.isOperation("cacheInfo")) {
            cacheInfo(rreq, serviceName);
        }
        else if(rreq.param("returnUpdates") != null) {
            returnUpdates(rreq, serviceName);
        }
        else if(!RUtil.isEmptyString(rreq.param("option")) && (rreq.param("option").equalsIgnoreCase("footprints"))) {
            getFeatureCollection(rreq, serviceName);
        }

        else {
            // With a job id the job result is fetched as an operation; without one, the service
            // description is served as a static resource.
            if(jobId != null) {
                mapserver(rreq, serviceName, jobId);
            }
            else {
                mapserver(rreq, serviceName);
            }
        }
       
    }

    /**
     * Builds KML options from the request parameters and passes them to a JSP that writes a KMZ
     * file; the service is asked only for its description and initial extent, never for a KML
     * operation.
     */
    private void generateKml(RRequest rreq, String serviceName) throws IOException,ServletException {
        RUtil.logger().finest("In generate kml");
        final MapServiceClient msclient = new MapServiceClient(serviceName);
        
        // Fails the request as an invalid URL when the service lacks the KMLServer extension,
        // before any view or template is built.
        rreq.throwInvalidUrlHE(!msclient.supportsExtension("KMLServer"));
        
        RView view = RView.newInstance(ClientAppUtil.clientFilePath("/mapserver/generateKml.jsp"), "Generate KML (" + serviceName + ")");
        JSONObject serviceInfo = msclient.mapServiceResource();
        rreq.set("serviceInfo", serviceInfo);
        
        OperationTemplate.Config cfg = new OperationTemplate.Config(rreq,view);
	cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
	cfg.paramsErrorMessage("Unable to perform generateKml");
	cfg.executionErrorMessage("Error performing generateKml");
        cfg.setStaticEtagValue(msclient.getStaticServiceETag());
				
        new OperationTemplate(cfg) {
            @Override
            protected AGSResponse doOperation(JSONObject params) {
                GenerateKmlOptions generateKmlOptions = new GenerateKmlOptions();

                // kmlOptions receives the Composite, VectorsToRasters and LayerIDs entries set
                // below, depending on layerOptions and layers.
                Map<String,String> kmlOptions = generateKmlOptions.getKMLOptions();

                if (params.has("docName")) {
                       generateKmlOptions.setName(params.optString("docName"));
                }
                                    
                if (params.has("layerOptions")) {

                    String layerOptions = params.optString("layerOptions", "");

                    // matches compares the whole string, ignoring case, so "SeperateImage" takes
                    // this branch but "seperateImages" falls through to the composite default.
                    if (layerOptions.matches("(?i)seperateImage")) {

                        // Separate images: not composite, vectors drawn as rasters, and the view
                        // refreshes on stop.
                        kmlOptions.put("Composite", "false");
                        kmlOptions.put("VectorsToRasters", "true");
                        generateKmlOptions.setViewRefresh("onStop");

                    } else if (layerOptions.matches("(?i)nonComposite")) {

                        // nonComposite sets only Composite; VectorsToRasters stays unset and no
                        // view refresh mode is chosen.
                        kmlOptions.put("Composite", "false");
                                                    
                    } else {

                        // Any other value, including an empty one, gets the same composite
                        // settings as a request with no layerOptions at all.
                        kmlOptions.put("Composite", "true");
                        generateKmlOptions.setViewRefresh("onStop");
                    }
                                        
                } else {
                        kmlOptions.put("Composite", "true");
                        generateKmlOptions.setViewRefresh("onStop");
                }
                        
                if (params.has("layers")) {
                    String layers = params.optString("layers","");

                    // An empty layers string adds no LayerIDs entry, so the option is left out
                    // rather than set to "".
                    if (!RUtil.isEmptyString(layers))
                        kmlOptions.put("LayerIDs", layers);
                }

                // The options and extent reach generateKmlKMZ.jsp only through these request
                // attributes.
                rreq.set("geogInitExtent", msclient.getGeogInitialExtent());
                rreq.set("mapserver.generateKmlOptions", generateKmlOptions);                
                
                // The null response is never read, because handleResponse below ignores its
                // argument.
                return null;
            }
            
            @Override
            protected Map<String, Object> requestAttributes(AGSResponse response) {
                // Empty, since the JSP takes its data from the attributes set in doOperation.
                return Collections.emptyMap();
            }
            
            @Override
            protected void handleResponse(AGSResponse response) throws ServletException, IOException {
                // Example: no docName gives "Generate KML.kmz"; "roads" becomes "roads.kmz";
                // "roads.KMZ" is kept as is, because the suffix test is case-insensitive.
                String docName = RUtil.isEmptyString(rreq.param("docName")) ? "Generate KML" : rreq.param("docName");

                if (!docName.toLowerCase().endsWith(".kmz")) docName += ".kmz";

                ClientAppUtil.writeKmzResponseFromJsp(rreq, ClientAppUtil.clientFilePath("/mapserver/generateKmlKMZ.jsp"), docName);
            }
        }.execute();                

    }


	
    /**
     * Forwards find to the service root, or to a job's result when jobId is set, and exposes the
     * client and the response JSON to find.jsp.
     */
    private void find(RRequest rreq, String serviceName, final String jobId) throws IOException,ServletException {
        RUtil.logger().finest("In find");
        final MapServiceClient msclient = new MapServiceClient(serviceName);
        RView view = RView.newInstance(ClientAppUtil.clientFilePath("/mapserver/find.jsp"), "Find (" + serviceName + ")");
        
        OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
		cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
		cfg.paramsErrorMessage("Unable to perform find operation");
		cfg.executionErrorMessage("Error performing find operation");
                cfg.setStaticEtagValue(msclient.getStaticServiceETag());
                
        new OperationTemplate(cfg) {
            @Override
            protected AGSResponse doOperation(JSONObject params) {
                // The path is "" for the service root and "jobs/" plus the id otherwise; for
                // example, jobId "j1" gives "jobs/j1".
                return msclient.handleRequest((jobId == null ? "" : "jobs/" + jobId), "find", params, ClientAppUtil.createAGSInput(rreq));
            }
            
            @Override
            protected Map<String, Object> requestAttributes(AGSResponse response) {
                // find.jsp reads these two attribute names; renaming them breaks the view.
                return RUtil.toMap("mapServiceClient", msclient, "findResponse", response.toResponseJson());
            }
        }.execute();

    }

    /**
     * Follows the same pattern as find: the request is sent to the service root or to a job path,
     * and the client and the response JSON go to identify.jsp.
     */
    private void identify(RRequest rreq, String serviceName, final String jobId) throws IOException,ServletException {
        RUtil.logger().finest("In identify");
        final MapServiceClient msclient = new MapServiceClient(serviceName);
        RView view = RView.newInstance(ClientAppUtil.clientFilePath("/mapserver/identify.jsp"), "Identify (" + serviceName + ")");
        
        OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
        cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
        cfg.paramsErrorMessage("Unable to perform identify");
        cfg.executionErrorMessage("Error performing identify");
        cfg.setStaticEtagValue(msclient.getStaticServiceETag());
        
        new OperationTemplate(cfg) {
            @Override
            protected AGSResponse doOperation(JSONObject params) {                
                return msclient.handleRequest((jobId == null ? "" : "jobs/" + jobId), "identify", params, ClientAppUtil.createAGSInput(rreq));
            }
            
            @Override
            protected Map<String, Object> requestAttributes(AGSResponse response) {
                return RUtil.toMap("mapServiceClient", msclient, "identifyResponse", response.toResponseJson());
            }
        }.execute();
    }


    /**
     * Answers in JSON only, combining the cache storage info and the spatial reference domain;
     * there is no view because HTML is not a supported format here.
     */
    private void cacheInfo(RRequest rreq, String serviceName) throws IOException, ServletException {
      
        RUtil.logger().finest("In cacheInfo");
        final MapServiceClient msclient = new MapServiceClient(serviceName);

        StaticResourceTemplate.Config cfg = new StaticResourceTemplate.Config(rreq,null);
        cfg.supportedFormats(RFormat.JSON);
        cfg.executionErrorMessage("Error performing cacheInfo operation");
        // A per-service ETag is set only when security is enabled and the requested format is not
        // HTML.
        if (rreq.isSecurityEnabled() && rreq.getFormat() != RFormat.HTML) {
            cfg.etag(msclient.getServiceETag());
        }

        new StaticResourceTemplate(cfg) {
            
            @Override
            protected Map<String, Object> requestAttributes(JSONObject response) {
                  // Null, since there is no view to feed attributes to.
                  return null;
            }
            
            @Override
            protected JSONObject doResource() {
                // The result has the shape {"storageInfo": ..., "spatialReferenceDomain": ...},
                // with both values taken from the client.
                JSONObject cacheInfo = new JSONObject();
                JSONObject storageInfo = msclient.getCacheStorageInfo();
                cacheInfo.put("storageInfo", storageInfo);
                JSONObject spatialReferenceDomain = msclient.getSpatialReferenceDomain();
                cacheInfo.put("spatialReferenceDomain", spatialReferenceDomain);
                return cacheInfo;
            }
        }.execute();
        
    }

	
    /**
     * Exports a map image: paramsCheck checks and fills in parameters, doOperation calls the
     * service and may wrap the result for a GP parameter, and handleResponse writes KMZ output
     * itself.
     */
    private void export(RRequest rreq,String serviceName, final String jobId) throws IOException,ServletException {
        RUtil.logger().finest("In export");
        RView view = RView.newInstance(ClientAppUtil.clientFilePath("/mapserver/export.jsp"), "Export Map (" + serviceName + ")");

        final MapServiceClient msclient = new MapServiceClient(serviceName);
        OperationTemplate.Config cfg = new OperationTemplate.Config(rreq,view);
		cfg.supportedFormats(RFormat.HTML, RFormat.JSON, RFormat.IMAGE, RFormat.KMZ);
                // A job's result may be exported with an empty query string, because paramsCheck
                // then requires no bbox.
                if (jobId != null) cfg.emptyQueryStringAllowed(true);
		cfg.paramsErrorMessage("Unable to export map");
		cfg.executionErrorMessage("Error exporting map");
                cfg.setStaticEtagValue(msclient.getStaticServiceETag());

                new OperationTemplate(cfg) {
	
                @Override
                protected void paramsCheck(JSONObject params) {
                    // bbox is required only without a job id; a missing bbox adds an error message
                    // rather than throwing.
                    if (jobId == null && !params.has("bbox", true)) {
                        rreq.addErrorMessage("bbox must be specified");
                    }
                
                    // Defaults: a request carrying only bbox is sent with size "400,400" and
                    // format "png".
                    if (!params.has("size", true)) {
                        params.put("size", "400,400");
                    }
                
                    if (!params.has("format",true)) {
                        params.put("format", "png");
                    }

                    // KMZ output asks for the image in spatial reference 4326, the geographic WGS
                    // 84 system that KML uses.
                    if (rreq.getFormat() == RFormat.KMZ) {
                        params.put("imageSR", 4326);
                    }
                            
                    // For a job, any layers parameter is replaced by show:<id> from the
                    // gpResultLayerId request attribute; for example, id 3 gives "show:3". With no
                    // such attribute, layers is left as sent.
                    if (jobId != null) {
                        // add GPResultLayer
                        Long gpResultLayerId = (Long) rreq.get("gpResultLayerId");
                        if (gpResultLayerId != null) {
                            params.put("layers", "show:"+String.valueOf(gpResultLayerId));
                        }
                    }
                }

                @Override
                protected AGSResponse doOperation(JSONObject params) {
                    AGSResponse response = msclient.handleRequest((jobId == null ? "" : "jobs/" + jobId), "export", params, ClientAppUtil.createAGSInput(rreq));

                    // Only JSON responses with a gpParamName attribute are wrapped, as
                    // {"paramName", "dataType", "value": {"mapImage": <export JSON>}}; every other
                    // response is returned unchanged.
                    if (rreq.getFormat() == RFormat.JSON  && rreq.get("gpParamName") != null) {
                        // parameter is part of the GP service
                        //  wrap the export response json as a GP parameter value
                    
                        JSONObject exportResponse = response.toResponseJson();
                        JSONObject gpResponse = new JSONObject();
                    
                        gpResponse.put("paramName", rreq.get("gpParamName"));
                        gpResponse.put("dataType", rreq.get("gpDataType"));
                    
                        JSONObject value = new JSONObject();
                    
                        value.put("mapImage", exportResponse);
                        gpResponse.put("value", value);
                        
                        try {
                            // make sure to use the correct encoding
                            return AGSResponse.newInstance(gpResponse.toString().getBytes("utf-8"), response.getResponseProperties().toString());
                        } catch (UnsupportedEncodingException ignore) {
                            // fall back to the original response
                            return response;
                        }
                    } else
                        return response;
                }
                
                @Override
                protected Map<String, Object> requestAttributes(AGSResponse response) {
                    // export.jsp reads the client and the export JSON under these names.
                    return RUtil.toMap("mapServiceClient", msclient, "exportResponse",response.toResponseJson());
                }
                
                @Override
                protected void handleResponse(AGSResponse response) throws ServletException, IOException {
                    
                    // KMZ stores the export JSON for exportKMZ.jsp and writes it as export.kmz;
                    // every other format goes through the template's default handling.
                    if (rreq.getFormat() == RFormat.KMZ) {
                        rreq.set("exportResponse",response.toResponseJson());
                        ClientAppUtil.writeKmzResponseFromJsp(rreq,ClientAppUtil.clientFilePath("/mapserver/exportKMZ.jsp"),"export.kmz");
                    }
                    else
                        super.handleResponse(response);
                }
            }.execute();

    }

    /**
     * Serves the service description. The view gets a SOAP link, WMS, WFS and WCS links for each
     * supported extension, and a WMTS link when the map is cached.
     */
    private void mapserver(RRequest rreq, final String serviceName) throws IOException,ServletException {
        RUtil.logger().finest("In mapserver");
        RView view = RView.newInstanceWithDefaultJsonUrl(ClientAppUtil.clientFilePath("/mapserver/mapserver.jsp"), serviceName + " (MapServer)");
        // The SOAP link is added for every service, whatever its extensions.
        view.addLink(new RLink("SOAP", ClientUrlUtil.soapService(rreq) + "?wsdl"));
        
        final MapServiceClient msclient = new MapServiceClient(serviceName);
        if (msclient.supportsExtension("WMSServer"))
            view.addLink(new RLink("WMS",ClientUrlUtil.soapService(rreq) + "/WMSServer?request=GetCapabilities&service=WMS"));
        if (msclient.supportsExtension("WFSServer"))
            view.addLink(new RLink("WFS",ClientUrlUtil.soapService(rreq) + "/WFSServer?request=GetCapabilities&service=WFS"));
        if (msclient.supportsExtension("WCSServer"))
            view.addLink(new RLink("WCS",ClientUrlUtil.soapService(rreq) + "/WCSServer?request=GetCapabilities&service=WCS"));

        // WMTS is linked from the REST service URL, not the SOAP service URL used by the other
        // links.
        if (msclient.isMapCached())
            view.addLink(new RLink("WMTS", ClientUrlUtil.service(rreq) + "/WMTS/1.0.0/WMTSCapabilities.xml"));

        // Both values are computed once, before the template runs, and read later by the anonymous
        // class.
        final JSONArray supportedExtensions = msclient.getSupportedExtensionNames();
        final boolean supportsKMLExtension = msclient.supportsExtension("KMLServer");
        
        StaticResourceTemplate.Config cfg = new StaticResourceTemplate.Config(rreq, view);
		cfg.supportedFormats(RFormat.HTML, RFormat.JSON, RFormat.KMZ,RFormat.JSAPI,RFormat.LAYER,RFormat.NMF);
        // As in cacheInfo, a per-service ETag is set only on secured servers and for non-HTML
        // formats.
        if (rreq.isSecurityEnabled() && rreq.getFormat() != RFormat.HTML) {
            cfg.etag(msclient.getServiceETag());
        }
				
        new StaticResourceTemplate(cfg) {
            
            @Override
            protected Map<String, Object> requestAttributes(JSONObject response) {
                // supportedExtensions is added only when it is non-null, so the view must allow
                // for it being absent.
                Map<String, Object> attrs = RUtil.toMap("mapServiceClient", msclient, "serviceInfo", response, "supportsKMLExtension",supportsKMLExtension);
                if(supportedExtensions != null)
                    attrs.put("supportedExtensions", supportedExtensions);
                return attrs;
            }
             
            @Override
            protected JSONObject doResource() {
                return msclient.mapServiceResource();
            }
            
            @Override
            protected void handleOtherResponse(JSONObject response) throws ServletException,IOException {
                // Writes KMZ, LAYER and NMF downloads itself; any other format that reaches this
                // hook, such as JSAPI, is forwarded to mapserverJSAPI.jsp.
                AGSResponse agsResponse = null;
                String fname = null;
                switch (rreq.getFormat()) {
                    case KMZ:
                        // Slashes and spaces become underscores, so "Folder/My Map" gives
                        // "Folder_My_Map.kmz".
                        fname = serviceName.replace('/', '_').replace(' ', '_');
                        ClientAppUtil.writeKmzResponseFromJsp(rreq,ClientAppUtil.clientFilePath("/mapserver/mapserverKMZ.jsp"),fname+".kmz");
                    break;
                    case LAYER:
                        
                        // The layer file request carries the v parameter when one is given, plus a
                        // secure flag that is "true" only when a user is present in the request.
                        JSONObject json = new JSONObject();
                        if (!RUtil.isEmptyString(rreq.param("v"))) json.put("v",rreq.param("v"));
                        if(ClientAppUtil.isUserPresentInRequest(rreq))
                            json.put("secure", "true");
                        else
                            json.put("secure", "false");
                        // An empty path and operation name send the request to the service root;
                        // the bytes returned become the .lyr attachment.
                        agsResponse = msclient.handleRequest("","",json,ClientAppUtil.createAGSInput(rreq));
                        
                        fname = serviceName.replace('/', '_').replace(' ', '_');
                        rreq.writeByteArrayResponse(agsResponse.getResponse(),RUtil.toMap("Content-Type", "application/octet-stream", "Content-Disposition","attachment; filename=\""+fname+".lyr\""));
                    break;
                    case NMF:
                        
                        // NMF sends an empty parameter object to the service root and returns the
                        // bytes as an .nmf attachment.
                        agsResponse = msclient.handleRequest("","",new JSONObject(),ClientAppUtil.createAGSInput(rreq));
                        
                        fname = serviceName.replace('/', '_').replace(' ', '_');
                        rreq.writeByteArrayResponse(agsResponse.getResponse(),RUtil.toMap("Content-Type", "application/octet-stream", "Content-Disposition","attachment; filename=\""+fname+".nmf\""));
                    break;
                    default:                        
                        rreq.getRequest().getRequestDispatcher(ClientAppUtil.clientFilePath("/mapserver/mapserverJSAPI.jsp")).forward(rreq.getRequest(), rreq.getResponse());
                }

            }
        }.execute();
    
    }


    /**
     * Serves a job's result resource as an operation, with an empty query string allowed. It gets
     * only the SOAP link, and it offers no NMF format.
     */
    private void mapserver(RRequest rreq, final String serviceName, final String jobId) throws IOException,ServletException {
        RUtil.logger().finest("In mapserver");
        RView view = RView.newInstanceWithDefaultJsonUrl(ClientAppUtil.clientFilePath("/mapserver/mapserver.jsp"), serviceName + " (MapServer)");
        view.addLink(new RLink("SOAP", ClientUrlUtil.soapService(rreq) + "?wsdl"));
        
        final MapServiceClient client = new MapServiceClient(serviceName);
        
        OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
        cfg.supportedFormats(RFormat.HTML,RFormat.JSON,RFormat.KMZ,RFormat.JSAPI,RFormat.LAYER);
        cfg.emptyQueryStringAllowed(true);
        cfg.executionErrorMessage("Error getting job result map server resource");
        cfg.setStaticEtagValue(client.getStaticServiceETag());
        
        new OperationTemplate(cfg) {
            @Override
            protected AGSResponse doOperation(JSONObject params) {
                // The job resource is fetched with createAGSInput(rreq, null, false), unlike the
                // LAYER download below, which uses createAGSInput(rreq).
                return client.handleRequest("jobs/" + jobId,"",params,ClientAppUtil.createAGSInput(rreq, null, false));
            }
            
            @Override
            protected Map<String, Object> requestAttributes(AGSResponse response) {
                return RUtil.toMap("mapServiceClient", client, "serviceInfo", response.toResponseJson());
            }
            
            @Override
            protected void handleOtherResponse(AGSResponse response) throws ServletException,IOException {
                
                AGSResponse agsResponse = null;
                String fname = null;
                switch (rreq.getFormat()) {
                    case KMZ:
                        fname = serviceName.replace('/', '_').replace(' ', '_');
                        ClientAppUtil.writeKmzResponseFromJsp(rreq,ClientAppUtil.clientFilePath("/mapserver/mapserverKMZ.jsp"),fname+".kmz");
                    break;
                    case LAYER:
                        
                        JSONObject json = new JSONObject();
                        if (!RUtil.isEmptyString(rreq.param("v"))) json.put("v",rreq.param("v"));
                        if(ClientAppUtil.isUserPresentInRequest(rreq))
                            json.put("secure", "true");
                        else
                            json.put("secure", "false");
                        // The layer file request goes to the job path, so the .lyr describes the
                        // job result, not the service.
                        agsResponse = client.handleRequest("jobs/" + jobId,"",json,ClientAppUtil.createAGSInput(rreq));
                        
                        fname = serviceName.replace('/', '_').replace(' ', '_');
                        rreq.writeByteArrayResponse(agsResponse.getResponse(),RUtil.toMap("Content-Type", "application/octet-stream", "Content-Disposition","attachment; filename=\""+fname+".lyr\""));
                    break;
                    // Every format besides KMZ and LAYER that reaches this hook is forwarded to
                    // mapserverJSAPI.jsp.
                    default:
                        rreq.getRequest().getRequestDispatcher(ClientAppUtil.clientFilePath("/mapserver/mapserverJSAPI.jsp")).forward(rreq.getRequest(), rreq.getResponse());
                }
            }
        }.execute();
        

    }

    /**
     * Answers in JSON only. returnUpdates=false is answered here with the service's time extent;
     * any other request is forwarded to the service root with all its parameters.
     */
    private void returnUpdates(RRequest rreq, String serviceName) throws IOException, ServletException {
        
        RUtil.logger().finest("In Return Updates");
        
        final MapServiceClient client = new MapServiceClient(serviceName);
        
        OperationTemplate.Config cfg = new OperationTemplate.Config(rreq,null);
        cfg.supportedFormats(RFormat.JSON);
        cfg.emptyQueryStringAllowed(false);
        cfg.gatherParams(true);
        cfg.paramsErrorMessage("Unable to perform Return Updates operation");
        cfg.executionErrorMessage("Error performing Return Updates operation");
        
        
        new OperationTemplate(cfg) {
           
                @Override
                protected AGSResponse doOperation(JSONObject params) {
                    
                    // The local answer is {"timeExtent": ...} built from the service's timeInfo; a
                    // service without timeInfo gets a null timeExtent. When the flag is true, the
                    // request falls through to the service call below.
                    if (params.has("returnUpdates", true)) {                
                        boolean returnUpdates = params.getBoolean("returnUpdates");

                        if (!returnUpdates) {
                            JSONObject timeInfo = client.mapServiceResource().optJSONObject("timeInfo");
                            JSONObject json = new JSONObject();
                            json.put("timeExtent", (timeInfo != null ? timeInfo.get("timeExtent") : null));
                            return AGSResponse.newInstance(json.toString().getBytes(),null);
                        }
                    }
                    return client.handleRequest("", "", params, ClientAppUtil.createAGSInput(rreq,null,false));
                }
                
                @Override
                protected Map<String, Object> requestAttributes(AGSResponse response) {
                    // Null, since the only format is JSON and no view needs attributes.
                    return null;
                }           
    
        }.execute();
    }
    
    /**
     * Bypasses the templates, so no format checks or ETag apply. It sets the service info, item
     * info and the inner page name, and callback.jsp writes the JSON.
     */
    private void getFeatureCollection(RRequest rreq,String serviceName) throws ServletException,IOException {
       
        MapServiceClient client = new MapServiceClient(serviceName);
        rreq.set("serviceInfo", client.mapServiceResource());
        rreq.set("itemInfo",client.getItemInfo());
        rreq.set("jspPage", "/includes/featureCollection.jsp");
        
        ClientAppUtil.writeJsonResponseFromJsp(rreq,ClientAppUtil.clientFilePath("/includes/callback.jsp"));
  
    }
}
