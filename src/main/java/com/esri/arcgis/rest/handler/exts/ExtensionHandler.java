/*
 * Serves REST requests aimed at a server object extension of a service: a resource read, a schema
 * read or an operation call. service builds an ExtensionClient for the stored service and
 * extension names and adds an owner-role check for three extension server names. extensions then
 * picks a path from the parsed ExtRequest: a non-empty operation name goes to handleOperation,
 * otherwise to getResource, which hands f=schema to getSchema. The resource and operation paths
 * each run an anonymous OperationTemplate. Its doOperation forwards the params to the extension
 * client, and its response hooks use parseResponseHeaders to turn the extension's response
 * properties into an HTTP status and headers, then either write raw bytes or let the template
 * render.
 */
package com.esri.arcgis.rest.handler.exts;

import com.esri.arcgis.discovery.util.StringUtil;
import com.esri.arcgis.rest.framework.HttpException;
import com.esri.arcgis.rest.framework.RFormat;
import com.esri.arcgis.rest.framework.RHandler;
import com.esri.arcgis.rest.framework.RLink;
import com.esri.arcgis.rest.framework.RRequest;
import com.esri.arcgis.rest.framework.RView;
import com.esri.arcgis.rest.framework.util.RUtil;
import com.esri.arcgis.rest.handler.templates.OperationTemplate;
import com.esri.arcgis.rest.handler.templates.StaticResourceTemplate;
import com.esri.arcgis.rest.handler.util.ClientAppUtil;
import com.esri.arcgis.rest.server.AGSResponse;
import com.esri.arcgis.rest.server.ags.AGSInput;
import com.esri.arcgis.rest.server.exts.ExtensionClient;
import com.esri.arcgis.rest.server.util.ClientUtil;

import jakarta.servlet.ServletException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Holds one extension target per instance, fixed at construction; each service call creates its
 * own ExtensionClient from these fields.
 */
public class ExtensionHandler implements RHandler {
    private String serviceName;
    private String serviceType;
    private String extensionName;
    /**
     * Path segments after the extension name, which ExtRequest parses into a resource and
     * operation name.
     */
    private List<String> uriTokens;

    // extension servers that require the owner role check
    private static String utilityExtServerRegexStr = "(?i)" + "UtilityNetworkServer" + "|"
            + "VersionManagementServer" + "|" + "NetworkDiagramServer";
    /**
     * Case-insensitive whole-name match, because matches() must cover the entire string:
     * "utilitynetworkserver" matches, while "UtilityNetworkServerX" or "MyNetworkDiagramServer" do
     * not.
     */
    private static final Pattern UN_EXT_SERVER_REGEX = Pattern.compile(utilityExtServerRegexStr);

    public ExtensionHandler(String serviceName, String serviceType, String extensionName, List<String> uriTokens) {
        this.serviceName = serviceName;
        this.serviceType = serviceType;
        this.extensionName = extensionName;
        // A fresh ArrayList is stored, so later changes to the caller's list do not reach this
        // handler; a null list throws NullPointerException here.
        this.uriTokens = new ArrayList<String>(uriTokens);
    }

    @Override
    public void service(RRequest rreq) throws IOException, ServletException {
        // A new client per request, built from the fields set in the constructor.
        ExtensionClient extClient = new ExtensionClient(serviceName, serviceType, extensionName);

        // Check for Ut Networking Extension Servers and add role check for security auth
        if (extensionName != null && UN_EXT_SERVER_REGEX.matcher(extensionName).matches()) {
            // Runs before any dispatch, so the owner-role step applies to resource, schema and
            // operation requests alike for the matched extensions.
            ClientAppUtil.verifyAndAddOwnerRole(rreq);
        }

        extensions(rreq, extClient, uriTokens);
    }

    /**
     * Routing rests only on the operation name that ExtRequest derives from uriTokens; an empty or
     * absent name means the tokens address a resource.
     */
    public void extensions(RRequest rreq, ExtensionClient extClient, List<String> uriTokens)
            throws ServletException, IOException {

        ExtRequest extReq = new ExtRequest(rreq, extClient, uriTokens);
        if (!ClientUtil.isEmptyString(extReq.getOperationName())) {
            handleOperation(rreq, extReq);
            // Returning here keeps an operation request from also being handled as a resource.
            return;
        }

        getResource(rreq, extReq);
    }


