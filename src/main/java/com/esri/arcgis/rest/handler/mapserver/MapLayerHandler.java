/*
 * Serves the REST resources and operations of one map-service layer. `service` reads the `layerId`
 * and `jobId` path tokens and two flag parameters, then picks one private method per operation.
 * Each method names the layer breadcrumb, builds a view, configures an `OperationTemplate` or
 * `StaticResourceTemplate`, and overrides its hooks. In those hooks, `doOperation`/`doResource`
 * forward to the handler's `MapServiceClient` and `requestAttributes` hands results to the JSP.
 * That one client is shared by every method and anonymous template, and some paths read from or
 * write to its cached layer data.
 */
package com.esri.arcgis.rest.handler.mapserver;

import com.esri.arcgis.rest.framework.Breadcrumb;
import com.esri.arcgis.rest.framework.HttpException;
import com.esri.arcgis.rest.framework.RFormat;
import com.esri.arcgis.rest.framework.RHandler;
import com.esri.arcgis.rest.framework.RRequest;
import com.esri.arcgis.rest.framework.RView;
import com.esri.arcgis.rest.framework.util.RUtil;
import com.esri.arcgis.rest.handler.ClientRequestParser;
import com.esri.arcgis.rest.handler.templates.OperationTemplate;
import com.esri.arcgis.rest.handler.templates.StaticResourceTemplate;
import com.esri.arcgis.rest.handler.util.ClientAppUtil;
import com.esri.arcgis.rest.server.AGSResponse;
import com.esri.arcgis.rest.server.mapserver.MapServiceClient;

import jakarta.servlet.ServletException;

import java.io.IOException;
import java.util.Map;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Bound to one service name. Every anonymous template below captures this instance's `msClient`
 * rather than creating its own.
 */
public class MapLayerHandler implements RHandler {
    /**
     * Passed by `service` into each operation method as its `serviceName` argument.
     */
    private final String serviceName;
    /**
     * Created once per handler from the service name and used for layer lookups, ETags, caching
     * flags and every forwarded request.
     */
    private final MapServiceClient msClient;

    public MapLayerHandler(String serviceName) {
        this.serviceName = serviceName;
        this.msClient = new MapServiceClient(serviceName);
    }

    /**
     * Checks the layer up front, so a bad id fails before any request is serviced. A non-numeric
     * id such as "abc" makes `Long.parseLong` throw `NumberFormatException`, and an unknown
     * numeric id gives 404 "Layer not found".
     */
    public MapLayerHandler(String serviceName, String layerId) {
        this.serviceName = serviceName;
        this.msClient = new MapServiceClient(serviceName);

        JSONObject layer = this.msClient.getLayer(Long.parseLong(layerId), false);
        if (layer == null) {
            throw new HttpException(404, "Layer not found");
        }
    }

    @Override
    public void service(final RRequest rreq) throws IOException, ServletException {
        // The `layerId` token must be a decimal long; a missing or non-numeric token throws
        // `NumberFormatException` here, before any dispatch.
        long layerId = Long.parseLong(rreq.getNamedToken("layerId"));
        String jobId = rreq.getNamedToken("jobId");
        // Both flags are tested only for presence, so any value, even "false", selects their
        // branch; `returnUpdates` then interprets the value itself.
        String returnAdvancedSymbols = rreq.param("returnAdvancedSymbols");
        String returnUpdates = rreq.param("returnUpdates");

        // Named operations are tested before the flag parameters, so a query request that also
        // carries `returnUpdates` still runs `query`.
        if (rreq.isOperation("query")) {
            query(rreq, this.serviceName, layerId, jobId);
        } else if (rreq.isOperation("generateRenderer")){
            generateRenderer(rreq, this.serviceName, layerId, jobId);
        } else if (rreq.isOperation("queryRelatedRecords")){
            queryRelatedRecords(rreq, this.serviceName, layerId, jobId);
        } else if (rreq.isOperation("queryAttachments")){
            queryAttachments(rreq, this.serviceName, layerId);
        } else if (rreq.isOperation("queryAnalytic")){
            queryAnalytic(rreq, this.serviceName, layerId);
        } else if (rreq.isOperation("getEstimates")){
            getEstimates(rreq, this.serviceName, layerId);
        } else if (returnAdvancedSymbols != null) {
            advancedSymbolsLayers(rreq, this.serviceName, layerId);
        }else if (returnUpdates != null){
            returnUpdates(rreq,this.serviceName,layerId);
        } else if (jobId != null){
            layer(rreq, this.serviceName, layerId, jobId);
        } else {
            layer(rreq, this.serviceName, layerId);
        }
    }

