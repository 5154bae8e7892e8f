/*
 * Answers requests for a named service's OGCFeatureServer endpoint by reading an operation token
 * and forwarding the work to an OGCFeatureServiceClient. service first settles the output format
 * with resetInputOGCFormat and builds the absolute base URL, then calls one private method per
 * operation; a missing or unknown operation gets the landing page. The landing page, api,
 * conformance, collections and single-collection methods write YAML bytes directly or go through a
 * page template that renders a JSP or writes JSON. The items, schema, queryables and
 * single-feature methods call the client once up front, turn an embedded error object into an HTTP
 * error, copy Content-Crs, then choose YAML, JSON or JSP output.
 */
package com.esri.arcgis.rest.handler.ogcserver;

import com.esri.arcgis.rest.framework.RFormat;
import com.esri.arcgis.rest.framework.RHandler;
import com.esri.arcgis.rest.framework.RRequest;
import com.esri.arcgis.rest.framework.RView;
import com.esri.arcgis.rest.framework.util.RUtil;
import com.esri.arcgis.rest.handler.templates.OperationTemplate;
import com.esri.arcgis.rest.handler.templates.StaticResourceTemplate;
import com.esri.arcgis.rest.handler.util.ClientAppUtil;
import com.esri.arcgis.rest.handler.util.ClientUrlUtil;
import com.esri.arcgis.rest.server.AGSResponse;
import com.esri.arcgis.rest.server.ogcserver.OGCFeatureServiceClient;

import jakarta.servlet.ServletException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static final constants and creates a new client inside each operation method, so
 * nothing mutable is shared between requests; every value the helpers need is passed to them as an
 * argument.
 */
public class OGCFeatureServerHandler implements RHandler
{

    //////////////////////////////////////////////////////////////////
    // Token Names
    //////////////////////////////////////////////////////////////////
    private static final String OGCFEATURE_OPERATION_TYPE 						= "OGCFEATURE_OPERATION_TYPE";
    /**
     * service compares each OGCFEATURE_* value with equals against the OGCFEATURE_OPERATION_TYPE
     * named token, so a route must supply one of these exact, case-sensitive strings; any other
     * value, or no token at all, falls through to the landing page.
     */
    private static final String OGCFEATURE_API 									= "OGCFEATURE_API";
    private static final String OGCFEATURE_CONFORMANCE 							= "OGCFEATURE_CONFORMANCE";
    private static final String OGCFEATURE_COLLECTIONS 							= "OGCFEATURE_COLLECTIONS";
    private static final String OGCFEATURE_COLLECTIONS_LAYER 					= "OGCFEATURE_COLLECTIONS_LAYER";
    private static final String OGCFEATURE_COLLECTIONS_LAYER_ITEMS 				= "OGCFEATURE_COLLECTIONS_LAYER_ITEMS";
    private static final String OGCFEATURE_COLLECTIONS_LAYER_QUERYABLES 		= "OGCFEATURE_COLLECTIONS_LAYER_QUERYABLES";
    private static final String OGCFEATURE_COLLECTIONS_LAYER_SCHEMA 			= "OGCFEATURE_COLLECTIONS_LAYER_SCHEMA";
    private static final String OGCFEATURE_COLLECTIONS_LAYER_ITEM_FEATURE_ID 	= "OGCFEATURE_COLLECTIONS_LAYER_ITEM_FEATURE_ID";
    /**
     * Header key for the maps passed to writeByteArrayResponse; each branch puts exactly one
     * Content-Type value in the map.
     */
    private static final String CONTENT_TYPE= "Content-Type";
    /**
     * BASE_URL is only a key in the params JSON given to the client. LAYER_ID and FEATURE_ID have
     * two roles: service reads them as named-token names from the route, and the operation methods
     * use them as params keys sent on to the client.
     */
    private static final String BASE_URL ="baseUrl";
    private static final String LAYER_ID ="layerId";
    private static final String FEATURE_ID ="featureId";
    //////////////////////////////////////////////////////////////////
    // Attribute Names
    //////////////////////////////////////////////////////////////////
    private static final String OGC_SERVICE_CLIENT  = "OGCServiceClient";
    private static final String RESPONSE            = "response";
    /**
     * Message sent with HTTP 400 when the settled format is none of YAML, JSON or HTML.
     */
    private static final String UNSUPPORTED_FORMAT = "Unsupported format";

    /**
     * Reduces the request to the formats the methods below handle: HTML, JSON, or an unchanged
     * format, which may be CUSTOM and carry a YAML request in f. Every operation method depends on
     * it having run first.
     */
    private void resetInputOGCFormat(RRequest rreq)
    {
        // A missing f or an f containing html in any case forces HTML, e.g. f=text/html gives
        // HTML. The else-if runs only when f is present, so its toLowerCase call never sees null.
        // This is also why CUSTOM can survive only when f is non-null.
        if ( (rreq.param("f") == null) || (rreq.param("f").toLowerCase().contains("html")) )
            rreq.setFormat(RFormat.HTML);

            // Need to force JSON for all responses to JSON outputs
        else if ( (rreq.getFormat() == RFormat.JSON)    ||
                  (rreq.getFormat() == RFormat.GEOJSON) ||
                  (rreq.getFormat() == RFormat.PGEOJSON) ||
                  ((rreq.getFormat() == RFormat.CUSTOM) && (rreq.param("f").toLowerCase().contains("json"))) )
            rreq.setFormat(RFormat.JSON);

        // A JSON Accept header forces JSON output
        String accept = rreq.getRequest().getHeader("Accept");
        // This runs after the f checks, so the Accept header has the last word: f=html with
        // Accept: application/geo+json still ends as JSON. Any other Accept value, or none, keeps
        // the format chosen from f.
        if ( (accept != null) && (accept.toLowerCase().contains("json")))
            rreq.setFormat(RFormat.JSON);
    }