    /**
     * Reads a resource of the extension, or the extension root when the resource name is empty,
     * and renders it as HTML, JSON or raw bytes.
     */
    private void getResource(final RRequest rreq, final ExtRequest extReq) throws ServletException, IOException {
        final String resourceName = extReq.getResourceName();
        // Title for the HTML view, e.g. extension "X" with resource display name "Y" gives "X: Y";
        // without a display name it is just "X".
        final String displayName = extReq.getExtensionName() + (ClientUtil.isEmptyString(extReq.getResourceDisplayName()) ? ""
                : ": " + extReq.getResourceDisplayName());
        // Schema requests skip the operation template entirely and return the extension's schema
        // JSON.
        if (rreq.getFormat() == RFormat.SCHEMA) {
            getSchema(rreq, extReq);
            return;
        }

        final ExtensionClient extClient = extReq.getExtensionClient();
        // prepare view html
        RView view = RView.newInstanceWithDefaultJsonUrl(ClientAppUtil.clientFilePath("/exts/extResource.jsp"), displayName);
        OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
        // A plain GET with no query string is accepted, since a resource read needs no parameters.
        cfg.emptyQueryStringAllowed(true);
        // The schema link is offered only on the extension root, where the resource name is empty.
        if (ClientUtil.isEmptyString(resourceName)) {
            view.addLink(new RLink("SCHEMA", "?f=schema"));
        }

        new OperationTemplate(cfg) {
            @Override
            protected Map<String, Object> requestAttributes(AGSResponse response) {
                // Only the HTML view needs the response JSON and request as attributes; other
                // formats get null.
                if (rreq.getFormat() == RFormat.HTML) {
                    return RUtil.toMap("extResource", response.toResponseJson(), "extRequest", extReq);
                }
                return null;
            }

            @Override
            protected AGSResponse doOperation(JSONObject params) {
                // The f parameter is copied into params so the extension sees the client's
                // requested format.
                if (!RUtil.isEmptyString(rreq.param("f"))) {
                    params.put("f", rreq.param("f"));
                }

                AGSInput input = ClientAppUtil.createAGSInput(rreq, ClientAppUtil.toOutputFormat(rreq), false);
                // An empty operation name tells the client this is a plain resource read.
                return extClient.handleRequest(resourceName, "", params, input);
            }

            @Override
            protected void handleOtherResponse(AGSResponse response) throws ServletException, IOException {
                Map<String, String> m = parseResponseHeaders(response);
                // The extension can report a status through an HttpStatusCode property; it is
                // applied to the servlet response and removed so it is not also sent as a header.
                // A non-numeric value makes parseInt throw NumberFormatException.
                if (m != null && !RUtil.isEmptyString(m.get("HttpStatusCode"))) {
                    rreq.getResponse().setStatus(Integer.parseInt(m.get("HttpStatusCode")));
                    m.remove("HttpStatusCode");
                }
                // Non-standard responses go straight out as bytes with the parsed headers, without
                // template rendering.
                rreq.writeByteArrayResponse(response.getResponse(), (Map) m);
            }

            @Override
            protected void handleResponse(AGSResponse response) throws ServletException, IOException {
                String contentType = response.getResponseProperties().optString("Content-Type");

                Map<String, String> m = parseResponseHeaders(response);
                if (m != null && !RUtil.isEmptyString(m.get("HttpStatusCode"))) {
                    rreq.getResponse().setStatus(Integer.parseInt(m.get("HttpStatusCode")));
                    m.remove("HttpStatusCode");
                }
                // For KMZ output the file name is taken between the first and last double quotes
                // of Content-Disposition, e.g. attachment; filename="roads.kmz" gives roads.kmz;
                // fewer than two quotes leaves the template's default name.
                if (rreq.isFormatIn(RFormat.KMZ)) {
                    String contentDisposition = response.getResponseProperties().optString("Content-Disposition");
                    String contentDispositionFN = null;
                    if (!RUtil.isEmptyString(contentDisposition)
                            && contentDisposition.indexOf("\"") < contentDisposition.lastIndexOf("\"")) {
                        contentDispositionFN = contentDisposition.substring(contentDisposition.indexOf("\"") + 1,
                                contentDisposition.lastIndexOf("\""));
                        cfg.kmzFileName(contentDispositionFN);
                    }
                }

                // Raw bytes are written when a named resource is read with no f parameter and its
                // Content-Type is neither text/plain nor JSON, e.g. a KMZ layer file; text and
                // JSON fall through so the template can format them.
                if (!RUtil.isEmptyString(resourceName) && RUtil.isEmptyString(rreq.param("f")) && !RUtil.isEmptyString(contentType)
                        && !StringUtil.normalize(contentType, StringUtil.LOWER).matches("(?i)(.*text/plain.*)")
                        && !StringUtil.normalize(contentType, StringUtil.LOWER).matches("(?i)(.*application/json.*)")) {
                    // e.g. KMZ layer file in resource
                    rreq.writeByteArrayResponse(response.getResponse(), (Map) m);
                } else if (m != null && (!RUtil.isEmptyString(m.get("Location")) || !RUtil.isEmptyString(m.get("location")))) {
                    // A Location header in either capitalisation also sends the bytes unchanged
                    // together with the headers.
                    rreq.writeByteArrayResponse(response.getResponse(), (Map) m);
                } else {
                    // Headers are set first so the base template's rendered output carries the
                    // extension's headers.
                    rreq.setResponseHeaders((Map) m);
                    super.handleResponse(response);
                }
            }

        }.execute();
    }

