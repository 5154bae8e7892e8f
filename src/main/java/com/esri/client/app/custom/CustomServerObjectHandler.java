/*
 * Routes a request for a custom server object either to one of its operations or to one of its
 * resources, and renders the result as a page, as schema JSON or as raw bytes. service builds a
 * fresh ExtensionClient from the stored service name and type and hands it to extensions.
 * extensions wraps the client and the stored path tokens in a CustomRequest, and that request's
 * operation name picks the branch. Both branches run an OperationTemplate whose doOperation calls
 * ExtensionClient.handleRequest and whose requestAttributes expose the CustomRequest and the JSON
 * response to the page. Responses passed to handleOtherResponse are written as raw bytes with
 * their own headers.
 */
package com.esri.client.app.custom;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.client.AGSResponse;
import com.esri.client.app.templates.OperationTemplate;
import com.esri.client.app.templates.StaticResourceTemplate;
import com.esri.client.app.util.ClientAppUtil;
import com.esri.client.exts.ExtensionClient;
import com.esri.client.util.ClientUtil;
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

public class CustomServerObjectHandler implements RHandler {

    private String serviceName;
    private String serviceType;
    private List<String> uriTokens;

    public CustomServerObjectHandler(String serviceName, String serviceType, List<String> uriTokens) {
        this.serviceName = serviceName;
        this.serviceType = serviceType;
        // The tokens are copied, so later changes to the caller's list do not reach this handler.
        this.uriTokens = new ArrayList<String>(uriTokens);
    }

    @Override
    public void service(final RRequest rreq) throws IOException, ServletException {
        // A new client is built on every call, from the name and type fixed at construction.
        ExtensionClient extClient = new ExtensionClient(serviceName, serviceType, null);

        extensions(rreq, extClient, uriTokens);


    }

    /**
     * A non-empty operation name means the path ended on an operation; an empty or missing one
     * means it ended on a resource.
     */
    public void extensions(final RRequest rreq, final ExtensionClient extClient, final List<String> uriTokens) throws ServletException, IOException {
        final CustomRequest customRequest = new CustomRequest(rreq, extClient, uriTokens);



        if (!ClientUtil.isEmptyString(customRequest.getOperationName())) {
            handleOperation(rreq, customRequest);
        } else {
            getResource(rreq, customRequest);
        }
    }

    private void getResource(final RRequest rreq, final CustomRequest customRequest) throws ServletException, IOException {
        final String resourceName = customRequest.getResourceName();

        // The title starts from the request's "serviceName" path token, not from the field. For
        // example, token "Svc" with display name "layers: 3" gives "Svc: layers: 3", and an empty
        // display name gives just "Svc".
        final String displayName =
                rreq.getNamedToken("serviceName")
                + (ClientUtil.isEmptyString(customRequest.getResourceDisplayName()) ? ""
                : ": " + customRequest.getResourceDisplayName());

        // This is checked before any view is built, so f=schema returns only the extension's
        // schema JSON and renders no page.
        if (rreq.getFormat() == RFormat.SCHEMA) {
            getSchema(rreq, customRequest);
            return;
        }

        final ExtensionClient extClient = customRequest.getExtensionClient();

        RView view = RView.newInstanceWithDefaultJsonUrl(
                ClientAppUtil.clientFilePath("/custom/customResource.jsp"),
                displayName);
        OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
        // a resource request may come without any query parameters
        cfg.emptyQueryStringAllowed(true);
        // An empty resource name means the root resource, the only place that offers the schema
        // link.
        if (ClientUtil.isEmptyString(resourceName)) {
            view.addLink(new RLink("SCHEMA", "?f=schema"));
        }

        new OperationTemplate(cfg) {

            protected Map<String, Object> requestAttributes(AGSResponse response) {
                return RUtil.toMap(new Object[]{
                            "customResource", response.toResponseJson(),
                            "customRequest", customRequest
                        });
            }

            // The template's params are ignored here. The resource is fetched with an empty
            // operation name and null parameters, and the output format is taken from the request.
            protected AGSResponse doOperation(JSONObject params) {
                return extClient.handleRequest(resourceName, "", null,
                        ClientAppUtil.createAGSInput(rreq, ClientAppUtil.toOutputFormat(rreq), false));
            }

            protected void handleOtherResponse(AGSResponse response) throws ServletException, IOException {
                // When the response carries no Content-Type, it falls back to
                // application/octet-stream, so the bytes go out as a generic download.
                String contentType = response.getResponseProperties().optString("Content-Type", "application/octet-stream");
                String contentDisposition = response.getResponseProperties().optString("Content-Disposition");

                rreq.writeByteArrayResponse(
                        response.getResponse(),
                        RUtil.toMap(new Object[]{
                            "Content-Type", contentType,
                            "Content-Disposition", contentDisposition
                        }));
            }
        }.execute();

    }

