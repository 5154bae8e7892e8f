/*
 * Serves each request aimed at one layer of a feature service. service() reads the layer id from
 * the path, runs the application access checks and decides whether the reply may be
 * gzip-compressed. It then picks one handler method by operation name, or by the mere presence of
 * the returnUpdates or returnAdvancedSymbols parameters, and falls back to the layer description.
 * Most handlers name the layer breadcrumb and build a JSP view. They then configure an
 * OperationTemplate for operations that take parameters, or a StaticResourceTemplate for
 * resources, and override its hooks so that the work goes through the shared FeatureServiceClient
 * via handleRequest on a layers/<id> path. The requestAttributes hooks hand the client and the
 * response to the view under fixed keys, and some handleResponse hooks set headers or switch a
 * failed PBF reply to JSON before rendering.
 */
package com.esri.arcgis.rest.handler.featureserver;

import com.esri.arcgis.discovery.RestConstants;
import com.esri.arcgis.rest.framework.Breadcrumb;
import com.esri.arcgis.rest.framework.HttpException;
import com.esri.arcgis.rest.framework.RFormat;
import com.esri.arcgis.rest.framework.RHandler;
import com.esri.arcgis.rest.framework.RRequest;
import com.esri.arcgis.rest.framework.RView;
import com.esri.arcgis.rest.framework.RequestContext;
import com.esri.arcgis.rest.framework.util.RUtil;
import com.esri.arcgis.rest.handler.ClientRequestParser;
import com.esri.arcgis.rest.handler.templates.OperationTemplate;
import com.esri.arcgis.rest.handler.templates.StaticResourceTemplate;
import com.esri.arcgis.rest.handler.util.ClientAppUtil;
import com.esri.arcgis.rest.server.AGSResponse;
import com.esri.arcgis.rest.server.ags.AGSInput;
import com.esri.arcgis.rest.server.featureserver.FeatureServiceClient;

import jakarta.servlet.ServletException;

import java.io.IOException;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Holds one FeatureServiceClient per instance, built from the service name by either constructor.
 * The layer id is not stored: service() reads it again from the request path on every call, so the
 * handler methods always get it as a parameter.
 */
public class FeatureLayerHandler implements RHandler {
	
	/**
	 * service() passes this field on to every handler method, where a parameter of the same name
	 * shadows it; inside the handlers it only appears in view titles.
	 */
	private final String serviceName;
	/**
	 * Every handleRequest call in this class goes through this client, and the anonymous templates
	 * capture it from the enclosing instance rather than taking it as an argument.
	 */
	private final FeatureServiceClient fsClient;
	// To determine if the browser supports gzip
    private static final Pattern gzipRegexPattern = Pattern.compile("(?i).*gzip.*");
	
	/**
	 * Builds the client without looking up any layer, so an unknown layer id is only noticed
	 * later, when a handler queries the client.
	 */
	public FeatureLayerHandler(String serviceName) {
		this.serviceName = serviceName;
		fsClient = new FeatureServiceClient(serviceName);
	}

	/**
	 * Validates the layer at construction time. A non-numeric id string makes Long.parseLong throw
	 * NumberFormatException, and a layer the client cannot find becomes HTTP 404 before any
	 * request is served. The fetched layer is only tested for null and then discarded.
	 */
	public FeatureLayerHandler(String serviceName, String layerId) {
		this.serviceName = serviceName;
		fsClient = new FeatureServiceClient(serviceName);
		JSONObject layer = fsClient.getLayer(Long.parseLong(layerId), false);
		if (layer == null) {
			throw new HttpException(404, "Layer not found");
		}
	}

	@Override
	public void service(RRequest rreq) throws IOException, ServletException {
		// The id comes from the named path token on every call. A token such as "abc" throws
		// NumberFormatException here, before any access check runs.
		final long layerId = Long.parseLong(rreq.getNamedToken("layerId"));
		// Both raw parameters are read up front because, further down the dispatch chain, a
		// non-null value of either one routes the request on its own, whatever its content.
		String returnUpdates = rreq.param("returnUpdates");
        String returnAdvancedSymbols = rreq.param("returnAdvancedSymbols");

		// Access checks come before any dispatch: ClientAppUtil.verifyAndAddOwnerRole runs first,
		// then an application not allowed for this service gets HTTP 403, so no operation, not
		// even the layer description, is reached.
		ClientAppUtil.verifyAndAddOwnerRole(rreq);
		if(!ClientAppUtil.isAppIdAllowedForService(rreq)){
			throw new HttpException(403, "The service request is not allowed from this application");
		}
		// Compression is only ever switched off here, never on. For example, Accept-Encoding
		// "gzip, deflate" with no callback leaves the setting unchanged, while the same header
		// with callback=cb still goes out uncompressed.
		final String ae = rreq.getRequest().getHeader("Accept-Encoding");
        final String callback = RUtil.getParamIgnoreCase(RRequest.CALLBACK, rreq.getRequest());
        final boolean cb = !RUtil.isEmptyString(callback);
        if ((ae == null) || !gzipRegexPattern.matcher(ae).matches() || cb){
	        // Send uncompressed when the client doesn't accept gzip or a callback is used
	        RequestContext.setCompressedResponse(false);
        }
		// The order of this chain decides the routing. The five query operations come first and
		// are never blocked. The read-only test then rejects the listed editing operations before
		// their own branches. The returnUpdates and returnAdvancedSymbols tests sit in the middle,
		// so they take precedence over every operation tested after them, such as lod or views,
		// but not over query or applyEdits.
		if (rreq.isOperation("query")) {
			query(rreq, serviceName, layerId);
		} else
		if (rreq.isOperation("query3D")) {
			query3D(rreq, serviceName, layerId);
		} else
		if(rreq.isOperation("queryDateBins")) {
			queryDateBins(rreq,serviceName,layerId);
		} else
		if(rreq.isOperation("queryBins")) {
			queryBins(rreq,serviceName,layerId);
		} else
		if(rreq.isOperation("queryRelatedRecords")) {
			queryRelatedRecords(rreq,serviceName, layerId);
		} else
		if(!ClientAppUtil.isEditingAllowedForServer()  && rreq.isOperationInList(new String[]{"applyEdits", "addFeatures", "updateFeatures", "deleteFeatures", "append", "calculate", "uploadAssets", "cleanupAssets"})) {
			throw new HttpException(403, "Server is in Read-only mode with service editing disabled");
		} else
		if(rreq.isOperation("applyEdits")) {
			applyEdits(rreq, serviceName, layerId);
		} else
		if(rreq.isOperation("addFeatures")) {
			addFeatures(rreq, serviceName, layerId);
		} else
		if(rreq.isOperation("updateFeatures")) {
			updateFeatures(rreq, serviceName, layerId);
		} else
		if(rreq.isOperation("deleteFeatures")) {
			deleteFeatures(rreq, serviceName, layerId);
		} else
		if(rreq.isOperation("generateRenderer")) {
			generateRenderer(rreq, serviceName, layerId);
		} else
		if(rreq.isOperation("validateSQL")) {
			validateSQL(rreq, serviceName, layerId);
		} else
    	if(rreq.isOperation("queryAnalytic")) {
    		queryAnalytic(rreq, serviceName, layerId);
    	} else
		if (returnUpdates != null) {
            returnUpdates(rreq, serviceName, layerId);
		} else
		if(returnAdvancedSymbols != null) {
			advancedSymbolsLayers(rreq, serviceName, layerId);
		} else
		if(rreq.isOperation("calculate")) {
			calculate(rreq, serviceName, layerId);
		} else
   		if (rreq.isOperation("lod")){
    		lod(rreq,serviceName,layerId);
    	} else    		
        if (rreq.isOperation("reserveObjectIds")){
            reserveObjectIds(rreq, serviceName, layerId);
        } else
        if (rreq.isOperation("returnObjectIds")){
            returnObjectIds(rreq, serviceName, layerId);
        } else
        if (rreq.isOperation("views")){
            views(rreq, serviceName, layerId);
        } else
        if (rreq.isOperation("sources")){
            sources(rreq, serviceName, layerId);
        } else
        if (rreq.isOperation("append")){
            append(rreq, serviceName, layerId);
        } else
		if (rreq.isOperation("queryTopFeatures")){
			queryTopFeatures(rreq, serviceName, layerId);
		} else
		if (rreq.isOperation("queryAttachments")){
			queryAttachments(rreq, serviceName, layerId);
		} else
		if (rreq.isOperation("hasAssets")) {
			hasAssets(rreq, serviceName, layerId);
		} else
		if (rreq.isOperation("queryAssets")){
			queryAssets(rreq, serviceName, layerId);
		} else
		if (rreq.isOperation("convert3D")){
			convert3D(rreq, serviceName, layerId);
		}  else
		if (rreq.isOperation("uploadAssets")){
			uploadAssets(rreq, serviceName, layerId);
		} else
		if (rreq.isOperation("cleanupAssets")){
			cleanupAssets(rreq, serviceName, layerId);
		} else
		if (rreq.isOperation("relationshipsFor3D")){
			relationshipsFor3D(rreq, serviceName, layerId);
		} else
		if (rreq.isOperation("getEstimates")){
			getEstimates(rreq, serviceName, layerId);
		} else
		if (rreq.isOperation("contingentValues")){
			contingentValues(rreq, serviceName, layerId);
		} else
		if (rreq.isOperation("fieldGroups")){
			fieldGroups(rreq, serviceName, layerId);
		} else {
			// No recognised operation or routing parameter, so the layer's own description is
			// returned.
			featureLayer(rreq, serviceName, layerId);
		} 
	}