    /**
     * Calls an extension operation on the resource named in the request and renders its result.
     */
    private void handleOperation(final RRequest rreq, final ExtRequest extReq) throws ServletException, IOException {
        boolean hasParams = !ClientUtil.isEmptyCollection(extReq.getOperationParameters());
        final ExtensionClient extClient = extReq.getExtensionClient();
        // Operations that declare parameters get the JSP with the parameter form; others get the
        // plain operation page.
        String contentJsp = hasParams ? "/exts/extOperationWithParams.jsp" : "/exts/extOperation.jsp";
        // Title reads like "query( Roads )", falling back to the service name when the resource
        // has no display name.
        final String contentJspDisplayName = ClientUtil.isEmptyString(extReq.getResourceDisplayName()) ? serviceName
                : extReq.getResourceDisplayName();
        // Stored on the request directly as well, so the view can reach it whether or not
        // requestAttributes supplies it.
        rreq.set("extRequest", extReq);
        RView view = RView.newInstance(ClientAppUtil.clientFilePath(contentJsp),
                extReq.getOperationName() + "( " + contentJspDisplayName + " )");
        // prepare view html
        OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
        // An empty query string is accepted only when the operation takes no parameters, so a
        // parameterised operation cannot run from a bare URL.
        if (!hasParams) {
            cfg.emptyQueryStringAllowed(true);
        }

        new OperationTemplate(cfg) {
            @Override
            protected AGSResponse doOperation(JSONObject params) {
                if (!RUtil.isEmptyString(rreq.param("f"))) {
                    params.put("f", rreq.param("f"));
                }
                // Unlike the resource path, this call hands the raw servlet request and response
                // to the client.
                try {
                    return extClient.handleRequest(rreq.getRequest(), rreq.getResponse(), extReq.getResourceName(),
                            extReq.getOperationName(), params, ClientAppUtil.createAGSInput(rreq));
                } catch (Exception e) {
                    // Any failure is wrapped in an HttpException whose message names the
                    // operation.
                    throw new HttpException("Error in handling operation " + extReq.getOperationName(), e);
                }
            }

            @Override
            protected Map<String, Object> requestAttributes(AGSResponse response) {
                if (rreq.getFormat() == RFormat.HTML) {
                    return RUtil.toMap("extRequest", extReq, "extResponse", response.toResponseJson());
                }
                return null;
            }

            @Override
            protected void handleResponse(AGSResponse response) throws ServletException, IOException {
                // A null response writes nothing.
                if (response == null)
                    return;
                String contentType = response.getResponseProperties().optString("Content-Type");

                Map<String, String> m = parseResponseHeaders(response);

                if (m != null && !RUtil.isEmptyString(m.get("HttpStatusCode"))) {
                    rreq.getResponse().setStatus(Integer.parseInt(m.get("HttpStatusCode")));
                    m.remove("HttpStatusCode");
                }
                if (rreq.isFormatIn(RFormat.KMZ)) {
                    String contentDisposition = response.getResponseProperties().optString("Content-Disposition");
                    String contentDispositionFN = null;
                    if (!RUtil.isEmptyString(contentDisposition)
                            && contentDisposition.indexOf("\"") < contentDisposition.lastIndexOf("\"")) {
                        contentDispositionFN = contentDisposition.substring(contentDisposition.indexOf("\"") + 1,
                                contentDisposition.lastIndexOf("\""));
                        // Only a non-empty file name between the quotes replaces the template's
                        // KMZ file name.
                        if (!RUtil.isEmptyString(contentDispositionFN)) {
                            cfg.kmzFileName(contentDispositionFN);
                        }
                    }
                }

                if (response != null && response.getResponse() != null) {
                    // Same byte-passthrough rule as the resource path, except that no resource
                    // name is required here.
                    if (RUtil.isEmptyString(rreq.param("f")) && !RUtil.isEmptyString(contentType)
                            && !StringUtil.normalize(contentType, StringUtil.LOWER).matches("(?i)(.*text/plain.*)")
                            && !StringUtil.normalize(contentType, StringUtil.LOWER).matches("(?i)(.*application/json.*)")) {
                        // e.g. KMZ layer file in resource
                        rreq.writeByteArrayResponse(response.getResponse(), (Map) m);
                    } else if (m != null && (!RUtil.isEmptyString(m.get("Location")) || !RUtil.isEmptyString(m.get("location")))) {
                        rreq.writeByteArrayResponse(response.getResponse(), (Map) m);
                    } else {
                        rreq.setResponseHeaders((Map) m);
                        super.handleResponse(response);
                    }
                }
            }

            @Override
            protected void handleOtherResponse(AGSResponse response) throws ServletException, IOException {
                // A null response writes nothing, as in handleResponse.
                if (response == null)
                    return;

                Map<String, String> m = parseResponseHeaders(response);
                if (m != null && !RUtil.isEmptyString(m.get("HttpStatusCode"))) {
                    rreq.getResponse().setStatus(Integer.parseInt(m.get("HttpStatusCode")));
                    m.remove("HttpStatusCode");
                }
                rreq.writeByteArrayResponse(response.getResponse(), (Map) m);
            }

        }.execute();
    }