    /**
     * Runs `generateRenderer` on the layer, or on the job's layer when `jobId` is set, rendering
     * HTML or JSON.
     */
    private void generateRenderer(RRequest rreq, String serviceName, long layerId, final String jobId) throws IOException, ServletException {
        Logger logger = RUtil.logger();
        logger.finest("In generateRenderer");

        // The name is looked up only for HTML requests outside a job; otherwise the id text is
        // used, e.g. layer 3 gives "3" in the breadcrumb and title.
        String layerName = (jobId == null && rreq.isFormatIn(RFormat.HTML)) ? msClient.getLayerName(layerId) : Long.toString(layerId);
        // Relies on the request parser having stored a `Breadcrumb` under `LAYER_BREADCRUMB`;
        // `setName` is called on whatever object is stored there.
        Breadcrumb layerBreadcrumb = (Breadcrumb)rreq.get(ClientRequestParser.LAYER_BREADCRUMB);
        layerBreadcrumb.setName(layerName);

        RView view = RView.newInstance(ClientAppUtil.clientFilePath("/mapserver/generateRenderer.jsp"), "Generate Renderer: " + layerName + " (ID: " + layerId + ")");

        OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
        cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
        cfg.paramsErrorMessage("Unable to perform generate renderer operation");
        cfg.executionErrorMessage("Error performing generate renderer operation");

        final OperationTemplate t = new OperationTemplate(cfg) {

            @Override
            protected AGSResponse doOperation(JSONObject params) {
                // Builds the target path from the job and layer. With `jobId` "j1" and layer 2
                // this is "jobs/j1/layers/2"; with no job it is "layers/2".
                return msClient.handleRequest((jobId==null ? "" : "jobs/" + jobId + "/") + "layers/" + layerId, "generateRenderer", params, ClientAppUtil.createAGSInput(rreq));
            }

            @Override
            protected Map<String, Object> requestAttributes(AGSResponse response) {
                // The JSP reads the client and the JSON response under these two attribute names.
                return RUtil.toMap("mapServiceClient", msClient, "generateRendererResponse", response.toResponseJson());
            }

            // Cache-control headers are set before `super.handleResponse` writes the response.
            @Override protected void handleResponse(AGSResponse response) throws ServletException, IOException {
                ClientAppUtil.setCacheControlHeaders(msClient, rreq);
                super.handleResponse(response);
            }
        };

        t.execute();
    }


    /**
     * Same flow as `generateRenderer`, but for `queryRelatedRecords`, and it also passes the
     * service's static ETag to the template.
     */
    private void queryRelatedRecords(RRequest rreq, String serviceName, long layerId, final String jobId) throws IOException, ServletException {
        Logger logger = RUtil.logger();
        logger.finest("In queryRelatedRecords, map layer");

        String layerName = (jobId == null && rreq.isFormatIn(RFormat.HTML)) ? msClient.getLayerName(layerId) : Long.toString(layerId);
        Breadcrumb layerBreadcrumb = (Breadcrumb)rreq.get(ClientRequestParser.LAYER_BREADCRUMB);
        layerBreadcrumb.setName(layerName);

        RView view = RView.newInstance(ClientAppUtil.clientFilePath("/mapserver/queryRelatedRecords.jsp"), "Query Related Records: " + layerName + " (ID: " + layerId + ")");

        OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
        cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
        cfg.paramsErrorMessage("Unable to perform query related records operation");
        cfg.executionErrorMessage("Error performing query related records operation");
        // Gives the template the service's static ETag value, which `generateRenderer` does not
        // set.
        cfg.setStaticEtagValue(msClient.getStaticServiceETag());

        final OperationTemplate t = new OperationTemplate(cfg) {
            @Override
            protected AGSResponse doOperation(JSONObject params) {
                return msClient.handleRequest((jobId==null ? "" : "jobs/" + jobId + "/") + "layers/" + layerId, "queryRelatedRecords", params, ClientAppUtil.createAGSInput(rreq));
            }

            @Override
            protected Map<String, Object> requestAttributes(AGSResponse response) {
                return RUtil.toMap("mapServiceClient", msClient, "queryRelatedRecordsResponse", response.toResponseJson());
            }

            @Override protected void handleResponse(AGSResponse response) throws ServletException, IOException {
                ClientAppUtil.setCacheControlHeaders(msClient, rreq);
                super.handleResponse(response);
            }
        };

        t.execute();
    }

