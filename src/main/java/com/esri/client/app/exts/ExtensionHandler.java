/*
 * Serves requests for a service extension through the web framework's handler interface. Each call
 * builds an ExtensionClient for the configured service and extension, then parses the request and
 * URI tokens into an ExtRequest. A non-empty operation name routes the call to handleOperation;
 * otherwise getResource runs, which hands schema-format requests to getSchema. Both main paths run
 * an OperationTemplate subclass whose overrides decide the request attributes for the HTML view
 * and forward the f parameter to the client call. They also choose between the template's normal
 * rendering and a raw byte passthrough that keeps the upstream Content-Type and
 * Content-Disposition.
 */
package com.esri.client.app.exts;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.client.AGSResponse;
import com.esri.client.app.templates.OperationTemplate;
import com.esri.client.app.templates.StaticResourceTemplate;
import com.esri.client.app.util.ClientAppUtil;
import com.esri.client.exts.ExtensionClient;
import com.esri.client.util.ClientUtil;
import com.esri.rf.HttpException;
import com.esri.rf.RFormat;
import com.esri.rf.RHandler;
import com.esri.rf.RLink;
import com.esri.rf.RRequest;
import com.esri.rf.RView;
import com.esri.rf.util.RUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;

public class ExtensionHandler implements RHandler {
    /**
     * These identify the target extension and are fixed at construction; a new client is built
     * from them on every request.
     */
    private String serviceName, serviceType, extensionName;
    private List<String> uriTokens;
	public ExtensionHandler(String serviceName, String serviceType,
                            String extensionName, List<String> uriTokens) {
		super();
        this.serviceName = serviceName;
        this.serviceType = serviceType;
        this.extensionName = extensionName;
        // The tokens are copied, so later changes to the caller's list do not alter what this
        // handler routes on.
        this.uriTokens = new ArrayList<String>(uriTokens);
	}

	/**
	 * A fresh ExtensionClient per request means no client state is shared between calls.
	 */
	public void service(final RRequest rreq) throws IOException, ServletException {
        ExtensionClient extClient = new ExtensionClient(serviceName, serviceType, extensionName);

        extensions(rreq, extClient, uriTokens);
	}

	public void extensions(final RRequest rreq, final ExtensionClient extClient,
                           List<String> uriTokens) throws ServletException, IOException {

        // ExtRequest derives the resource and operation names from the tokens, and the choice
        // between operation and resource handling rests only on the operation name.
        final ExtRequest extReq = new ExtRequest(rreq, extClient, uriTokens);
        if (!ClientUtil.isEmptyString(extReq.getOperationName())) {
            handleOperation(rreq, extReq);
        } else {
            getResource(rreq, extReq);
        }
	}

    private void getResource(final RRequest rreq, final ExtRequest extReq) throws ServletException, IOException{
        final String resourceName = extReq.getResourceName();
        // The title is the extension name, with ": " and the resource display name appended when
        // there is one; for example "MyExt" with resource "Layer 1" gives "MyExt: Layer 1".
        final String displayName = extReq.getExtensionName()
                + (ClientUtil.isEmptyString(extReq.getResourceDisplayName()) ? "" :
                    ": " + extReq.getResourceDisplayName());

        // The schema format is handled before any view is built, so schema responses bypass the
        // HTML template entirely.
        if (rreq.getFormat() == RFormat.SCHEMA) {
            getSchema(rreq, extReq);
            return;
        }

        final ExtensionClient extClient = extReq.getExtensionClient();

        RView view = RView.newInstanceWithDefaultJsonUrl(ClientAppUtil.clientFilePath("/exts/extResource.jsp"),
                displayName);
        OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
        // A plain resource GET has no parameters, so an empty query string must not be rejected.
        cfg.emptyQueryStringAllowed(true);

        // The schema link is offered only on the extension's root resource, which has no resource
        // name.
        if (ClientUtil.isEmptyString(resourceName)) {
            view.addLink(new RLink("SCHEMA", "?f=schema"));
        }

        new OperationTemplate(cfg) {
            @Override
            protected Map<String, Object> requestAttributes(AGSResponse response) {
                // The JSP needs the response JSON and the parsed request only for HTML; other
                // formats return null and get no view attributes.
                if (rreq.getFormat() == RFormat.HTML) {
                    return RUtil.toMap(new Object[]{"extResource", response.toResponseJson(),
                            "extRequest", extReq});
                } else {
                    return null;
                }
            }

            @Override
            protected AGSResponse doOperation(JSONObject params) {
                // The requested output format is passed through to the extension, so it can format
                // its own response.
                if (!RUtil.isEmptyString(rreq.param("f"))) {
                    params.put("f", rreq.param("f"));
                }

                // An empty operation name asks the client for the resource itself rather than for
                // an operation on it.
                return extClient.handleRequest(resourceName, "", params,
                        ClientAppUtil.createAGSInput(rreq, ClientAppUtil.toOutputFormat(rreq), false));
            }

            // Responses the template does not treat as standard are streamed as raw bytes,
            // defaulting to a generic binary content type when none is given.
            protected void handleOtherResponse(AGSResponse response) throws ServletException, IOException {
                String contentType = response.getResponseProperties().optString(
                        "Content-Type", "application/octet-stream");
                String contentDisposition = response.getResponseProperties().optString(
                        "Content-Disposition");
                rreq.writeByteArrayResponse(response.getResponse(),
                        RUtil.toMap(new Object[]{"Content-Type", contentType,
                                "Content-Disposition", contentDisposition}));
            }


            @Override
            protected void handleResponse(AGSResponse response) throws ServletException, IOException {
                String contentType = response.getResponseProperties().optString("Content-Type");
                // Raw bytes are streamed only for a named sub-resource requested without f whose
                // content type is present and is neither text/plain nor application/json, which
                // covers files and images.
                if (!RUtil.isEmptyString(resourceName) &&
                        RUtil.isEmptyString(rreq.param("f")) &&
                        !RUtil.isEmptyString(contentType) &&
                        !contentType.toLowerCase().equals("text/plain") &&
                        !contentType.toLowerCase().equals("application/json")) {
                    contentType = response.getResponseProperties().optString(
                            "Content-Type", "application/octet-stream");
                    String contentDisposition = response.getResponseProperties().optString(
                            "Content-Disposition");
                    rreq.writeByteArrayResponse(response.getResponse(),
                            RUtil.toMap(new Object[]{"Content-Type", contentType,
                                    "Content-Disposition", contentDisposition}));
                } else {
                    // Everything else, including JSON and plain text or an unspecified content
                    // type, is rendered by the template's normal format handling.
                    super.handleResponse(response);
                }
            }
        }.execute();
    }