    /**
     * Entry point for each request. The format must be settled before dispatch because every
     * operation method chooses its branch from rreq.getFormat().
     */
    @Override
    public void service(RRequest rreq) throws IOException, ServletException
    {
        // serviceName goes into baseUrl, into the view titles and into every client; it is passed
        // on here without a null check.
        String serviceName = rreq.getNamedToken("serviceName");
        String operationType= rreq.getNamedToken(OGCFEATURE_OPERATION_TYPE);

        // For example, serviceName Roads gives the framework's absolute base URL plus the context
        // URL plus /rest/services/Roads/OGCFeatureServer. Each method sends this to the client
        // under the baseUrl param.
        String baseUrl = RUtil.absoluteBaseUrl(rreq) + ClientUrlUtil.baseContextUrl(rreq) + "/rest/services/" + serviceName + "/OGCFeatureServer";

        // Need to force JSON for all responses to JSON outputs
        resetInputOGCFormat(rreq);

        // A missing operation token becomes the empty string. The equals chain below then runs
        // without a null check and, matching no constant, ends at the landing page.
        if (operationType == null) operationType = "";

        // The constants are distinct and compared for exact equality, so the order of this chain
        // does not change which method runs.
        if (operationType.equals(OGCFEATURE_API))
            OGCFeatureApi(rreq, baseUrl, serviceName);
        else if (operationType.equals(OGCFEATURE_CONFORMANCE))
            OGCFeatureConformance(rreq, baseUrl, serviceName);
        else if (operationType.equals(OGCFEATURE_COLLECTIONS))
            OGCFeatureCollections(rreq, baseUrl, serviceName);
        else if (operationType.equals(OGCFEATURE_COLLECTIONS_LAYER))
        {
            // layerId is read only on the collection-level branches. It is passed along unchecked,
            // so a route without the token hands null to the method.
            String layerId = rreq.getNamedToken(LAYER_ID);
            OGCFeatureCollectionslayer(rreq, baseUrl, serviceName, layerId);
        }
        else if (operationType.equals(OGCFEATURE_COLLECTIONS_LAYER_ITEMS))
        {
            String layerId = rreq.getNamedToken(LAYER_ID);
            OGCFeatureCollectionsLayerItems(rreq, baseUrl, serviceName, layerId);
        }
        else if (operationType.equals(OGCFEATURE_COLLECTIONS_LAYER_SCHEMA))
        {
            String layerId = rreq.getNamedToken(LAYER_ID);
            OGCFeatureCollectionsLayerSchema(rreq, baseUrl, serviceName, layerId);
        }
        else if (operationType.equals(OGCFEATURE_COLLECTIONS_LAYER_QUERYABLES))
        {
            String layerId = rreq.getNamedToken(LAYER_ID);
            OGCFeatureCollectionsLayerQueryables(rreq, baseUrl, serviceName, layerId);
        }
        else if (operationType.equals(OGCFEATURE_COLLECTIONS_LAYER_ITEM_FEATURE_ID))
        {
            String layerId = rreq.getNamedToken(LAYER_ID);
            // featureId is read only on the single-feature route. It reaches the client inside
            // params, not inside the resource path.
            String featureId= rreq.getNamedToken(FEATURE_ID);
            OGCFeatureCollectionsLayerItemsFeatureId(rreq, baseUrl, serviceName, layerId, featureId);
        }
        else
            OGCFeatureLandingPage(rreq, baseUrl, serviceName);
    }
    /**
     * Serves the landing page. An f containing x-yaml, with a CUSTOM format, writes the client's
     * YAML bytes directly. Every other format goes through StaticResourceTemplate, whose
     * handleResponse renders the JSP for HTML, writes JSON, or answers 400.
     */
    private void OGCFeatureLandingPage(RRequest rreq, String baseUrl, String serviceName) throws IOException, ServletException
    {
        // A fresh client for this service. The anonymous template below captures it as a final
        // local and also exposes it to the JSP.
        final OGCFeatureServiceClient ogcClient = new OGCFeatureServiceClient(serviceName);

        // CUSTOM can only remain when f was given (see resetInputOGCFormat), so param("f") is
        // non-null here. A value such as application/x-yaml picks YAML; other CUSTOM values fall
        // to the template, whose handleResponse replies 400.
        if ((rreq.getFormat() == RFormat.CUSTOM) && (rreq.param("f").toLowerCase().contains("x-yaml")))
        {
            JSONObject params = rreq.paramsToJson();  //empty unless requester is passing in params
            // baseUrl is added to the caller's own params; JSONObject.put replaces any baseUrl the
            // query string already carried.
            params.put(BASE_URL,baseUrl);

            // An empty resource and a null operation address the landing page. The returned bytes
            // are written as they are, with no check for an error object.
            AGSResponse agsResponse =
                    ogcClient.handleRequest("", null, params, ClientAppUtil.createAGSInput(rreq));

            Map<String, Object> headers = new HashMap<>();
            headers.put(CONTENT_TYPE, "application/x-yaml; charset=utf-8");
            // An inline disposition with a file name lets a browser show the YAML while offering
            // landingPage.yaml as the name for saving it.
            headers.put("content-disposition", " inline; filename=\"landingPage.yaml\"");

            rreq.writeByteArrayResponse(agsResponse.getResponse(), headers);
        }
        else
        {
            // HTML and JSON share this template. The view pairs the landing-page JSP with a title
            // built from serviceName, e.g. "Roads (OGCFeatureServer)".
            RView view = RView.newInstanceWithDefaultJsonUrl(
                    ClientAppUtil.clientFilePath("/ogcserver/OGCFeatureLandingPage.jsp"),
                    serviceName + " (OGCFeatureServer)");

            StaticResourceTemplate.Config cfg = new StaticResourceTemplate.Config(rreq, view);
            new StaticResourceTemplate(cfg) {
                protected Map<String, Object> requestAttributes(JSONObject response) {
                    return RUtil.toMap(OGC_SERVICE_CLIENT, ogcClient, RESPONSE, response);
                }

                @Override
                protected JSONObject doResource() {

                    // Params are read from the request again here, separately from the YAML
                    // branch, and baseUrl is added before the call.
                    JSONObject params = rreq.paramsToJson();
                    AGSResponse agsResponse = null;
                    try {
                        params.put(BASE_URL, baseUrl);
                        // This path uses ogcHandleRequest, which takes serviceName as an extra
                        // first argument, rather than the handleRequest used for YAML.
                        agsResponse = ogcClient.ogcHandleRequest(serviceName, "", null, params,
                                ClientAppUtil.createAGSInput(rreq));

                        return agsResponse.toResponseJson();
                    } catch (Exception ignore) {
                        // Any exception from the client or from building the JSON is swallowed and
                        // comes back as a null resource.
                        return null;
                    }
                }

                // Output is chosen from the format left by resetInputOGCFormat: HTML goes to the
                // template's own rendering, JSON is written here, and anything else gets 400
                // Unsupported format.
                @Override
                protected void handleResponse(JSONObject response) throws ServletException, IOException {
                    // Response is generate by the REST endpoint... so may be JSON or HTML...

                    if (rreq.getFormat() == RFormat.HTML)
                        super.handleResponse(response);
                    else if (rreq.getFormat() == RFormat.JSON)
                    {
                        Map<String, Object> headers = new HashMap<>();
                        headers.put(CONTENT_TYPE, "application/json;charset=UTF-8");

                        // The body is the JSONObject serialized again as UTF-8. In the
                        // OperationTemplate methods, by contrast, the JSON body is the client's
                        // raw bytes.
                        rreq.writeByteArrayResponse(response.toString().getBytes("utf-8"), headers);
                    }
                    else
                        rreq.getResponse().sendError(jakarta.servlet.http.HttpServletResponse.SC_BAD_REQUEST, UNSUPPORTED_FORMAT);
                }
            }.execute();
        }
    }
    /**
     * Serves the api document. The flow matches the landing page, with an empty resource and
     * operation api, but HTML and JSON go through OperationTemplate, so the template supplies the
     * params and holds an AGSResponse rather than a JSONObject.
     */
    private void OGCFeatureApi(RRequest rreq, String baseUrl, String serviceName) throws IOException, ServletException
    {
        final OGCFeatureServiceClient ogcClient = new OGCFeatureServiceClient(serviceName);

        if ((rreq.getFormat() == RFormat.CUSTOM) && (rreq.param("f").toLowerCase().contains("x-yaml")))
        {
            JSONObject params = rreq.paramsToJson();  //empty unless requester is passing in params
            params.put(BASE_URL, baseUrl);

            // An empty resource with operation api selects the API description; the YAML bytes are
            // sent unchanged as api.yaml.
            AGSResponse agsResponse =
                    ogcClient.handleRequest("", "api", params, ClientAppUtil.createAGSInput(rreq));

            Map<String, Object> headers = new HashMap<>();
            headers.put(CONTENT_TYPE, "application/x-yaml; charset=utf-8");
            headers.put("content-disposition", " inline; filename=\"api.yaml\"");

            rreq.writeByteArrayResponse(agsResponse.getResponse(), headers);
        }
        else
        {
            RView view = RView.newInstanceWithDefaultJsonUrl(
                    ClientAppUtil.clientFilePath("/ogcserver/OGCFeatureApi.jsp"),
                    serviceName + " (OGCFeatureServer)");

            OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
            // All four settings below are the same in every OperationTemplate built in this
            // handler: the two error messages, an empty query string accepted, and params gathered
            // for doOperation.
            cfg.paramsErrorMessage("Unable to perform operation");
            cfg.executionErrorMessage("Error performing operation");
            cfg.emptyQueryStringAllowed(true);
            cfg.gatherParams(true);

            new OperationTemplate(cfg) {
                // The JSP gets response.toResponseJson(), derived from the AGSResponse the
                // template holds, together with the client.
                protected Map<String, Object> requestAttributes(AGSResponse response) {
                    return RUtil.toMap(OGC_SERVICE_CLIENT, ogcClient, RESPONSE, response.toResponseJson());
                }

                @Override
                protected AGSResponse doOperation(JSONObject params) {
                    // The params here come from the template, not from rreq.paramsToJson().
                    // baseUrl is added to them before they are forwarded, so the client always
                    // receives it.
                    try {
                        params.put(BASE_URL, baseUrl);
                        return ogcClient.ogcHandleRequest(serviceName, "", "api", params,
                                ClientAppUtil.createAGSInput(rreq));
                    } catch (Exception ignore) {
                        // Any exception becomes a null AGSResponse, which is handed to the
                        // template.
                        return null;
                    }
                }

                @Override
                protected void handleResponse(AGSResponse response) throws ServletException, IOException {
                    if (rreq.getFormat() == RFormat.HTML)
                        super.handleResponse(response);
                    else if (rreq.getFormat() == RFormat.JSON) {
                        Map<String, Object> headers = new HashMap<>();
                        headers.put(CONTENT_TYPE, "application/json;charset=UTF-8");

                        // JSON output writes the client's raw response bytes, so the body is
                        // exactly what the client produced and is not parsed again.
                        rreq.writeByteArrayResponse(response.getResponse(), headers);
                    } else
                        rreq.getResponse().sendError(jakarta.servlet.http.HttpServletResponse.SC_BAD_REQUEST, UNSUPPORTED_FORMAT);
                }
            }.execute();
        }
    }
    /**
     * Serves the conformance resource. It mirrors OGCFeatureApi; only the JSP, the YAML file name
     * and the operation string conformance differ.
     */
    private void OGCFeatureConformance(RRequest rreq, String baseUrl, String serviceName) throws IOException, ServletException
    {
        final OGCFeatureServiceClient ogcClient = new OGCFeatureServiceClient(serviceName);

        if ((rreq.getFormat() == RFormat.CUSTOM) && (rreq.param("f").toLowerCase().contains("x-yaml")))
        {
            JSONObject params = rreq.paramsToJson();  //empty unless requester is passing in params
            params.put(BASE_URL, baseUrl);

            AGSResponse agsResponse =
                    ogcClient.handleRequest("", "conformance", params, ClientAppUtil.createAGSInput(rreq));

            Map<String, Object> headers = new HashMap<>();
            headers.put(CONTENT_TYPE, "application/x-yaml; charset=utf-8");
            headers.put("content-disposition", " inline; filename=\"conformance.yaml\"");

            rreq.writeByteArrayResponse(agsResponse.getResponse(), headers);
        }
        else
        {
            RView view = RView.newInstanceWithDefaultJsonUrl(
                    ClientAppUtil.clientFilePath("/ogcserver/OGCFeatureConformance.jsp"),
                    serviceName + " (OGCFeatureServer)");

            OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);

            cfg.paramsErrorMessage("Unable to perform operation");
            cfg.executionErrorMessage("Error performing operation");
            cfg.emptyQueryStringAllowed(true);
            cfg.gatherParams(true);

            new OperationTemplate(cfg) {
                protected Map<String, Object> requestAttributes(AGSResponse response) {
                    return RUtil.toMap(OGC_SERVICE_CLIENT, ogcClient, RESPONSE, response.toResponseJson());
                }

                @Override
                protected AGSResponse doOperation(JSONObject params) {
                    try {
                        params.put(BASE_URL, baseUrl);
                        // The same operation string as the YAML branch, so both branches address
                        // the same resource.
                        return ogcClient.ogcHandleRequest(serviceName, "", "conformance", params,
                                ClientAppUtil.createAGSInput(rreq));
                    } catch (Exception ignore) {
                        return null;
                    }
                }

                @Override
                protected void handleResponse(AGSResponse response) throws ServletException, IOException {
                    if (rreq.getFormat() == RFormat.HTML)
                        super.handleResponse(response);
                    else if (rreq.getFormat() == RFormat.JSON) {
                        Map<String, Object> headers = new HashMap<>();
                        headers.put(CONTENT_TYPE, "application/json;charset=UTF-8");

                        rreq.writeByteArrayResponse(response.getResponse(), headers);
                    } else
                        rreq.getResponse().sendError(jakarta.servlet.http.HttpServletResponse.SC_BAD_REQUEST, UNSUPPORTED_FORMAT);
                }
            }.execute();
        }
    }

    /**
     * Serves the collection list. It mirrors the landing-page method, with resource collections
     * and a null operation, and uses StaticResourceTemplate for HTML and JSON.
     */
    private void OGCFeatureCollections(RRequest rreq, String baseUrl, String serviceName) throws IOException, ServletException
    {
        final OGCFeatureServiceClient ogcClient = new OGCFeatureServiceClient(serviceName);

        if ((rreq.getFormat() == RFormat.CUSTOM) && (rreq.param("f").toLowerCase().contains("x-yaml")))
        {
            JSONObject params = rreq.paramsToJson();  //empty unless requester is passing in params
            params.put(BASE_URL, baseUrl);

            AGSResponse agsResponse =
                    ogcClient.handleRequest("collections", null, params, ClientAppUtil.createAGSInput(rreq));

            Map<String, Object> headers = new HashMap<>();
            headers.put(CONTENT_TYPE, "application/x-yaml; charset=utf-8");
            headers.put("content-disposition", " inline; filename=\"collections.yaml\"");

            rreq.writeByteArrayResponse(agsResponse.getResponse(), headers);
        }
        else
        {
            RView view = RView.newInstanceWithDefaultJsonUrl(
                    ClientAppUtil.clientFilePath("/ogcserver/OGCFeatureCollections.jsp"),
                    serviceName + " (OGCFeatureServer)");

            StaticResourceTemplate.Config cfg = new StaticResourceTemplate.Config(rreq, view);
            new StaticResourceTemplate(cfg) {
                protected Map<String, Object> requestAttributes(JSONObject response) {
                    return RUtil.toMap(OGC_SERVICE_CLIENT, ogcClient, RESPONSE, response);
                }

                @Override
                protected JSONObject doResource() {

                    JSONObject params = rreq.paramsToJson();
                    AGSResponse agsResponse = null;
                    try {
                        params.put(BASE_URL, baseUrl);
                        // The resource collections with no operation, this time through
                        // ogcHandleRequest, which also takes serviceName.
                        agsResponse = ogcClient.ogcHandleRequest(serviceName, "collections", null, params,
                                ClientAppUtil.createAGSInput(rreq));

                        return agsResponse.toResponseJson();
                    } catch (Exception ignore) {
                        return null;
                    }
                }

                @Override
                protected void handleResponse(JSONObject response) throws ServletException, IOException {
                    // Response is generate by the REST endpoint... so may be JSON or HTML...

                    if (rreq.getFormat() == RFormat.HTML)
                        super.handleResponse(response);
                    else if (rreq.getFormat() == RFormat.JSON)
                    {
                        Map<String, Object> headers = new HashMap<>();
                        headers.put(CONTENT_TYPE, "application/json;charset=UTF-8");

                        // As on the landing page, JSON is the resource JSONObject serialized again
                        // as UTF-8.
                        rreq.writeByteArrayResponse(response.toString().getBytes("utf-8"), headers);
                    }
                    else
                        rreq.getResponse().sendError(jakarta.servlet.http.HttpServletResponse.SC_BAD_REQUEST, UNSUPPORTED_FORMAT);
                }
            }.execute();
        }
    }

    /**
     * Serves one collection. The resource path is collections/ followed by layerId, and layerId is
     * also put in params: layerId 3 gives path collections/3 and params layerId=3.
     */
    private void OGCFeatureCollectionslayer(RRequest rreq, String baseUrl, String serviceName, String layerId) throws IOException, ServletException
    {
        final OGCFeatureServiceClient ogcClient = new OGCFeatureServiceClient(serviceName);

        if ((rreq.getFormat() == RFormat.CUSTOM) && (rreq.param("f").toLowerCase().contains("x-yaml")))
        {
            JSONObject params = rreq.paramsToJson();  //empty unless requester is passing in params
            params.put(BASE_URL, baseUrl);
            // layerId is sent both in the path and in params. If layerId is null, the path becomes
            // collections/null.
            params.put(LAYER_ID, layerId);

            AGSResponse agsResponse =
                    ogcClient.handleRequest("collections/" + layerId, null, params, ClientAppUtil.createAGSInput(rreq));

            Map<String, Object> headers = new HashMap<>();
            headers.put(CONTENT_TYPE, "application/x-yaml; charset=utf-8");
            headers.put("content-disposition", " inline; filename=\"collectionsLayer.yaml\"");

            rreq.writeByteArrayResponse(agsResponse.getResponse(), headers);
        }
        else
        {
            RView view = RView.newInstanceWithDefaultJsonUrl(
                    ClientAppUtil.clientFilePath("/ogcserver/OGCFeatureCollectionslayer.jsp"),
                    serviceName + " (OGCFeatureServer)");

            StaticResourceTemplate.Config cfg = new StaticResourceTemplate.Config(rreq, view);
            new StaticResourceTemplate(cfg) {
                protected Map<String, Object> requestAttributes(JSONObject response) {
                    return RUtil.toMap(OGC_SERVICE_CLIENT, ogcClient, RESPONSE, response);
                }

                @Override
                protected JSONObject doResource() {

                    JSONObject params = rreq.paramsToJson();
                    AGSResponse agsResponse = null;
                    try {
                        params.put(BASE_URL, baseUrl);
                        // Both branches of this method add the same baseUrl and layerId, so YAML
                        // and HTML/JSON address the same collection.
                        params.put(LAYER_ID, layerId);
                        agsResponse = ogcClient.ogcHandleRequest(serviceName, "collections/" + layerId, null, params,
                                ClientAppUtil.createAGSInput(rreq));

                        return agsResponse.toResponseJson();
                    } catch (Exception ignore) {
                        return null;
                    }
                }

                @Override
                protected void handleResponse(JSONObject response) throws ServletException, IOException {
                    // Response is generate by the REST endpoint... so may be JSON or HTML...

                    if (rreq.getFormat() == RFormat.HTML)
                        super.handleResponse(response);
                    else if (rreq.getFormat() == RFormat.JSON) {
                        Map<String, Object> headers = new HashMap<>();
                        headers.put(CONTENT_TYPE, "application/json;charset=UTF-8");

                        rreq.writeByteArrayResponse(response.toString().getBytes("utf-8"), headers);
                    } else
                        rreq.getResponse().sendError(jakarta.servlet.http.HttpServletResponse.SC_BAD_REQUEST, UNSUPPORTED_FORMAT);
                }
            }.execute();
        }
    }

    /**
     * Serves a collection's items. Unlike the methods above, it calls the client once before
     * looking at the format, sends any error object as an HTTP error, sets Content-Crs, and then
     * writes YAML, JSON or a JSP page, or 400 for any other format.
     */
    private void OGCFeatureCollectionsLayerItems(RRequest rreq, String baseUrl, String serviceName, String layerId) throws IOException, ServletException
    {
        final OGCFeatureServiceClient ogcClient = new OGCFeatureServiceClient(serviceName);

        // Params are built once from the request. put returns the same JSONObject, so the chained
        // calls add baseUrl and layerId to params itself.
        JSONObject params = rreq.paramsToJson();
        params.put(BASE_URL,baseUrl).put(LAYER_ID,layerId);

        // The resource is items/ followed by layerId, with operation items. This call happens
        // before the format check, so even an unsupported format costs a call to the client.
        AGSResponse agsResponse =
                ogcClient.handleRequest("items/" + layerId, "items", params, ClientAppUtil.createAGSInput(rreq));

        Map<String, Object> responseHeaders = new HashMap<>();
        // An error is reported only when toResponseJson yields a JSON object; a null result skips
        // straight to building the response.
        JSONObject joResp = agsResponse.toResponseJson();
        if (joResp != null)
        {
            // Handle Error by sendError...
            try
            {
                // getJSONObject, getLong and getString throw JSONException when a key is missing
                // or has the wrong type, and the catch treats that as no error. For example,
                // {"error":{"code":400,"message":"Invalid bbox"}} sends 400 with that message,
                // while an error without a message continues as a normal response.
                JSONObject joError = joResp.getJSONObject("error");
                long errorCode = joError.getLong("code");
                String message = joError.getString("message");

                rreq.getResponse().setContentType("application/json");
                // The long code is narrowed to int because sendError takes an int status.
                rreq.getResponse().sendError((int)errorCode, message);

                // Return after sendError so that no second body is written to the response.
                return;
            }
            catch (JSONException ignore)
            {
                // No error object in the response
            }
        }

        String contentCrs;
        try
        {
            // Content-Crs is read from the response properties. Any exception, such as a missing
            // key or null properties, gives an empty string, so the header is always set.
            contentCrs = agsResponse.getResponseProperties().getString("Content-Crs");
        }
        catch(Exception ignore)
        {
            contentCrs = "";
        }
        // The header goes into the map for every format, but only the YAML and JSON branches pass
        // the map to writeByteArrayResponse.
        responseHeaders.put("Content-Crs", contentCrs);

        if ((rreq.getFormat() == RFormat.CUSTOM) && (rreq.param("f").toLowerCase().contains("x-yaml")))
        {
            responseHeaders.put(CONTENT_TYPE, "application/x-yaml; charset=utf-8");
            responseHeaders.put("content-disposition", " inline; filename=\"CollectionsLayerItems.yaml\"");

            // YAML bytes are the client's response as is, sent with Content-Crs and an inline
            // disposition.
            rreq.writeByteArrayResponse(agsResponse.getResponse(), responseHeaders);
        }
        else if (rreq.getFormat() == RFormat.JSON)
        {
            responseHeaders.put(CONTENT_TYPE, "application/json;charset=UTF-8");

            rreq.writeByteArrayResponse(agsResponse.getResponse(), responseHeaders);
        }
        else if (rreq.getFormat() == RFormat.HTML)
        {
            // HTML is the only branch that uses a template; the JSP receives the already fetched
            // response.
            RView view = RView.newInstanceWithDefaultJsonUrl(
                    ClientAppUtil.clientFilePath("/ogcserver/OGCFeatureCollectionsLayerItems.jsp"),
                    serviceName + " (OGCFeatureServer)");

            OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
            cfg.paramsErrorMessage("Unable to perform operation");
            cfg.executionErrorMessage("Error performing operation");
            cfg.emptyQueryStringAllowed(true);
            cfg.gatherParams(true);

            new OperationTemplate(cfg) {
                protected Map<String, Object> requestAttributes(AGSResponse response) {
                    return RUtil.toMap(OGC_SERVICE_CLIENT, ogcClient, RESPONSE, response.toResponseJson());
                }

                @Override
                protected AGSResponse doOperation(JSONObject params) {
                    // Returns the response fetched above instead of calling the client again, and
                    // ignores the params the template passes in. The anonymous class can capture
                    // agsResponse because it is never reassigned.
                    return agsResponse;
                }
            }.execute();
        }
        else
            rreq.getResponse().sendError(jakarta.servlet.http.HttpServletResponse.SC_BAD_REQUEST, UNSUPPORTED_FORMAT);
    }

    /**
     * Serves a collection's schema. The flow matches OGCFeatureCollectionsLayerItems, on resource
     * items/<layerId> with operation schema.
     */
    private void OGCFeatureCollectionsLayerSchema(RRequest rreq, String baseUrl, String serviceName, String layerId) throws IOException, ServletException
    {
        final OGCFeatureServiceClient ogcClient = new OGCFeatureServiceClient(serviceName);

        JSONObject params = rreq.paramsToJson();
        params.put(BASE_URL,baseUrl).put(LAYER_ID,layerId);

        // The resource is again items/ followed by layerId; only the operation string schema tells
        // this request apart from the items request.
        AGSResponse agsResponse =
                ogcClient.handleRequest("items/" + layerId, "schema", params, ClientAppUtil.createAGSInput(rreq));

        Map<String, Object> responseHeaders = new HashMap<>();
        JSONObject joResp = agsResponse.toResponseJson();
        if (joResp != null)
        {
            // Handle Error by sendError...
            try
            {
                // Same rule as for items: only an error object that has code and message both
                // readable produces sendError; otherwise the response continues normally.
                JSONObject joError = joResp.getJSONObject("error");
                long errorCode = joError.getLong("code");
                String message = joError.getString("message");

                rreq.getResponse().setContentType("application/json");
                rreq.getResponse().sendError((int)errorCode, message);

                return;
            }
            catch (JSONException ignore)
            {
                // No error object in the response
            }
        }

        String contentCrs;
        try
        {
            // Content-Crs falls back to an empty string in the same way, and is written only on
            // the YAML and JSON branches.
            contentCrs = agsResponse.getResponseProperties().getString("Content-Crs");
        }
        catch(Exception ignore)
        {
            contentCrs = "";
        }
        responseHeaders.put("Content-Crs", contentCrs);

        if ((rreq.getFormat() == RFormat.CUSTOM) && (rreq.param("f").toLowerCase().contains("x-yaml")))
        {
            responseHeaders.put(CONTENT_TYPE, "application/x-yaml; charset=utf-8");
            responseHeaders.put("content-disposition", " inline; filename=\"CollectionsLayerSchema.yaml\"");

            rreq.writeByteArrayResponse(agsResponse.getResponse(), responseHeaders);
        }
        else if (rreq.getFormat() == RFormat.JSON)
        {
            responseHeaders.put(CONTENT_TYPE, "application/json;charset=UTF-8");

            rreq.writeByteArrayResponse(agsResponse.getResponse(), responseHeaders);
        }
        else if (rreq.getFormat() == RFormat.HTML)
        {
            RView view = RView.newInstanceWithDefaultJsonUrl(
                    ClientAppUtil.clientFilePath("/ogcserver/OGCFeatureCollectionsLayerSchema.jsp"),
                    serviceName + " (OGCFeatureServer)");

            OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
            cfg.paramsErrorMessage("Unable to perform operation");
            cfg.executionErrorMessage("Error performing operation");
            cfg.emptyQueryStringAllowed(true);
            cfg.gatherParams(true);

            new OperationTemplate(cfg) {
                protected Map<String, Object> requestAttributes(AGSResponse response) {
                    return RUtil.toMap(OGC_SERVICE_CLIENT, ogcClient, RESPONSE, response.toResponseJson());
                }

                @Override
                protected AGSResponse doOperation(JSONObject params) {
                    // Reuses the response fetched before the format check, so an HTML request
                    // calls the client only once.
                    return agsResponse;
                }
            }.execute();
        }
        else
            rreq.getResponse().sendError(jakarta.servlet.http.HttpServletResponse.SC_BAD_REQUEST, UNSUPPORTED_FORMAT);
    }

    /**
     * Serves a collection's queryables. The flow matches OGCFeatureCollectionsLayerItems, with
     * operation queryables on resource items/<layerId>.
     */
    private void OGCFeatureCollectionsLayerQueryables(RRequest rreq, String baseUrl, String serviceName, String layerId) throws IOException, ServletException
    {
        final OGCFeatureServiceClient ogcClient = new OGCFeatureServiceClient(serviceName);

        JSONObject params = rreq.paramsToJson();
        params.put(BASE_URL,baseUrl).put(LAYER_ID,layerId);

        // Only the operation string queryables differs from the items and schema calls; layerId
        // travels in both the path and params.
        AGSResponse agsResponse =
                ogcClient.handleRequest("items/" + layerId, "queryables", params, ClientAppUtil.createAGSInput(rreq));

        Map<String, Object> responseHeaders = new HashMap<>();
        JSONObject joResp = agsResponse.toResponseJson();
        if (joResp != null)
        {
            // Handle Error by sendError...
            try
            {
                JSONObject joError = joResp.getJSONObject("error");
                long errorCode = joError.getLong("code");
                String message = joError.getString("message");

                rreq.getResponse().setContentType("application/json");
                // The status sent is the error's own code cast to int, e.g. 404 for
                // {"error":{"code":404,"message":"..."}}.
                rreq.getResponse().sendError((int)errorCode, message);

                return;
            }
            catch (JSONException ignore)
            {
                // No error object in the response
            }

        }

        String contentCrs;
        try
        {
            // The same Content-Crs rule as the other eager methods: any failure gives an empty
            // header value.
            contentCrs = agsResponse.getResponseProperties().getString("Content-Crs");
        }
        catch(Exception ignore)
        {
            contentCrs = "";
        }
        responseHeaders.put("Content-Crs", contentCrs);

        if ((rreq.getFormat() == RFormat.CUSTOM) && (rreq.param("f").toLowerCase().contains("x-yaml")))
        {
            responseHeaders.put(CONTENT_TYPE, "application/x-yaml; charset=utf-8");
            responseHeaders.put("content-disposition", " inline; filename=\"CollectionsLayerQueryables.yaml\"");

            rreq.writeByteArrayResponse(agsResponse.getResponse(), responseHeaders);
        }
        else if (rreq.getFormat() == RFormat.JSON)
        {
            responseHeaders.put(CONTENT_TYPE, "application/json;charset=UTF-8");

            rreq.writeByteArrayResponse(agsResponse.getResponse(), responseHeaders);
        }
        else if (rreq.getFormat() == RFormat.HTML)
        {
            RView view = RView.newInstanceWithDefaultJsonUrl(
                    ClientAppUtil.clientFilePath("/ogcserver/OGCFeatureCollectionsLayerQueryables.jsp"),
                    serviceName + " (OGCFeatureServer)");

            OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
            cfg.paramsErrorMessage("Unable to perform operation");
            cfg.executionErrorMessage("Error performing operation");
            cfg.emptyQueryStringAllowed(true);
            cfg.gatherParams(true);

            new OperationTemplate(cfg) {
                protected Map<String, Object> requestAttributes(AGSResponse response) {
                    return RUtil.toMap(OGC_SERVICE_CLIENT, ogcClient, RESPONSE, response.toResponseJson());
                }

                @Override
                protected AGSResponse doOperation(JSONObject params) {
                    // The HTML view renders the same response that the YAML and JSON branches
                    // would have written.
                    return agsResponse;
                }
            }.execute();
        }
        else
            rreq.getResponse().sendError(jakarta.servlet.http.HttpServletResponse.SC_BAD_REQUEST, UNSUPPORTED_FORMAT);
    }


    /**
     * Serves a single feature. The flow matches OGCFeatureCollectionsLayerItems, but the resource
     * name collectionsLayerItemsFeatureId carries no ids, so the layer and feature reach the
     * client only through params.
     */
    private void OGCFeatureCollectionsLayerItemsFeatureId(RRequest rreq, String baseUrl, String serviceName, String layerId, String featureId) throws IOException, ServletException
    {
        final OGCFeatureServiceClient ogcClient = new OGCFeatureServiceClient(serviceName);

        JSONObject params = rreq.paramsToJson();
        // Three chained puts add baseUrl, layerId and featureId to the same params object, e.g.
        // layerId 0 and featureId 12 become layerId=0 and featureId=12.
        params.put(BASE_URL,baseUrl).put(LAYER_ID,layerId).put(FEATURE_ID,featureId);

        // A null operation, unlike the other eager methods, which name an operation such as items
        // or schema.
        AGSResponse agsResponse =
                ogcClient.handleRequest("collectionsLayerItemsFeatureId", null, params, ClientAppUtil.createAGSInput(rreq));

        Map<String, Object> responseHeaders = new HashMap<>();
        JSONObject joResp = agsResponse.toResponseJson();
        if (joResp != null)
        {
            // Handle Error by sendError...
            try
            {
                JSONObject joError = joResp.getJSONObject("error");
                long errorCode = joError.getLong("code");
                String message = joError.getString("message");

                rreq.getResponse().setContentType("application/json");
                // The content type is set to application/json before sendError, as in every eager
                // method.
                rreq.getResponse().sendError((int)errorCode, message);

                return;
            }
            catch (JSONException ignore)
            {
                // No error object in the response
            }
        }

        String contentCrs;
        try
        {
            // Content-Crs is read the same way, from the response properties, with an empty value
            // on any failure.
            contentCrs = agsResponse.getResponseProperties().getString("Content-Crs");
        }
        catch(Exception ignore)
        {
            contentCrs = "";
        }
        responseHeaders.put("Content-Crs", contentCrs);

        if ((rreq.getFormat() == RFormat.CUSTOM) && (rreq.param("f").toLowerCase().contains("x-yaml")))
        {
            responseHeaders.put(CONTENT_TYPE, "application/x-yaml; charset=utf-8");
            responseHeaders.put("content-disposition", " inline; filename=\"CollectionsLayerItemsFeatureId.yaml\"");

            rreq.writeByteArrayResponse(agsResponse.getResponse(), responseHeaders);
        }
        else if (rreq.getFormat() == RFormat.JSON)
        {
            responseHeaders.put(CONTENT_TYPE, "application/json;charset=UTF-8");

            rreq.writeByteArrayResponse(agsResponse.getResponse(), responseHeaders);
        }
        else if (rreq.getFormat() == RFormat.HTML)
        {
            RView view = RView.newInstanceWithDefaultJsonUrl(
                    ClientAppUtil.clientFilePath("/ogcserver/OGCFeatureCollectionsLayerItemsFeatureId.jsp"),
                    serviceName + " (OGCFeatureServer)");

            OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
            cfg.paramsErrorMessage("Unable to perform operation");
            cfg.executionErrorMessage("Error performing operation");
            cfg.emptyQueryStringAllowed(true);
            cfg.gatherParams(true);

            new OperationTemplate(cfg) {
                protected Map<String, Object> requestAttributes(AGSResponse response) {
                    return RUtil.toMap(OGC_SERVICE_CLIENT, ogcClient, RESPONSE, response.toResponseJson());
                }

                @Override
                protected AGSResponse doOperation(JSONObject params) {
                    // Returns the single-feature response fetched earlier; the client is not
                    // called again.
                    return agsResponse;
                }
            }.execute();
        }
        else
            rreq.getResponse().sendError(jakarta.servlet.http.HttpServletResponse.SC_BAD_REQUEST, UNSUPPORTED_FORMAT);
    }

}