    /**
     * Query on the layer or job layer. It supports the widest set of output formats and applies
     * the PBF error fallback in `handleResponse`.
     */
    private void query(RRequest rreq, String serviceName, long layerId, final String jobId) throws IOException, ServletException {
        Logger logger = RUtil.logger();
        logger.finest("In query, map layer");

        String layerName = (jobId == null && rreq.isFormatIn(RFormat.HTML)) ? msClient.getLayerName(layerId) : Long.toString(layerId);
        Breadcrumb layerBreadcrumb = (Breadcrumb)rreq.get(ClientRequestParser.LAYER_BREADCRUMB);
        layerBreadcrumb.setName(layerName);

        RView view = RView.newInstance(ClientAppUtil.clientFilePath("/mapserver/query.jsp"), "Query: " + layerName + " (ID: " + layerId + ")");

        OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
        // Beyond HTML and JSON, query results can be returned as KMZ, GeoJSON, PGEOJSON or PBF.
        cfg.supportedFormats(RFormat.HTML, RFormat.JSON, RFormat.KMZ, RFormat.GEOJSON, RFormat.PGEOJSON, RFormat.PBF);
        cfg.paramsErrorMessage("Unable to perform query operation");
        cfg.executionErrorMessage("Error performing query operation");
        // File name used for KMZ output.
        cfg.kmzFileName("query.kmz");
        cfg.setStaticEtagValue(msClient.getStaticServiceETag());
        
        final OperationTemplate t = new OperationTemplate(cfg) {

            @Override
            protected AGSResponse doOperation(JSONObject params) {
                return msClient.handleRequest((jobId==null ? "" : "jobs/" + jobId + "/") + "layers/" + layerId, "query", params, ClientAppUtil.createAGSInput(rreq));
            }

            @Override
            protected Map<String, Object> requestAttributes(AGSResponse response) {
                return RUtil.toMap("mapServiceClient", msClient, "queryResponse", response.toResponseJson());
            }

            @Override protected void handleResponse(AGSResponse response) throws ServletException, IOException {
                // An error response requested as PBF is switched to JSON before the template
                // writes it, so the error comes back as JSON.
                if (response.isErrorResponse() && rreq.getFormat() == RFormat.PBF) {
                    rreq.setFormat(RFormat.JSON);
                }
                ClientAppUtil.setCacheControlHeaders(msClient, rreq);
                super.handleResponse(response);
            }
        };

        t.execute();
    }