    private void handleOperation(final RRequest rreq, final CustomRequest customRequest) throws ServletException, IOException {
        // A null or empty parameter list both count as having no parameters, and that choice picks
        // the simpler JSP.
        final boolean hasParams = !ClientUtil.isEmptyCollection(customRequest.getOperationParameters());

        final ExtensionClient extClient = customRequest.getExtensionClient();


        String contentJsp = hasParams ? "/custom/customOperationWithParams.jsp" : "/custom/customOperation.jsp";

        // The attribute is set before the template runs, so the page can read it even on paths
        // that never reach requestAttributes.
        rreq.set("customRequest", customRequest); // an attribute for params, if any

        // The title is shaped like "operation( target )". For example, operation "buffer" with no
        // resource display name on service "Svc" gives "buffer( Svc )".
        String contentJspDisplayName =
                ClientUtil.isEmptyString(customRequest.getResourceDisplayName()) ? serviceName
                : customRequest.getResourceDisplayName();

        RView view = RView.newInstance(ClientAppUtil.clientFilePath(contentJsp), customRequest.getOperationName() + "( " + contentJspDisplayName + " )");
        OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
        new OperationTemplate(cfg) {

            @Override
            protected AGSResponse doOperation(JSONObject params) {
                return extClient.handleRequest(customRequest.getResourceName(), customRequest.getOperationName(), params,
                        ClientAppUtil.createAGSInput(rreq));
            }

            @Override
            protected Map<String, Object> requestAttributes(AGSResponse response) {
                return RUtil.toMap(new Object[]{
                            "customRequest", customRequest,
                            "customResponse", response.toResponseJson()
                        });
            }

            protected void handleOtherResponse(AGSResponse response) throws ServletException, IOException {
                String contentType = response.getResponseProperties().optString("Content-Type", "application/octet-stream");
                String contentDisposition = response.getResponseProperties().optString("Content-Disposition");

                rreq.writeByteArrayResponse(
                        response.getResponse(),
                        RUtil.toMap(new Object[]{
                            "Content-Type", contentType,
                            "Content-Disposition", contentDisposition
                        }));
            }
        }.execute();
    }


    private void getSchema(final RRequest rreq, final CustomRequest extReq) throws ServletException, IOException {
        final ExtensionClient extClient = extReq.getExtensionClient();

        // No view is passed, because the schema is always written as JSON by handleResponse below.
        final StaticResourceTemplate.Config cfg = new StaticResourceTemplate.Config(rreq, null);
        new StaticResourceTemplate(cfg) {

            protected Map<String, Object> requestAttributes(JSONObject response) {
                return Collections.emptyMap();
            }

            @Override
            protected JSONObject doResource() {
                // The schema comes straight from the extension, not from the resource the path
                // points to.
                return extClient.getSchema();
            }

            protected void handleResponse(JSONObject response) throws ServletException, IOException {
                rreq.jsonObjectResponse(response);
            }
        }.execute();
    }
}