	/**
	 * Field groups are a read-only resource fetched through a StaticResourceTemplate.
	 * handleRequest gets null operation parameters, so only what createAGSInput builds from the
	 * request reaches the service, and the view reads the response JSON under fieldGroups.
	 */
	private void fieldGroups(final RRequest rreq, final String serviceName, final long layerId) throws ServletException, IOException {
		RUtil.logger().finest("In Field Groups");

		final String layerName = getLayerName(rreq, layerId);
		Breadcrumb layerBreadcrumb = (Breadcrumb)rreq.get(ClientRequestParser.LAYER_BREADCRUMB);
		layerBreadcrumb.setName(layerName);
		
		RView view = RView.newInstanceWithDefaultJsonUrl(ClientAppUtil.clientFilePath("/featureserver/fieldGroups.jsp"),
				"Field Groups : (" + serviceName + ")");
		StaticResourceTemplate.Config cfg = new StaticResourceTemplate.Config(rreq, view).supportedFormats(new RFormat[] { RFormat.HTML, 
				RFormat.JSON }).executionErrorMessage("Error while getting Field Groups");
		new StaticResourceTemplate(cfg) {

				@Override
				protected JSONObject doResource() {
					return fsClient.handleRequest("layers/" + layerId, "fieldGroups", null, ClientAppUtil.createAGSInput(rreq)).toResponseJson(); 
				}
				@Override
				protected Map<String, Object> requestAttributes(JSONObject response) {
					return RUtil.toMap("featureServiceClient", fsClient,
							"fieldGroups", response);
				}
		}.execute();
	}
	