    /**
     * Job-scoped layer resource. The layer name comes from the fetched JSON rather than from a
     * `msClient` lookup.
     */
    private void layer(RRequest rreq, String serviceName, final long layerId, final String jobId)  throws IOException, ServletException {
        Logger logger = RUtil.logger();
        logger.finest("In layer");

        // The title starts with only the id; `doResource` replaces it once the layer name is
        // known.
        RView view = RView.newInstanceWithDefaultJsonUrl(ClientAppUtil.clientFilePath("/mapserver/layer.jsp"), "Layer: (ID: " + layerId + ")");

        StaticResourceTemplate.Config cfg = new StaticResourceTemplate.Config(rreq, view);
        cfg.supportedFormats(RFormat.HTML, RFormat.JSON);

        final StaticResourceTemplate t = new StaticResourceTemplate(cfg) {
            @Override protected Map<String, Object> requestAttributes(JSONObject response) {
                return RUtil.toMap("mapServiceClient", msClient, "layerInfo", response);
            }

            @Override protected JSONObject doResource() {
                // Requests the layer resource itself: the operation is empty and the params are
                // null. For job "j1" and layer 2 the path is "jobs/j1/layers/2".
                AGSResponse agsResponse = msClient.handleRequest("jobs/" + jobId + "/layers/" + layerId, "", null, ClientAppUtil.createAGSInput(rreq, null, false));
                // The ETag comes from this live response and is set on the config inside
                // `doResource`, after the request has returned.
                cfg.etag(agsResponse.getETag());

                JSONObject response = agsResponse.toResponseJson();
                if (rreq.isFormatIn(RFormat.HTML)) {
                    // When the JSON has no "name", the id-only title stays and the breadcrumb is
                    // left untouched.
                    String layerName = response.optString("name", null);
                    if (layerName != null) {
                        view.setTitle("Layer: " + layerName + " (ID: " + layerId + ")");
                        Breadcrumb layerBreadcrumb = (Breadcrumb)rreq.get(ClientRequestParser.LAYER_BREADCRUMB);
                        layerBreadcrumb.setName(layerName);
                    }
                }
                return response;
            }
        };

        t.execute();
    }
    
    /**
     * Service-level layer resource. It serves `msClient`'s cached layer JSON when possible and
     * otherwise forwards the request.
     */
    private void layer(RRequest rreq, String serviceName, final long layerId)  throws IOException, ServletException {
        Logger logger = RUtil.logger();
        logger.finest("In layer");

        // Only HTML requests look the name up; JSON requests label the breadcrumb with the id
        // text.
        String layerName = rreq.isFormatIn(RFormat.HTML) ? msClient.getLayerName(layerId) : Long.toString(layerId);
        Breadcrumb layerBreadcrumb = (Breadcrumb)rreq.get(ClientRequestParser.LAYER_BREADCRUMB);
        layerBreadcrumb.setName(layerName);
        
        RView view = RView.newInstanceWithDefaultJsonUrl(ClientAppUtil.clientFilePath("/mapserver/layer.jsp"), "Layer: " + layerName + " (ID: " + layerId + ")");

        StaticResourceTemplate.Config cfg = new StaticResourceTemplate.Config(rreq, view);
        cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
        // A service ETag is attached only while caching is enabled.
        if(!msClient.isCachingDisabled()){
        	cfg.etag(msClient.getServiceETag());
        }
        
        final StaticResourceTemplate t = new StaticResourceTemplate(cfg) {
            @Override protected Map<String, Object> requestAttributes(JSONObject response) {
                return RUtil.toMap("mapServiceClient", msClient, "layerInfo", response);
            }

            @Override protected JSONObject doResource() {
                // The cached path needs caching enabled and no `returnDomainNames` parameter.
                // Otherwise the request, with all its parameters, goes to the service.
                if(!msClient.isCachingDisabled() && (RUtil.isEmptyString(rreq.param("returnDomainNames")))) {
                	// When PBF encodings are not requested, the cached branch adds nothing and
                	// execution falls through to the plain `getLayer` lookup at the end.
                	if(shouldReturnPBFFeatureEncodings(rreq, msClient, layerId)) {
                    	// Get a copy of the layer info JSON from the "msClient" object's cache
                    	JSONObject jsonObj = msClient.getLayer(layerId) != null ? new JSONObject(msClient.getLayer(layerId).toString()) : null;
                        // `getLayer` is called twice here: once for the null test and once for the
                        // copy that receives the extra key.
                        if (jsonObj != null) {
                        	// Multipatch layers advertise only "esriCompressedShapeBuffer"; other
                        	// layers advertise both encodings.
                        	if(msClient.hasMultiPatchGeometryLayer(layerId)) {
                        		jsonObj.put("supportedPbfFeatureEncodings", "esriCompressedShapeBuffer");
                        	}else{
                        		jsonObj.put("supportedPbfFeatureEncodings", "esriDefault,esriCompressedShapeBuffer");
                        	}
                        }
                    	// If the cached layer was null, control falls through to the final lookup,
                    	// which then answers 404.
                    	if (jsonObj != null) {
                    		return jsonObj;
                    	}
                    }
                }else{
                	AGSResponse agsResponse = null;
                	// This path has a leading slash, "/layers/5" for layer 5, unlike the "layers/"
                	// paths used by the operations.
                	agsResponse = msClient.handleRequest("/layers/"+layerId, "", rreq.paramsToJson(), ClientAppUtil.createAGSInput(rreq));
                	// A null response falls through to the cached `getLayer` lookup below.
                	if (agsResponse != null){
                		return agsResponse.toResponseJson();
                	}
                }
                // Final fallback for every branch that did not return: the cached layer JSON, or
                // 404 when the layer is unknown.
                JSONObject layer = msClient.getLayer(layerId);
                if (layer == null) {
                    throw new HttpException(404, "Layer not found");
                }
                return layer;
            }
        };

        t.execute();
    }