    /**
     * Returns the extension's schema as JSON through a static-resource template with no view.
     */
    private void getSchema(final RRequest rreq, final ExtRequest extReq) throws ServletException, IOException {
        final ExtensionClient extClient = extReq.getExtensionClient();
        StaticResourceTemplate.Config cfg = new StaticResourceTemplate.Config(rreq, null);
        new StaticResourceTemplate(cfg) {
            @Override
            protected Map<String, Object> requestAttributes(JSONObject response) {
                // An empty map, since no JSP view is rendered for a schema.
                return Collections.emptyMap();
            }

            @Override
            protected JSONObject doResource() {
                return extClient.getSchema();
            }

            @Override
            protected void handleResponse(JSONObject response) throws ServletException, IOException {
                // The schema is written as JSON regardless of any view setting.
                rreq.jsonObjectResponse(response);
            }
        }.execute();
    }

    /**
     * Turns the extension's response properties into a header map, or returns null when there are
     * no properties or parsing fails; callers check for null before reading it.
     */
    private Map<String, String> parseResponseHeaders(AGSResponse response) {
        JSONObject jObj;
        try {
            jObj = response.getResponseProperties();

            Map<String, String> m = null;
            if (jObj != null) {
                m = RUtil.toMap(jObj);

                // add default content type
                if (m != null && RUtil.isEmptyString(m.get("Content-Type"))) {
                    // A missing Content-Type is filled with application/octet-stream, so byte
                    // responses always carry a content type.
                    m.put("Content-Type", "application/octet-stream");
                }
            }
            return m;
        } catch (Exception e) {
            // Failures are only logged as warnings; the null return lets the caller continue
            // without headers.
            RUtil.logger()
                    .warning("Error in parsing ResponseHeaders for  Extnensions " + e.getMessage());
        }
        return null;
    }
}