	/**
	 * Unlike fieldGroups, this uses an OperationTemplate that allows an empty query string and
	 * also offers PBF. Yet doOperation ignores the gathered params and forwards null, and the view
	 * receives the AGSResponse object itself rather than its JSON.
	 */
	private void contingentValues(final RRequest rreq, final String serviceName, final long layerId) throws ServletException, IOException {
		RUtil.logger().finest("In Contingent Values");

		final String layerName = getLayerName(rreq, layerId);
		Breadcrumb layerBreadcrumb = (Breadcrumb)rreq.get(ClientRequestParser.LAYER_BREADCRUMB);
		layerBreadcrumb.setName(layerName);
		
		RView view = RView.newInstanceWithDefaultJsonUrl(ClientAppUtil.clientFilePath("/featureserver/contingentValues.jsp"),
				"Contingent Values : (" + serviceName + ")");
		 OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view)
         	.supportedFormats(new RFormat[] { RFormat.HTML, RFormat.JSON, RFormat.PBF }).executionErrorMessage("Error while getting Contingent Values");
		 // Without this setting, a bare contingentValues request with no query string would fail
		 // at the template's parameter stage.
		 cfg.emptyQueryStringAllowed(true);
		new OperationTemplate(cfg) {
			

				@Override
				protected Map<String, Object> requestAttributes(AGSResponse response) {
					return RUtil.toMap("featureServiceClient", fsClient,
							"contingentValues", response);
				}
				@Override
				protected AGSResponse doOperation(JSONObject params) {
					return fsClient.handleRequest("layers/" + layerId, "contingentValues", null, ClientAppUtil.createAGSInput(rreq)); 
				}

		}.execute();
	}
	
	/**
	 * The operation is available only when the layer reports the supportsValidateSQL advanced
	 * capability. throwNotFoundHE gets true when the capability is missing, and this check runs
	 * before the name lookup and view creation.
	 */
	private void  validateSQL(final RRequest rreq, final String serviceName, final long layerId) throws ServletException, IOException {
		RUtil.logger().finest("In validateSQL");

		rreq.throwNotFoundHE(!fsClient.layerSupportsAdvancedCapabilities(layerId, "supportsValidateSQL"));
		final String layerName = getLayerName(rreq, layerId);
		Breadcrumb layerBreadcrumb = (Breadcrumb)rreq.get(ClientRequestParser.LAYER_BREADCRUMB);
		layerBreadcrumb.setName(layerName);
		
		RView view = RView.newInstance(ClientAppUtil.clientFilePath("/featureserver/validateSQL.jsp"),
				"ValidateSQL: " + layerName + " (ID: " + layerId + ")");
		OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
		cfg.supportedFormats(new RFormat[] { RFormat.HTML, RFormat.JSON });
		cfg.paramsErrorMessage("Unable to perform validate SQL operation");
		cfg.executionErrorMessage("Error performing validate SQL operation");
		
		new OperationTemplate(cfg) {


			@Override
			protected Map<String, Object> requestAttributes(AGSResponse response) {
				return RUtil.toMap("featureServiceClient", fsClient, "response", response.toResponseJson());
			}

			@Override
			protected AGSResponse doOperation(JSONObject params) {
				return fsClient.handleRequest("layers/" + layerId, "validateSQL", params, ClientAppUtil.createAGSInput(rreq)); 
			}
		}.execute();
	} 
	
	/**
	 * Only the HTML page needs a readable title, so only that format pays for a name lookup on the
	 * client. Other formats get the id as text; for example, layer 7 gives "7". The result feeds
	 * both the breadcrumb and the view title.
	 */
	private String getLayerName(RRequest rreq, long layerId) {
		return rreq.isFormatIn(RFormat.HTML) ? fsClient.getLayerName(layerId) : Long.toString(layerId);
	}
	
	/**
	 * Besides the featureServiceClient entry returned by requestAttributes, the client is stored
	 * straight on the request before the template runs. updateFeatures, applyEdits and query do
	 * the same, while addFeatures does not.
	 */
	private void deleteFeatures(final RRequest rreq, final String serviceName, final long layerId) throws IOException, ServletException {
		RUtil.logger().finest("In deleteFeatures");
		
		final String layerName = getLayerName(rreq, layerId);
		rreq.set("featureServiceClient", fsClient);
		// The breadcrumb is read back from the request attribute and renamed in place, so it must
		// be stored there before this handler runs; when rreq.get returns null, setName throws
		// NullPointerException. Every handler with a view repeats this step.
		Breadcrumb layerBreadcrumb = (Breadcrumb)rreq.get(ClientRequestParser.LAYER_BREADCRUMB);
        layerBreadcrumb.setName(layerName);
        
        RView view = RView.newInstance(ClientAppUtil.clientFilePath("/featureserver/deleteFeatures.jsp"),
    			"Delete Features: " + layerName + " (ID: " + layerId + ")");
    	OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
    	cfg.supportedFormats(new RFormat[] { RFormat.HTML, RFormat.JSON });
    	// deleteFeatures, updateFeatures, addFeatures, applyEdits, reserveObjectIds and
    	// returnObjectIds all set postOnly(true). append, calculate and the asset operations leave
    	// it unset, even though the read-only check blocks some of them.
    	cfg.postOnly(true);
    	cfg.paramsErrorMessage("Unable to perform delete features operation");
    	cfg.executionErrorMessage("Error performing delete features operation");
    	
		new OperationTemplate(cfg) {

				@Override
				protected AGSResponse doOperation(final JSONObject params) {
					// The params given by the template are forwarded unchanged, together with the
					// request context that createAGSInput builds from rreq.
					return fsClient.handleRequest("layers/" + layerId, "deleteFeatures", params, ClientAppUtil.createAGSInput(rreq)); 
				}
				
				@Override
				protected Map<String, Object> requestAttributes(AGSResponse response) {
					return RUtil.toMap("featureServiceClient", fsClient,
							"deleteFeaturesResponse", response.toResponseJson());
				}
				
		}.execute();

	}
	
	
	/**
	 * Same steps as deleteFeatures, with the updateFeatures operation; the view reads the service
	 * result as JSON under updateFeaturesResponse.
	 */
	private void updateFeatures(final RRequest rreq, final String serviceName, final long layerId) throws IOException, ServletException {
		RUtil.logger().finest("In updateFeatures");
		
		final String layerName = getLayerName(rreq, layerId);
		rreq.set("featureServiceClient", fsClient);
		Breadcrumb layerBreadcrumb = (Breadcrumb)rreq.get(ClientRequestParser.LAYER_BREADCRUMB);
        layerBreadcrumb.setName(layerName);
        
        RView view = RView.newInstance(ClientAppUtil.clientFilePath("/featureserver/updateFeatures.jsp"),
    			"Update Features: " + layerName + " (ID: " + layerId + ")");
    	OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
    	cfg.supportedFormats(new RFormat[] { RFormat.HTML, RFormat.JSON });
    	cfg.postOnly(true);
    	cfg.paramsErrorMessage("Unable to perform update features operation");
    	cfg.executionErrorMessage("Error performing update features operation");
    	
		new OperationTemplate(cfg) {

				@Override
				protected AGSResponse doOperation(final JSONObject params) {
					return fsClient.handleRequest("layers/" + layerId, "updateFeatures", params, ClientAppUtil.createAGSInput(rreq)); 
				}
				
				@Override
				protected Map<String, Object> requestAttributes(AGSResponse response) {
					return RUtil.toMap("featureServiceClient", fsClient,
							"updateFeaturesResponse", response.toResponseJson());
				}
				
		}.execute();

	}
	
	
	/**
	 * Same steps as the other edit handlers, except that the client is not set as a request
	 * attribute beforehand; the view still gets it through requestAttributes.
	 */
	private void addFeatures(final RRequest rreq, final String serviceName, final long layerId) throws IOException, ServletException {
		RUtil.logger().finest("In addFeatures");
		
		final String layerName = getLayerName(rreq, layerId);
		Breadcrumb layerBreadcrumb = (Breadcrumb)rreq.get(ClientRequestParser.LAYER_BREADCRUMB);
        layerBreadcrumb.setName(layerName);
        
        RView view = RView.newInstance(ClientAppUtil.clientFilePath("/featureserver/addFeatures.jsp"),
    			"Add Features: " + layerName + " (ID: " + layerId + ")");
    	OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
    	cfg.supportedFormats(new RFormat[] { RFormat.HTML, RFormat.JSON });
    	cfg.postOnly(true);
    	cfg.paramsErrorMessage("Unable to perform add features operation");
    	cfg.executionErrorMessage("Error performing add features operation");
    	
		new OperationTemplate(cfg) {

				@Override
				protected AGSResponse doOperation(final JSONObject params) {
					return fsClient.handleRequest("layers/" + layerId, "addFeatures", params, ClientAppUtil.createAGSInput(rreq)); 
				}
				
				@Override
				protected Map<String, Object> requestAttributes(AGSResponse response) {
					return RUtil.toMap("featureServiceClient", fsClient,
							"addFeaturesResponse", response.toResponseJson());
				}
				
		}.execute();

	}
	
	
	/**
	 * Here the client attribute is set before the layer name is resolved, the reverse of
	 * deleteFeatures and updateFeatures, with no effect on the result.
	 */
	private void applyEdits(final RRequest rreq, final String serviceName, final long layerId) throws IOException, ServletException {
		RUtil.logger().finest("In applyEdits");
		rreq.set("featureServiceClient", fsClient);
		final String layerName = getLayerName(rreq, layerId);
		Breadcrumb layerBreadcrumb = (Breadcrumb)rreq.get(ClientRequestParser.LAYER_BREADCRUMB);
		layerBreadcrumb.setName(layerName);
		
		RView view = RView.newInstance(ClientAppUtil.clientFilePath("/featureserver/applyEdits.jsp"),
    			"Apply Edits: " + layerName + " (ID: " + layerId + ")");
    	OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
    	cfg.supportedFormats(new RFormat[] { RFormat.HTML, RFormat.JSON });
    	cfg.postOnly(true);
    	cfg.paramsErrorMessage("Unable to perform apply edits operation");
    	cfg.executionErrorMessage("Error performing apply edits operation");
    	
		new OperationTemplate(cfg) {

				@Override
				protected AGSResponse doOperation(final JSONObject params) {
					AGSResponse agsResponse = fsClient.handleRequest("layers/" + layerId, "applyEdits", params, ClientAppUtil.createAGSInput(rreq));
					// Metrics are taken from the service response, with the client's portal item
					// id, before the template renders it. No other handler in this class records
					// edit metrics.
					FeatureServerMetricCollector.recordEdits(agsResponse, fsClient.getPortalItemId());
					return agsResponse;
				}
				
				@Override
				protected Map<String, Object> requestAttributes(AGSResponse response) {
					return RUtil.toMap("featureServiceClient", fsClient,
							"applyEditsResponse", response.toResponseJson());
				}
				
		}.execute();

	}
	
	
	/**
	 * For a custom data service, only the two error texts change to "not supported". The request
	 * is still forwarded, and the service's reply is rendered as usual.
	 */
	private void queryRelatedRecords(final RRequest rreq, final String serviceName, final long layerId) throws IOException, ServletException {
		RUtil.logger().finest("In queryRelatedRecords, feature layer");
		final String layerName = getLayerName(rreq,layerId);
		Breadcrumb layerBreadcrumb = (Breadcrumb)rreq.get(ClientRequestParser.LAYER_BREADCRUMB);
		layerBreadcrumb.setName(layerName);
		RView view = RView.newInstance(ClientAppUtil.clientFilePath("/featureserver/queryRelatedRecords.jsp"),
				"Query Related Records: " + layerName + " (ID: " + layerId + ")");
		OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
	    // GeoJSON variants are offered here, but unlike query there is no KMZ or PBF.
	    cfg.supportedFormats(new RFormat[] { RFormat.HTML, RFormat.JSON, RFormat.GEOJSON, RFormat.PGEOJSON });
	    if (fsClient.isCustomdataService()) {
			cfg.paramsErrorMessage("Query Related Records operation is not supported");
			cfg.executionErrorMessage("Query Related Records operation is not supported");
		} else {
			cfg.paramsErrorMessage("Unable to perform query related records operation");
			cfg.executionErrorMessage("Error performing query related records operation");
		}
	    
		new OperationTemplate(cfg) {
	
				@Override
				protected AGSResponse doOperation(JSONObject params) {
					return fsClient.handleRequest("layers/" + layerId, "queryRelatedRecords", params, ClientAppUtil.createAGSInput(rreq)); 
				}
	
				@Override
				protected Map<String, Object> requestAttributes(AGSResponse response) {
					return RUtil.toMap("featureServiceClient", fsClient,
							"queryRelatedRecordsResponse", response.toResponseJson());
				}
				@Override
				protected void handleResponse(AGSResponse response) throws ServletException, IOException {
					// Cache-control headers are set from the client before super.handleResponse
					// writes the body, since servlet headers set after the response is committed
					// are lost.
					ClientAppUtil.setCacheControlHeaders(fsClient, rreq);
					super.handleResponse(response);
				}
		}.execute();
	}
	
	
	/**
	 * This is the richest query path: it carries conditional headers both ways, falls back from
	 * PBF to JSON on error and sets caching headers.
	 */
	private void query(final RRequest rreq, final String serviceName, final long layerId) throws IOException, ServletException {
		RUtil.logger().finest("In query, feature layer");
		
		final String layerName = getLayerName(rreq, layerId);
		rreq.set("featureServiceClient", fsClient);
		Breadcrumb layerBreadcrumb = (Breadcrumb)rreq.get(ClientRequestParser.LAYER_BREADCRUMB);
        layerBreadcrumb.setName(layerName);
        
        RView view = RView.newInstance(ClientAppUtil.clientFilePath("/featureserver/query.jsp"),
    			"Query: " + layerName + " (ID: " + layerId + ")");
    	OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
    	
    	cfg.supportedFormats(new RFormat[] { RFormat.HTML, RFormat.JSON, RFormat.KMZ, RFormat.GEOJSON, RFormat.PGEOJSON, RFormat.PBF });
    	cfg.paramsErrorMessage("Unable to perform query operation");
    	cfg.executionErrorMessage("Error performing query operation");
    	cfg.kmzFileName("query.kmz");
    	// The If-None-Match value is put into RequestContext before the template executes.
    	// query3D, queryDateBins and queryBins do the same.
    	RequestContext.setRequestEtag(rreq.getIfNoneMatchRequestHeader());
    	
		new OperationTemplate(cfg) {

				@Override
				protected AGSResponse doOperation(JSONObject params) {
					// If-Modified-Since is forwarded only for a GET request with a non-empty
					// header, by adding it to the input's request headers. A POST query never
					// carries it, even when the client sent one.
					AGSInput agsInput = ClientAppUtil.createAGSInput(rreq);
					String ifModifiedSince = rreq.getRequest().getHeader("If-Modified-Since");
					if(RestConstants.HTTPMethod.GET.equals(rreq.getRequest().getMethod()) && !RUtil.isEmptyString(ifModifiedSince)){
						agsInput.getRequestHeaders().put("If-Modified-Since", ifModifiedSince);
					}
					return fsClient.handleRequest("layers/" + layerId, "query", params, agsInput); 
				}
	
				@Override
				protected Map<String, Object> requestAttributes(AGSResponse response) {
					return RUtil.toMap("featureServiceClient", fsClient,
							"queryResponse", response.toResponseJson());
				}
				
				@Override
				protected void handleResponse(AGSResponse response) throws ServletException, IOException {
					// A failed query requested as PBF is switched to JSON before rendering, so the
					// error is written as readable JSON instead of the binary format. A successful
					// PBF reply keeps its format.
					if (response.isErrorResponse() && rreq.getFormat() == RFormat.PBF){
						rreq.setFormat(RFormat.JSON);
					}
					ClientAppUtil.setCacheControlHeaders(fsClient, rreq);
					// The service's Last-Modified property goes onto the HTTP response, matching
					// the If-Modified-Since forwarded in doOperation. It has to be set before
					// super.handleResponse writes the body.
					if (response.getResponseProperties().has("Last-Modified")){
						rreq.getResponse().setHeader("Last-Modified",response.getResponseProperties().get("Last-Modified").toString());
					}
					super.handleResponse(response);
				}
		}.execute();

	}
	
	/**
	 * Shares query's formats, KMZ file name and queryResponse view key. It forwards no
	 * If-Modified-Since, copies no Last-Modified and has no PBF-to-JSON fallback; only the
	 * cache-control headers are added.
	 */
	private void query3D(final RRequest rreq, final String serviceName, final long layerId) throws IOException, ServletException {
		RUtil.logger().finest("In query3D, feature layer");
		
		final String layerName = getLayerName(rreq, layerId);
        Breadcrumb layerBreadcrumb = (Breadcrumb)rreq.get(ClientRequestParser.LAYER_BREADCRUMB);
        layerBreadcrumb.setName(layerName);
        
        RView view = RView.newInstance(ClientAppUtil.clientFilePath("/featureserver/query3D.jsp"),
    			"Query3D: " + layerName + " (ID: " + layerId + ")");
    	OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
    	cfg.supportedFormats(new RFormat[] { RFormat.HTML, RFormat.JSON, RFormat.KMZ, RFormat.GEOJSON, RFormat.PGEOJSON, RFormat.PBF });
    	cfg.paramsErrorMessage("Unable to perform query3D operation");
    	cfg.executionErrorMessage("Error performing query3D operation");
    	cfg.kmzFileName("query.kmz");
    	RequestContext.setRequestEtag(rreq.getIfNoneMatchRequestHeader());
    	
    	new OperationTemplate(cfg) {

    		@Override
    		protected AGSResponse doOperation(JSONObject params) {
				return fsClient.handleRequest("layers/" + layerId, "query3D", params, ClientAppUtil.createAGSInput(rreq)); 
			}

    		@Override
    		protected Map<String, Object> requestAttributes(AGSResponse response) {
    			return RUtil.toMap("featureServiceClient", fsClient,
    					"queryResponse", response.toResponseJson());
    		}
    		
    		@Override
    		protected void handleResponse(AGSResponse response) throws ServletException, IOException {
				ClientAppUtil.setCacheControlHeaders(fsClient, rreq);
    			super.handleResponse(response);
    		}
    	}.execute();
	}
	
	/**
	 * This is the default target of the dispatch chain. It answers from the layer JSON held by the
	 * client when it can, and otherwise asks the service for it.
	 */
	private void featureLayer(final RRequest rreq, final String serviceName, final long layerId) throws IOException, ServletException {
		RUtil.logger().finest("In featurelayer");
		final String layerName = getLayerName(rreq, layerId);
		
		Breadcrumb layerBreadcrumb = (Breadcrumb)rreq.get(ClientRequestParser.LAYER_BREADCRUMB);
		layerBreadcrumb.setName(layerName);

    	RView view = RView.newInstanceWithDefaultJsonUrl(ClientAppUtil.clientFilePath("/featureserver/featureLayer.jsp"),
				"Layer: " + layerName + " (ID: " + layerId + ")");
		
    	final StaticResourceTemplate.Config cfg = new StaticResourceTemplate.Config(rreq, view)
    		.supportedFormats(new RFormat[] { RFormat.HTML, RFormat.JSON });
		
		    	
    	// An ETag is attached only when security is enabled, the format is not HTML and caching is
    	// on. For example, an f=json request on a server without security gets no ETag.
    	if (rreq.isSecurityEnabled() && rreq.getFormat() != RFormat.HTML && !fsClient.isCachingDisabled()) {
    		cfg.etag(fsClient.getServiceETag());
    	}
    	
		new StaticResourceTemplate(cfg) {

			@Override
			protected Map<String, Object> requestAttributes(JSONObject response) {
				return RUtil.toMap("featureServiceClient", fsClient, "layerInfo", response);
			}

			@Override
			protected JSONObject doResource() {
				// There are two paths. When the service is neither SDS nor custom data, caching is
				// on and no returnDomainNames parameter is given, the layer from getLayer is used.
				// Otherwise the layer is requested from the service with all request parameters.
				if(!fsClient.isSDSService() && !fsClient.isCustomdataService() && !fsClient.isCachingDisabled() && RUtil.isEmptyString(rreq.param("returnDomainNames"))) {
					// If PBF encodings are not requested, or the layer is missing, this block
					// returns nothing. Control then drops to the getLayer lookup at the end, which
					// returns the plain layer or throws 404.
					if(shouldReturnPBFFeatureEncodings(rreq, fsClient, layerId) && fsClient.getLayer(layerId) != null){
						// The layer is copied by serialising and re-parsing it, so adding
						// supportedPbfFeatureEncodings does not change the object that getLayer
						// hands out.
						JSONObject jsonObj = new JSONObject(fsClient.getLayer(layerId) != null ? fsClient.getLayer(layerId).toString() : "");
						if(jsonObj!=null){
							// Multipatch geometry layers advertise only esriCompressedShapeBuffer;
							// all other layers advertise "esriDefault,esriCompressedShapeBuffer"
							// as one comma-separated string.
							if(fsClient.hasMultiPatchGeometryLayer(layerId))
								jsonObj.put("supportedPbfFeatureEncodings", "esriCompressedShapeBuffer");
							else
								jsonObj.put("supportedPbfFeatureEncodings", "esriDefault,esriCompressedShapeBuffer");
						}						
						return jsonObj;
					}
				}else{
					AGSResponse agsResponse = null;
						// The service request uses the leading-slash path with no operation name
						// and passes every request parameter as JSON.
						agsResponse = fsClient.handleRequest("/layers/" + layerId, null, 
								rreq.paramsToJson(), ClientAppUtil.createAGSInput(rreq));

					if (agsResponse != null) {
						JSONObject jsonObj = agsResponse.toResponseJson();
						// serviceItemId is filled from the client's portal item id only when the
						// service reply lacks it, so a value sent by the service is kept.
						if(jsonObj != null && !jsonObj.has("serviceItemId"))
							jsonObj.put("serviceItemId", fsClient.getPortalItemId());
						return jsonObj;
					}
				} 
				
				// Reached when the cached path did not return early, or when the service request
				// produced no response at all. A layer that cannot be found becomes HTTP 404.
				JSONObject layer = fsClient.getLayer(layerId);
				if (layer == null)
					throw new HttpException(404, "Layer not found");
				return layer;
			}
		}.execute();
	}
	
	/**
	 * All five conditions must hold. The returnPbfFeatureEncodings parameter must equal "true"
	 * ignoring case, so "TRUE" passes and "1" does not, and the client must be neither SDS nor
	 * custom data while reporting isArcObjects11Service. The empty test runs first, so
	 * equalsIgnoreCase is only reached when isEmptyString reports a value.
	 */
	private boolean shouldReturnPBFFeatureEncodings(RRequest rreq, FeatureServiceClient fsclient, long layerId) {
		return !RUtil.isEmptyString(rreq.param("returnPbfFeatureEncodings")) && rreq.param("returnPbfFeatureEncodings").equalsIgnoreCase("true") && !fsclient.isSDSService() &&
		!fsclient.isCustomdataService() && fsclient.isArcObjects11Service();
	}
	
	/**
	 * Renders with the map server's generateRenderer page and exposes the client to it under
	 * mapServiceClient rather than featureServiceClient. A custom data service only changes the
	 * error texts.
	 */
	private void generateRenderer(final RRequest rreq, final String serviceName, final long layerId) throws IOException, ServletException {

		RUtil.logger().finest("In generateRenderer");
		
		final String layerName = getLayerName(rreq, layerId);
		Breadcrumb layerBreadcrumb = (Breadcrumb)rreq.get(ClientRequestParser.LAYER_BREADCRUMB);
		layerBreadcrumb.setName(layerName);
		RView view = RView.newInstance(ClientAppUtil.clientFilePath("/mapserver/generateRenderer.jsp"),
				"Generate Renderer: " + layerName + " (ID: " + layerId + ")");
		OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
		cfg.supportedFormats(new RFormat[] { RFormat.HTML, RFormat.JSON });
		if (fsClient.isCustomdataService()) {
			cfg.paramsErrorMessage("Generate Renderer operation is not supported");
			cfg.executionErrorMessage("Generate Renderer operation is not supported");
		} else {
			cfg.paramsErrorMessage("Unable to perform generate renderer operation");
			cfg.executionErrorMessage("Error performing generate renderer operation");
		}
		
		new OperationTemplate(cfg) {
			@Override
			protected Map<String, Object> requestAttributes(AGSResponse response) {
				return RUtil.toMap("mapServiceClient", fsClient, "generateRendererResponse", response.toResponseJson());
			}
			@Override
			protected AGSResponse doOperation(JSONObject params) {
				return fsClient.handleRequest("layers/" + layerId, "generateRenderer", params, ClientAppUtil.createAGSInput(rreq)); 
			}
	
		}.execute();

	}
	
	/**
	 * JSON-only operation with no view, so requestAttributes returns null and there is no
	 * breadcrumb to set. An empty query string is rejected, and the parameters are gathered for
	 * doOperation.
	 */
	private void advancedSymbolsLayers(final RRequest rreq, final String serviceName, final long layerId) throws IOException, ServletException {
    	RUtil.logger().finest("In Advanced Symbols layers");
    	
        OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, null);
        cfg.supportedFormats(new RFormat[] { RFormat.JSON });
        cfg.emptyQueryStringAllowed(false);
        cfg.gatherParams(true);
        cfg.paramsErrorMessage("Unable to perform Advanced Symbols operation");
        cfg.executionErrorMessage("Error performing Advanced Symbols operation");
        
        new OperationTemplate(cfg) {
            @Override
            protected AGSResponse doOperation(JSONObject params) {
            	JSONObject advSymbolsLayersJSON = fsClient.getAdvancedSymbolsLayers(layerId);

				// The stored advanced symbols JSON is served only when caching is on, the client
				// has it and returnDomainNames is absent. In every other case the layer is fetched
				// from the service.
				if (!fsClient.isCachingDisabled() && advSymbolsLayersJSON != null && RUtil.isEmptyString(rreq.param("returnDomainNames"))) {
					AGSResponse agsResponse = null;
					try {
						// UTF-8 bytes are tried first; the catch falls back to the platform
						// default charset, and the exception itself is dropped.
						agsResponse = AGSResponse.newInstance(advSymbolsLayersJSON.toString().getBytes("UTF-8"), null);
					} catch (Exception ignore) {
						agsResponse = AGSResponse.newInstance(advSymbolsLayersJSON.toString().getBytes(), null);
					}
					return agsResponse;
				} else {
					AGSResponse agsResponse = fsClient
							.handleRequest("/layers/" + layerId, "", params, ClientAppUtil.createAGSInput(rreq, null, false));
					advSymbolsLayersJSON = (agsResponse != null) ? agsResponse.toResponseJson() : null;

					if (!fsClient.isCachingDisabled() && RUtil.isEmptyString(rreq.param("returnDomainNames"))){
           				// The cache key is the prefix plus the layer id; for example, layer 12
           				// gives advancedSymbolsLayers_12. Inside this else branch, the condition
           				// can only hold when the stored lookup returned null, so the store is
           				// written exactly on a miss.
           				String advSymbolsKey = "advancedSymbolsLayers_" + String.valueOf(layerId);
						fsClient.cacheToAggregatedResource(advSymbolsKey, advSymbolsLayersJSON);
					}
					return agsResponse;
				}
            }

            @Override
            protected Map<String, Object> requestAttributes(AGSResponse response) {
                return null;
            }}.execute();
    }

	/**
	 * JSON-only operation with no view, and an empty query string is rejected. service() routed
	 * here because the raw parameter existed; the gathered params decide what actually happens.
	 */
	private void returnUpdates(final RRequest rreq, final String serviceName, final long layerId) throws IOException, ServletException {
    	RUtil.logger().finest("In Return Updates  for layers");
    	
        OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, null);
        cfg.supportedFormats(new RFormat[] { RFormat.JSON });
        cfg.emptyQueryStringAllowed(false);
        cfg.gatherParams(true);
        
        if (fsClient.isCustomdataService()) {
			cfg.paramsErrorMessage("Return Updates operation is not supported");
			cfg.executionErrorMessage("Return Updates operation is not supported");
		} else {
			cfg.paramsErrorMessage("Unable to perform Return Updates operation");
			cfg.executionErrorMessage("Error performing Return Updates operation");
		}
        
        new OperationTemplate(cfg) {
            @Override
            protected AGSResponse doOperation(JSONObject params) {
            	// Only an explicit false is answered locally, without calling the service.
            	// getBoolean throws JSONException for a value that is neither a boolean nor a true
            	// or false string. A true value, or params without the key, go to the service.
            	if (params.has("returnUpdates")) {
            		boolean returnUpdates = params.getBoolean("returnUpdates");
            		if (!returnUpdates) {
            			JSONObject timeInfo = fsClient.featureServiceResource().optJSONObject("timeInfo");
            			// The local answer has the form {"id":3,"timeExtent":...}, built from the
            			// service resource's timeInfo rather than from the layer.
            			JSONObject json = new JSONObject();
            			json.put("id", layerId);
            			// With no timeInfo the value is null, and org.json's put removes the key
            			// for a null value, so the answer then holds only the id.
            			json.put("timeExtent", timeInfo != null ? timeInfo.get("timeExtent") : null);
            			return AGSResponse.newInstance(json.toString().getBytes(), null);
            		}
            	}
            	return fsClient.handleRequest("/layers/" + layerId, "", params, ClientAppUtil.createAGSInput(rreq, null, false));
            }

            @Override
            protected Map<String, Object> requestAttributes(AGSResponse response) {
                return null;
            }}.execute();
    }

    /**
     * The operation is available only when the layer reports the supportsCalculate advanced
     * capability; the check runs before the breadcrumb and the view are built. The view gets the
     * client under serviceClient and the JSON reply under response.
     */
    private void calculate(final RRequest rreq, final String serviceName, final long layerId) throws ServletException, IOException {
        RUtil.logger().finest("In calculate on layer");
       
        rreq.throwNotFoundHE(!fsClient.layerSupportsAdvancedCapabilities(layerId, "supportsCalculate"));
        final String layerName = getLayerName(rreq, layerId);
        
        Breadcrumb layerBreadcrumb = (Breadcrumb)rreq.get(ClientRequestParser.LAYER_BREADCRUMB);
        layerBreadcrumb.setName(layerName);
        
        RView view = RView.newInstance(ClientAppUtil.clientFilePath("/featureserver/calculate.jsp"),
    			"Calculate: " + layerName + " (ID: " + layerId + ")");
    	OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
    	cfg.supportedFormats(new RFormat[] { RFormat.HTML, RFormat.JSON });
    	cfg.paramsErrorMessage("Unable to perform calculate operation");
    	cfg.executionErrorMessage("Error performing calculate operation");
        
        new OperationTemplate(cfg) {
            @Override
            protected AGSResponse doOperation(JSONObject params) {
                return fsClient.handleRequest("layers/" + layerId, "calculate", params, ClientAppUtil.createAGSInput(rreq));
            }

            @Override
            protected Map<String, Object> requestAttributes(AGSResponse response) {
                return RUtil.toMap("serviceClient", fsClient, "response", response.toResponseJson());
            }}.execute();
    }
    
    /**
     * Static resource on the layers/<id>/lod sub-path, sent with no parameters. It is always
     * tagged with the service ETag, whatever the security or format, unlike featureLayer. A null
     * service response yields a null resource.
     */
    private void lod(final RRequest rreq, final String serviceName, final long layerId) throws IOException, ServletException {
		RUtil.logger().finest("In featurelayer lod");
		final String layerName = getLayerName(rreq, layerId);
		Breadcrumb layerBreadcrumb = (Breadcrumb)rreq.get(ClientRequestParser.LAYER_BREADCRUMB);
		layerBreadcrumb.setName(layerName);
		RView view = RView.newInstanceWithDefaultJsonUrl(ClientAppUtil.clientFilePath("/featureserver/lod.jsp"), "Layer: " + layerName + " (ID: " + layerId + ")");
		final StaticResourceTemplate.Config cfg = new StaticResourceTemplate.Config(rreq, view).supportedFormats(new RFormat[] { RFormat.HTML, RFormat.JSON });
		
		cfg.etag(fsClient.getServiceETag());
    	
		new StaticResourceTemplate(cfg) {
			@Override
			protected Map<String, Object> requestAttributes(JSONObject response) {
				return RUtil.toMap("featureServiceClient", fsClient, "lod", response);
			}
			@Override
			protected JSONObject doResource() {
				AGSResponse agsResponse = null;
				agsResponse = fsClient.handleRequest("/layers/" + layerId + "/lod", null, null, ClientAppUtil.createAGSInput(rreq));
				if (agsResponse != null) {
					return agsResponse.toResponseJson();
				}
				return null;
			}
		}.execute();

	}
    
    /**
     * POST-only operation that forwards the gathered params unchanged to reserveObjectIds on the
     * layer.
     */
    private void reserveObjectIds(final RRequest rreq, final String serviceName, final long layerId) throws ServletException, IOException {
        RUtil.logger().finest("In reserveObjectIds on layer");
        final String layerName = getLayerName(rreq, layerId);
        
        Breadcrumb layerBreadcrumb = (Breadcrumb)rreq.get(ClientRequestParser.LAYER_BREADCRUMB);
        layerBreadcrumb.setName(layerName);

        RView view = RView.newInstance(ClientAppUtil.clientFilePath("/featureserver/reserveObjectIds.jsp"),
    			"ReserveObjectIds: " + layerName + " (ID: " + layerId + ")");
    	OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
    	cfg.supportedFormats(new RFormat[] { RFormat.HTML, RFormat.JSON });
    	cfg.postOnly(true);
    	cfg.paramsErrorMessage("Unable to perform reserveObjectIds operation");
    	cfg.executionErrorMessage("Error performing reserveObjectIds operation");

    	new OperationTemplate(cfg) {

            @Override
            protected AGSResponse doOperation(JSONObject params) {
                return fsClient.handleRequest("layers/" + layerId, "reserveObjectIds", params, ClientAppUtil.createAGSInput(rreq));
            }


            @Override
            protected Map<String, Object> requestAttributes(AGSResponse response) {
                return RUtil.toMap("serviceClient", fsClient, "response", response.toResponseJson());
            }
    	}.execute();

    }
    
    /**
     * Mirror of reserveObjectIds: also POST-only, with the same view keys and a different service
     * operation.
     */
    private void returnObjectIds(final RRequest rreq, final String serviceName, final long layerId) throws ServletException, IOException {
        RUtil.logger().finest("In returnObjectIds on layer");
        final String layerName = getLayerName(rreq, layerId);
        
        Breadcrumb layerBreadcrumb = (Breadcrumb)rreq.get(ClientRequestParser.LAYER_BREADCRUMB);
        layerBreadcrumb.setName(layerName);

        RView view = RView.newInstance(ClientAppUtil.clientFilePath("/featureserver/returnObjectIds.jsp"),
    			"ReturnObjectIds: " + layerName + " (ID: " + layerId + ")");
    	OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
    	cfg.supportedFormats(new RFormat[] { RFormat.HTML, RFormat.JSON });
    	cfg.postOnly(true);
    	cfg.paramsErrorMessage("Unable to perform returnObjectIds operation");
    	cfg.executionErrorMessage("Error performing returnObjectIds operation");
        
    	new OperationTemplate(cfg) {

            @Override
            protected AGSResponse doOperation(JSONObject params) {
                return fsClient.handleRequest("layers/" + layerId, "returnObjectIds", params, ClientAppUtil.createAGSInput(rreq));
            }


            @Override
            protected Map<String, Object> requestAttributes(AGSResponse response) {
                return RUtil.toMap("serviceClient", fsClient, "response", response.toResponseJson());
            }
    	}.execute();

    }
    
    /**
     * Same pattern as lod, on the layers/<id>/views sub-path, with the service ETag always set.
     */
    private void views(final RRequest rreq, final String serviceName, final long layerId) throws IOException, ServletException {
		RUtil.logger().finest("In featurelayer views");
		
		final String layerName = getLayerName(rreq, layerId);
		Breadcrumb layerBreadcrumb = (Breadcrumb)rreq.get(ClientRequestParser.LAYER_BREADCRUMB);
        layerBreadcrumb.setName(layerName);

		RView view = RView.newInstanceWithDefaultJsonUrl(ClientAppUtil.clientFilePath("/featureserver/views.jsp"), "Views: " + layerName + " (ID: " + layerId + ")");
		StaticResourceTemplate.Config cfg = new StaticResourceTemplate.Config(rreq, view).supportedFormats(new RFormat[] { RFormat.HTML, RFormat.JSON });
		cfg.etag(fsClient.getServiceETag());
		
		new StaticResourceTemplate(cfg) {

			@Override
			protected Map<String, Object> requestAttributes(JSONObject response) {
				return RUtil.toMap("featureServiceClient", fsClient, "views", response);
			}

			@Override
			protected JSONObject doResource() {
				AGSResponse agsResponse = null;
				agsResponse = fsClient.handleRequest("/layers/" + layerId + "/views", null, null, ClientAppUtil.createAGSInput(rreq));
				if (agsResponse != null) {
					return agsResponse.toResponseJson();
				}
				return null;
			}
		}.execute();

	}
    
    /**
     * Same pattern as lod and views, on the layers/<id>/sources sub-path.
     */
    private void sources(final RRequest rreq, final String serviceName, final long layerId) throws IOException, ServletException {
		RUtil.logger().finest("In featurelayer sources");
		
		final String layerName = getLayerName(rreq, layerId);
		Breadcrumb layerBreadcrumb = (Breadcrumb)rreq.get(ClientRequestParser.LAYER_BREADCRUMB);
        layerBreadcrumb.setName(layerName);

		RView view = RView.newInstanceWithDefaultJsonUrl(ClientAppUtil.clientFilePath("/featureserver/sources.jsp"), "Sources: " + layerName + " (ID: " + layerId + ")");
		StaticResourceTemplate.Config cfg = new StaticResourceTemplate.Config(rreq, view).supportedFormats(new RFormat[] { RFormat.HTML, RFormat.JSON });
		cfg.etag(fsClient.getServiceETag());
		
		new StaticResourceTemplate(cfg) {

			@Override
			protected Map<String, Object> requestAttributes(JSONObject response) {
				return RUtil.toMap("featureServiceClient", fsClient, "sources", response);
			}

			@Override
			protected JSONObject doResource() {
				AGSResponse agsResponse = null;
				agsResponse = fsClient.handleRequest("/layers/" + layerId + "/sources", null, null, ClientAppUtil.createAGSInput(rreq));
				if (agsResponse != null) {
					return agsResponse.toResponseJson();
				}
				return null;
			}
		}.execute();

	}
    
    /**
     * Not POST-only, although service() blocks it in read-only mode. doOperation adds portal
     * context to the params before forwarding them.
     */
    private void append(final RRequest rreq, final String serviceName, final long layerId) throws ServletException, IOException{
    	
    	final String layerName = getLayerName(rreq, layerId);
    	Breadcrumb layerBreadcrumb = (Breadcrumb)rreq.get(ClientRequestParser.LAYER_BREADCRUMB);
        layerBreadcrumb.setName(layerName);

        RView view = RView.newInstance(ClientAppUtil.clientFilePath("/featureserver/append.jsp"), "Append: " + layerName + " (ID: " + layerId + ")");
        OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
        cfg.supportedFormats(new RFormat[] { RFormat.HTML, RFormat.JSON });
        cfg.paramsErrorMessage("Unable to perform append operation");
        cfg.executionErrorMessage("Error performing append operation");
        
        new OperationTemplate(cfg) {
        	@Override
			protected AGSResponse doOperation(final JSONObject params) {
        		params.optString("appendItemId");
				// The params object is changed in place. The portal item URL, the caller's token
				// taken from the request and the portal server key are added under portalItemUrl,
				// portalToken and serverKey, replacing any request values with those names.
				String portalItemUrl =  ClientAppUtil.getPortalItemUrl();
				params.put("portalItemUrl",portalItemUrl);
				String t = RUtil.getTokenFromRequest(rreq);
				params.put("portalToken",t);
				params.put("serverKey",ClientAppUtil.getPortalServerKey());
				return fsClient.handleRequest("layers/" + layerId, "append", params, ClientAppUtil.createAGSInput(rreq)); 
			}
			
			@Override
			protected Map<String, Object> requestAttributes(AGSResponse response) {
				return RUtil.toMap("serviceClient", fsClient, "response", response.toResponseJson());
			}

    	}.execute();
    }
    
    /**
     * Plain operation offering only HTML and JSON, without the conditional headers, cache-control
     * or PBF fallback that query has.
     */
    private void queryTopFeatures(final RRequest rreq, final String serviceName, final long layerId) throws ServletException, IOException {
    	final String layerName = getLayerName(rreq, layerId);
        Breadcrumb layerBreadcrumb = (Breadcrumb)rreq.get(ClientRequestParser.LAYER_BREADCRUMB);
        layerBreadcrumb.setName(layerName);
    	  
    	RView view = RView.newInstance(ClientAppUtil.clientFilePath("/featureserver/queryTopFeatures.jsp"), "QueryTopFeatures: " + layerName + " (ID: " + layerId + ")");
        OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
        cfg.supportedFormats(new RFormat[] { RFormat.HTML, RFormat.JSON });
        cfg.paramsErrorMessage("Unable to perform queryTopFeatures operation");
        cfg.executionErrorMessage("Error performing queryTopFeatures operation");

    	new OperationTemplate(cfg) {

            @Override
			protected AGSResponse doOperation(JSONObject params) {
			return fsClient.handleRequest("layers/" + layerId, "queryTopFeatures", params, ClientAppUtil.createAGSInput(rreq)); 
            }

        	@Override
			protected Map<String, Object> requestAttributes(AGSResponse response) {
        		return RUtil.toMap("featureServiceClient", fsClient,
        		"queryResponse", response.toResponseJson());
			}
    	}.execute();  
    }
    	
    /**
     * Uses the shared includes page rather than a featureserver one. For a custom data service,
     * only the error texts change to "not supported".
     */
    private void queryAttachments(final RRequest rreq, final String serviceName, final long layerId) throws IOException, ServletException {
    	final String layerName = getLayerName(rreq, layerId);
        Breadcrumb layerBreadcrumb = (Breadcrumb)rreq.get(ClientRequestParser.LAYER_BREADCRUMB);
        layerBreadcrumb.setName(layerName);
        
        RView view = RView.newInstance(ClientAppUtil.clientFilePath("/includes/queryAttachments.jsp"), "QueryAttachments: " + layerName + " (ID: " 
        		+ layerId + ")");
        OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
        cfg.supportedFormats(new RFormat[] { RFormat.HTML, RFormat.JSON });
        if (fsClient.isCustomdataService()) {
			cfg.paramsErrorMessage("Query Attachments operation is not supported");
			cfg.executionErrorMessage("Query Attachments operation is not supported");
		} else {
			cfg.paramsErrorMessage("Unable to perform queryAttachments operation");
			cfg.executionErrorMessage("Error performing queryAttachments operation");
		}
        
        new OperationTemplate(cfg) {

        	@Override
			protected AGSResponse doOperation(JSONObject params) {
				return fsClient.handleRequest("layers/" + layerId, "queryAttachments", params, ClientAppUtil.createAGSInput(rreq)); 
			}
        	@Override
			protected Map<String, Object> requestAttributes(AGSResponse response) {
        		return RUtil.toMap("serviceClient", fsClient, "response", response.toResponseJson());
			}

        }.execute();  
    }
    
    /**
     * Offers PBF and falls back to JSON when the service reports an error, but sets no
     * cache-control headers.
     */
    private void queryAnalytic(final RRequest rreq, final String serviceName, final long layerId) throws ServletException, IOException {
    	final String layerName = getLayerName(rreq, layerId);
    	
        Breadcrumb layerBreadcrumb = (Breadcrumb)rreq.get(ClientRequestParser.LAYER_BREADCRUMB);
        layerBreadcrumb.setName(layerName);
        RView view = RView.newInstance(ClientAppUtil.clientFilePath("/includes/queryAnalytic.jsp"), "QueryAnalytic: " + layerName + " (ID: " 
        		+ layerId + ")");
        OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
        cfg.supportedFormats(new RFormat[] { RFormat.HTML, RFormat.JSON, RFormat.PBF });
        cfg.paramsErrorMessage("Unable to perform query Analytic operation");
        cfg.executionErrorMessage("Error performing query Analytic operation");
        new OperationTemplate(cfg) {

        	@Override
			protected AGSResponse doOperation(JSONObject params) {
				
				return fsClient.handleRequest("layers/" + layerId, "queryAnalytic", params, ClientAppUtil.createAGSInput(rreq));
			}
        	@Override
			protected Map<String, Object> requestAttributes(AGSResponse response) {
        		return RUtil.toMap("featureServiceClient", fsClient, "response", response.toResponseJson());
			}
        	// As in query, only an error reply requested as PBF changes format; a successful one
        	// keeps PBF.
        	@Override
			protected void handleResponse(AGSResponse response) throws ServletException, IOException {
        		if (response.isErrorResponse() && rreq.getFormat() == RFormat.PBF){
					rreq.setFormat(RFormat.JSON);
				}
				super.handleResponse(response);
			}
        }.execute();  
    }
    
    /**
     * Same formats and ETag capture as query, but accepted only for SDS services.
     */
    private void queryDateBins(final RRequest rreq, final String serviceName, final long layerId) throws IOException, ServletException {
    	RUtil.logger().finest("In queryDateBins, feature layer");
    	
    	final String layerName = getLayerName(rreq,layerId);
    	Breadcrumb layerBreadcrumb = (Breadcrumb)rreq.get(ClientRequestParser.LAYER_BREADCRUMB);
    	layerBreadcrumb.setName(layerName);
        RView view = RView.newInstance(ClientAppUtil.clientFilePath("/featureserver/queryDateBins.jsp"),
    			"Query DateBins: " + layerName + " (ID: " + layerId + ")");
    	OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
    	cfg.supportedFormats(new RFormat[] { RFormat.HTML, RFormat.JSON,RFormat.KMZ, RFormat.GEOJSON, RFormat.PGEOJSON, RFormat.PBF });
    	cfg.paramsErrorMessage("Unable to perform queryDateBins operation");
    	cfg.executionErrorMessage("Error performing queryDateBins operation");
    	RequestContext.setRequestEtag(rreq.getIfNoneMatchRequestHeader());
    	// Any service that is not SDS gets HTTP 501. The check comes after the config and the
    	// If-None-Match capture, so RequestContext already holds that value when the exception is
    	// thrown.
    	if(!fsClient.isSDSService()) {
    		throw new HttpException(501,"QueryDateBins operation is not supported for this service");
    	}
    	new OperationTemplate(cfg) {  		
    		@Override
    		protected AGSResponse doOperation(JSONObject params) {
				return fsClient.handleRequest("layers/" + layerId, "queryDateBins", params, ClientAppUtil.createAGSInput(rreq)); 
			}
    		@Override
    		protected Map<String, Object> requestAttributes(AGSResponse response) {
    			return RUtil.toMap("featureServiceClient", fsClient, "response", response.toResponseJson());
    		}
    		// Error replies requested as PBF become JSON, and cache-control headers are set before
    		// the body is written.
    		@Override
    		protected void handleResponse(AGSResponse response) throws ServletException, IOException {
    			if (response.isErrorResponse() && rreq.getFormat() == RFormat.PBF){
    				rreq.setFormat(RFormat.JSON);
    			}
    			ClientAppUtil.setCacheControlHeaders(fsClient, rreq);
    			super.handleResponse(response);
    		}

    	}.execute();

    }
    
    /**
     * Same setup and SDS-only check as queryDateBins. Its handleResponse only adds cache-control
     * headers and keeps the requested format even for an error reply.
     */
    private void queryBins(final RRequest rreq, final String serviceName, final long layerId) throws IOException, ServletException {
    	RUtil.logger().finest("In queryBins, feature layer");
    	
    	final String layerName = getLayerName(rreq,layerId);
    	Breadcrumb layerBreadcrumb = (Breadcrumb)rreq.get(ClientRequestParser.LAYER_BREADCRUMB);
    	layerBreadcrumb.setName(layerName);
        RView view = RView.newInstance(ClientAppUtil.clientFilePath("/featureserver/queryBins.jsp"),
    			"Query Bins: " + layerName + " (ID: " + layerId + ")");
    	OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
    	cfg.supportedFormats(new RFormat[] { RFormat.HTML, RFormat.JSON,RFormat.KMZ, RFormat.GEOJSON, RFormat.PGEOJSON, RFormat.PBF });
    	cfg.paramsErrorMessage("Unable to perform queryBins operation");
    	cfg.executionErrorMessage("Error performing queryBins operation");
    	RequestContext.setRequestEtag(rreq.getIfNoneMatchRequestHeader());
    	if(!fsClient.isSDSService()) {
    		throw new HttpException(501,"queryBins operation is not supported for this service");
    	}
    	new OperationTemplate(cfg) {  		
    		@Override
    		protected AGSResponse doOperation(JSONObject params) {
				return fsClient.handleRequest("layers/" + layerId, "queryBins", params, ClientAppUtil.createAGSInput(rreq)); 
			}
    		@Override
    		protected Map<String, Object> requestAttributes(AGSResponse response) {
    			return RUtil.toMap("featureServiceClient", fsClient, "response", response.toResponseJson());
    		}
    		@Override
    		protected void handleResponse(AGSResponse response) throws ServletException, IOException {
    			ClientAppUtil.setCacheControlHeaders(fsClient, rreq);
    			super.handleResponse(response);
    		}

    	}.execute();

    }

    
    /**
     * Forwards the gathered params to getEstimates on the layer, with the shared includes page for
     * HTML.
     */
    private void getEstimates(final RRequest rreq, final String serviceName, final long layerId) throws ServletException, IOException {
    	final String layerName = getLayerName(rreq, layerId);
        Breadcrumb layerBreadcrumb = (Breadcrumb)rreq.get(ClientRequestParser.LAYER_BREADCRUMB);
        layerBreadcrumb.setName(layerName);
		RView view = RView.newInstance(ClientAppUtil.clientFilePath("/includes/estimates.jsp"), "Estimates: " + layerName + " (ID: " 
		+ layerId + ")");
        OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
        cfg.supportedFormats(new RFormat[] { RFormat.HTML, RFormat.JSON });
        cfg.paramsErrorMessage("Unable to perform estimates operation");
        cfg.executionErrorMessage("Error performing estimates operation");
        
        new OperationTemplate(cfg) {

        	@Override
			protected AGSResponse doOperation(JSONObject params) {
				return fsClient.handleRequest("layers/" + layerId, "getEstimates", params, ClientAppUtil.createAGSInput(rreq)); 
			}
        	@Override
			protected Map<String, Object> requestAttributes(AGSResponse response) {
        		return RUtil.toMap("serviceClient", fsClient, "response", response.toResponseJson());
			}

        }.execute();  
    }

    /**
     * One handler for five operations; the operation string selects the JSP, the title, both error
     * texts and the service operation.
     */
    private void assetOperation(final RRequest rreq, final String serviceName, final long layerId, final String operation) throws IOException, ServletException {
    	final String layerName = getLayerName(rreq, layerId);
        Breadcrumb layerBreadcrumb = (Breadcrumb)rreq.get(ClientRequestParser.LAYER_BREADCRUMB);
        layerBreadcrumb.setName(layerName);
		// The title capitalises the first letter and puts a space before "Assets". For example,
		// hasAssets gives idx 3 and "Has Assets", cleanupAssets gives "Cleanup Assets", and
		// convert3D gives idx -1 and "Convert3D". An empty string would make substring(0,1) throw,
		// but the callers only pass fixed names.
		int idx = operation.indexOf("Assets");
		String title = operation.substring(0,1).toUpperCase() + (idx < 0 ? operation.substring(1) : 
			operation.substring(1, idx) + " " + operation.substring(idx));
		// The JSP path is built straight from the operation, e.g. /featureserver/queryAssets.jsp,
		// so each operation needs a page with exactly that name.
		RView view = RView.newInstance(ClientAppUtil.clientFilePath("/featureserver/" + operation + ".jsp"), title + ": " + layerName + " (ID: " + layerId + ")");
        OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
        cfg.supportedFormats(new RFormat[] { RFormat.HTML, RFormat.JSON });
        cfg.paramsErrorMessage("Unable to perform " + operation + " operation");
        cfg.executionErrorMessage("Error performing " + operation + " operation");
        
        new OperationTemplate(cfg) {

        	@Override
			protected AGSResponse doOperation(JSONObject params) {
				return fsClient.handleRequest("layers/" + layerId, operation, params, ClientAppUtil.createAGSInput(rreq)); 
			}
        	@Override
			protected Map<String, Object> requestAttributes(AGSResponse response) {
        		return RUtil.toMap("serviceClient", fsClient, "response", response.toResponseJson());
			}

        }.execute();  
    }
    
    /**
     * Thin wrapper: the fixed operation name is everything that distinguishes it in
     * assetOperation.
     */
    private void hasAssets(final RRequest rreq, final String serviceName, final long layerId) throws IOException, ServletException {
    	assetOperation(rreq, serviceName, layerId, "hasAssets");
    }

    private void queryAssets(final RRequest rreq, final String serviceName, final long layerId) throws IOException, ServletException {
    	assetOperation(rreq, serviceName, layerId, "queryAssets");
    }

    private void convert3D(final RRequest rreq, final String serviceName, final long layerId) throws IOException, ServletException {
    	assetOperation(rreq, serviceName, layerId, "convert3D");
    }

    /**
     * uploadAssets and cleanupAssets reach this wrapper only when editing is allowed, because
     * service() rejects them earlier in read-only mode.
     */
    private void uploadAssets(final RRequest rreq, final String serviceName, final long layerId) throws IOException, ServletException {
    	assetOperation(rreq, serviceName, layerId, "uploadAssets");
    }

    private void cleanupAssets(final RRequest rreq, final String serviceName, final long layerId) throws IOException, ServletException {
    	assetOperation(rreq, serviceName, layerId, "cleanupAssets");
    }

    /**
     * Same pattern as lod, views and sources, on the layers/<id>/relationshipsFor3D sub-path, with
     * the service ETag always set.
     */
    private void relationshipsFor3D(final RRequest rreq, final String serviceName, final long layerId) throws IOException, ServletException {
		RUtil.logger().finest("In featurelayer sources");
		
		final String layerName = getLayerName(rreq, layerId);
		Breadcrumb layerBreadcrumb = (Breadcrumb)rreq.get(ClientRequestParser.LAYER_BREADCRUMB);
        layerBreadcrumb.setName(layerName);

		RView view = RView.newInstanceWithDefaultJsonUrl(ClientAppUtil.clientFilePath("/featureserver/relationshipsFor3D.jsp"), "RelationshipsFor3D: " + layerName + " (ID: " + layerId + ")");
		StaticResourceTemplate.Config cfg = new StaticResourceTemplate.Config(rreq, view).supportedFormats(new RFormat[] { RFormat.HTML, RFormat.JSON });
		cfg.etag(fsClient.getServiceETag());
		
		new StaticResourceTemplate(cfg) {

			@Override
			protected Map<String, Object> requestAttributes(JSONObject response) {
				return RUtil.toMap("featureServiceClient", fsClient, "relationshipsFor3D", response);
			}

			@Override
			protected JSONObject doResource() {
				AGSResponse agsResponse = null;
				agsResponse = fsClient.handleRequest("/layers/" + layerId + "/relationshipsFor3D", null, null, ClientAppUtil.createAGSInput(rreq));
				if (agsResponse != null) {
					return agsResponse.toResponseJson();
				}
				return null;
			}
		}.execute();

	}
    
}