    private void handleOperation(final RRequest rreq, final ExtRequest extReq) throws ServletException, IOException{
        // A non-empty parameter list selects the JSP that shows a parameter form, and it also
        // controls whether an empty query string is allowed.
        boolean hasParams = !ClientUtil.isEmptyCollection(extReq.getOperationParameters());
        final ExtensionClient extClient = extReq.getExtensionClient();
        String contentJsp = hasParams ? "/exts/extOperationWithParams.jsp" : "/exts/extOperation.jsp";
        String contentJspDisplayName = ClientUtil.isEmptyString(extReq.getResourceDisplayName()) ? serviceName :
                extReq.getResourceDisplayName();

        // The request attribute is set before the template runs, so the JSP can read the parsed
        // request in every format, not just through requestAttributes.
        rreq.set("extRequest", extReq);

        RView view = RView.newInstance(ClientAppUtil.clientFilePath(contentJsp),
                extReq.getOperationName() + "( " + contentJspDisplayName + " )");
        OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
        // Operations with no parameters can run on an empty query string; operations with
        // parameters keep the template's default for empty queries.
        if (!hasParams) {
            cfg.emptyQueryStringAllowed(true);
        }

        new OperationTemplate(cfg) {
            @Override
            protected AGSResponse doOperation(JSONObject params) {
                if (!RUtil.isEmptyString(rreq.param("f"))) {
                    params.put("f", rreq.param("f"));
                }

                try {
                    return extClient.handleRequest(rreq.getRequest(), rreq.getResponse(),
                            extReq.getResourceName(), extReq.getOperationName(), params,
                            ClientAppUtil.createAGSInput(rreq));
                } catch (Exception ex) {
                    // Any failure from the client call is wrapped with the operation name, so it
                    // reaches the framework as an HttpException.
                    throw new HttpException("Error in handling operation " + extReq.getOperationName(), ex);
                }
            }

            @Override
            protected Map<String, Object> requestAttributes(AGSResponse response) {
                if (rreq.getFormat() == RFormat.HTML) {
                    return RUtil.toMap(new Object[]{"extRequest", extReq, "extResponse", response.toResponseJson()});
                } else {
                    return null;
                }
            }

            @Override
            protected void handleResponse(AGSResponse response) throws ServletException, IOException {
                // A missing response or a missing response body writes nothing, which leaves
                // output to whatever the client already wrote through the raw servlet response it
                // was given.
                if (response == null || response.getResponse() == null) {
                    return;
                }
                super.handleResponse(response);
            }

            protected void handleOtherResponse(AGSResponse response) throws ServletException, IOException {
                String contentType = response.getResponseProperties().optString(
                        "Content-Type", "application/octet-stream");
                String contentDisposition = response.getResponseProperties().optString(
                        "Content-Disposition");
                rreq.writeByteArrayResponse(response.getResponse(),
                        RUtil.toMap(new Object[]{"Content-Type", contentType,
                                "Content-Disposition", contentDisposition}));
            }
        }.execute();
    }

    private void getSchema(final RRequest rreq, final ExtRequest extReq) throws ServletException, IOException{
        final ExtensionClient extClient = extReq.getExtensionClient();
        // No view is given because the schema is always written as JSON, never rendered through a
        // page.
        StaticResourceTemplate.Config cfg = new StaticResourceTemplate.Config(rreq, null);
        new StaticResourceTemplate(cfg) {

            @Override
            protected Map<String, Object> requestAttributes(JSONObject response) {
                return Collections.emptyMap();
            }

            @Override
            protected JSONObject doResource() {
                return extClient.getSchema();
            }

            @Override
            protected void handleResponse(JSONObject response) throws ServletException, IOException {
                // The schema JSON from the extension client is written straight to the response,
                // so no template formatting is applied.
                rreq.jsonObjectResponse(response);
            }
        }.execute();
    }
}