    /**
     * Returns true only when `returnPbfFeatureEncodings` equals "true" ignoring case and
     * `isArcObjects11Service` returns true. "TRUE" qualifies; "1" or "yes" do not.
     */
    private boolean shouldReturnPBFFeatureEncodings(RRequest rreq, MapServiceClient msclient, long layerId) {
        return !RUtil.isEmptyString(rreq.param("returnPbfFeatureEncodings")) 
        		&& rreq.param("returnPbfFeatureEncodings").equalsIgnoreCase("true")
        		&& msclient.isArcObjects11Service();
    }

    /**
     * Answers the advanced-symbols layer request as JSON only. It serves `msClient`'s cached copy
     * when allowed, otherwise fetches from the service and caches successful results.
     */
    private void advancedSymbolsLayers(RRequest rreq, String serviceName, final long layerId) throws IOException, ServletException {
        Logger logger = RUtil.logger();
        logger.finest("In Advanced Symbols layers");

        // There is no view, so JSON is the only format; an empty query string is rejected, and
        // request params are gathered into the JSON passed to `doOperation`.
        OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, null);
        cfg.supportedFormats(RFormat.JSON);
        cfg.emptyQueryStringAllowed(false);
        cfg.gatherParams(true);
        cfg.paramsErrorMessage("Unable to perform Advanced Symbols operation");
        cfg.executionErrorMessage("Error performing Advanced Symbols operation");

        final OperationTemplate t = new OperationTemplate(cfg) {
            @Override protected AGSResponse doOperation(JSONObject params) {
                JSONObject advSymbolsLayersJSON = msClient.getAdvancedSymbolsLayers(layerId);
                // The cached JSON is served only when caching is on, a cached entry exists and
                // `returnDomainNames` is absent or empty.
                if(!msClient.isCachingDisabled() && (advSymbolsLayersJSON != null) && (RUtil.isEmptyString(rreq.param("returnDomainNames")))) {
                	AGSResponse agsResponse = null;
                	try{
                		// `getBytes("UTF-8")` declares a checked encoding exception; the fallback
                		// encodes with the platform default charset instead.
                		agsResponse = AGSResponse.newInstance(advSymbolsLayersJSON.toString().getBytes("UTF-8"),null);
                	}catch (Exception ignore){
                		agsResponse = AGSResponse.newInstance(advSymbolsLayersJSON.toString().getBytes(),null);
                	}
                    return agsResponse;
                }
                
                // Reached on a cache miss, when caching is disabled, or when `returnDomainNames`
                // is set. The gathered params are forwarded to the layer resource.
                AGSResponse agsResponse = msClient.handleRequest("/layers/"+layerId, "", params, ClientAppUtil.createAGSInput(rreq,null,false));
                
                advSymbolsLayersJSON = (agsResponse != null ? agsResponse.toResponseJson() : null);

                 // Only successful responses are cached, and only under the same conditions as the
                 // cache read, so domain-name variants never enter the cache.
                 if (!msClient.isCachingDisabled() && agsResponse != null && !agsResponse.isErrorResponse() && (RUtil.isEmptyString(rreq.param("returnDomainNames")))) {
                    //Store LayerJSON object in msClient cache
                    String advSymbolsKey = "advancedSymbolsLayers_" + String.valueOf(layerId);
                    // The key combines a fixed prefix and the id, e.g. layer 5 gives
                    // "advancedSymbolsLayers_5".
                    msClient.cacheToAggregatedResource(advSymbolsKey, advSymbolsLayersJSON);
                 }               
                
                return agsResponse;
            }

            // No view is configured, so no request attributes are supplied.
            @Override protected Map<String, Object> requestAttributes(AGSResponse response) { return null; }
        };

        t.execute();
    }
    
    /**
     * Handles the `returnUpdates` flag as JSON only. A false value is answered locally from the
     * service's time info; anything else is forwarded.
     */
    private void returnUpdates(RRequest rreq, String serviceName, final long layerId) throws IOException, ServletException{
    	Logger logger = RUtil.logger();
        logger.finest("In Return Updates  for layers");
        
        OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, null);
        cfg.supportedFormats(RFormat.JSON);
        cfg.emptyQueryStringAllowed(false);
        cfg.gatherParams(true);
        cfg.paramsErrorMessage("Unable to perform Return Updates operation");
        cfg.executionErrorMessage("Error performing Return Updates operation");
        
        final OperationTemplate t = new OperationTemplate(cfg) {
			@Override protected AGSResponse doOperation(JSONObject params) {
				// `getBoolean` accepts a boolean or the strings "true"/"false" ignoring case, and
				// throws `JSONException` for other values.
				if (params.has("returnUpdates")){
					boolean returnUpdates = params.getBoolean("returnUpdates");
					if (!returnUpdates) {
						// The local reply carries the layer id and the service's `timeExtent`.
						// `timeInfo.get` throws if `timeInfo` lacks "timeExtent".
						JSONObject timeInfo = msClient.mapServiceResource().optJSONObject("timeInfo");
						JSONObject json = new JSONObject();
						json.put("id", layerId);
						// `JSONObject.put` with a null value removes the key, so with no
						// `timeInfo` layer 4 yields just {"id":4}.
						json.put("timeExtent",
								(timeInfo != null ? timeInfo.get("timeExtent")
										: null));
						// Encoded with the platform default charset.
						return AGSResponse.newInstance(json.toString()
								.getBytes(), null);
					}					
				}
				
				// True or absent `returnUpdates` is forwarded to the layer resource with the
				// gathered params.
				return msClient.handleRequest("/layers/" + layerId, "", params,ClientAppUtil.createAGSInput(rreq, null, false));
			}

			@Override protected Map<String, Object> requestAttributes(AGSResponse response) {return null;}
        };

        t.execute();
    }
    
    
    /**
     * Takes no job id; the path is always "layers/" plus the id.
     */
    private void queryAttachments(RRequest rreq, String serviceName, long layerId) throws IOException, ServletException {
    	String layerName = (rreq.isFormatIn(RFormat.HTML)) ? msClient.getLayerName(layerId) : Long.toString(layerId);
        Breadcrumb layerBreadcrumb = (Breadcrumb)rreq.get(ClientRequestParser.LAYER_BREADCRUMB);
        layerBreadcrumb.setName(layerName);

        // Uses a shared JSP under "/includes" rather than the map-server views.
        RView view = RView.newInstance(ClientAppUtil.clientFilePath("/includes/queryAttachments.jsp"), "QueryAttachments: " + layerName + " (ID: " + layerId + ")");

        OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
        cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
        cfg.paramsErrorMessage("Unable to perform queryAttachments operation");
        cfg.executionErrorMessage("Error performing queryAttachments operation");
        
        final OperationTemplate t = new OperationTemplate(cfg) {

            @Override
            protected AGSResponse doOperation(JSONObject params) {
                return msClient.handleRequest("layers/" + layerId, "queryAttachments", params, ClientAppUtil.createAGSInput(rreq));
            }

            @Override
            protected Map<String, Object> requestAttributes(AGSResponse response) {
                // These attribute names, "serviceClient" and "response", differ from the
                // "mapServiceClient" keys used by the query methods, so the JSP must read these.
                return RUtil.toMap("serviceClient", msClient, "response", response.toResponseJson());
            }
        };

        t.execute();
    }
    
    /**
     * Takes no job id, supports PBF output, and like `query` falls back to JSON for error
     * responses; it sets no cache-control headers.
     */
    private void queryAnalytic(RRequest rreq, String serviceName, long layerId) throws ServletException, IOException {
    	 String layerName = (rreq.isFormatIn(RFormat.HTML)) ? msClient.getLayerName(layerId) : Long.toString(layerId);
         Breadcrumb layerBreadcrumb = (Breadcrumb)rreq.get(ClientRequestParser.LAYER_BREADCRUMB);
         layerBreadcrumb.setName(layerName);

         RView view = RView.newInstance(ClientAppUtil.clientFilePath("/includes/queryAnalytic.jsp"), "QueryAnalytic: " + layerName + " (ID: " + layerId + ")");

         OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
         cfg.supportedFormats(RFormat.HTML, RFormat.JSON, RFormat.PBF);
         cfg.paramsErrorMessage("Unable to perform query Analytic operation");
         cfg.executionErrorMessage("Error performing query Analytic operation");
         
         final OperationTemplate t = new OperationTemplate(cfg) {

             @Override
             protected AGSResponse doOperation(JSONObject params) {
                 return msClient.handleRequest("layers/" + layerId, "queryAnalytic", params, ClientAppUtil.createAGSInput(rreq));
             }

             @Override
             protected Map<String, Object> requestAttributes(AGSResponse response) {
                 return RUtil.toMap("serviceClient", msClient, "response", response.toResponseJson());
             }
             @Override protected void handleResponse(AGSResponse response) throws ServletException, IOException {
                 // Same PBF-to-JSON switch as in `query`, so errors are not returned in PBF.
                 if (response.isErrorResponse() && rreq.getFormat() == RFormat.PBF) {
                     rreq.setFormat(RFormat.JSON);
                 }
                 super.handleResponse(response);
             }
         };

         t.execute();
    }
    /**
     * Forwards `getEstimates` for the layer. With no `handleResponse` override, no cache-control
     * headers are set and the template's default handling applies.
     */
    private void getEstimates(RRequest rreq, String serviceName, long layerId) throws ServletException, IOException {
    	String layerName = (rreq.isFormatIn(RFormat.HTML)) ? msClient.getLayerName(layerId): Long.toString(layerId);
        Breadcrumb layerBreadcrumb = (Breadcrumb)rreq.get(ClientRequestParser.LAYER_BREADCRUMB);
        layerBreadcrumb.setName(layerName);

        RView view = RView.newInstance(ClientAppUtil.clientFilePath("/includes/estimates.jsp"), "Estimates: " +layerName+ " (ID: " + layerId + ")");

        OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
        cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
        cfg.paramsErrorMessage("Unable to perform estimates operation");
        cfg.executionErrorMessage("Error performing estimates operation");
        
        final OperationTemplate t = new OperationTemplate(cfg) {

            @Override
            protected AGSResponse doOperation(JSONObject params) {
                // The path is "layers/" plus the id, e.g. "layers/7", with the gathered params and
                // the request's input passed through.
                return msClient.handleRequest("layers/" + layerId,  "getEstimates", params, ClientAppUtil.createAGSInput(rreq));
            }

            @Override
            protected Map<String, Object> requestAttributes(AGSResponse response) {
                return RUtil.toMap("serviceClient", msClient, "response", response.toResponseJson());
            }

        };

        t.execute();
    }
}
