/*
 * Routes a feature service's shared-template requests by operation name. Query, templates, add,
 * update and delete each call the backend's sharedTemplates resource, and any other request falls
 * back to describing the sharedTemplates resource itself. Each handler creates its own
 * FeatureServiceClient and JSP view and runs an anonymous template whose doOperation or doResource
 * makes the backend call. requestAttributes then gives the JSP both the client and the response,
 * each under its own key. Operations go through OperationTemplate, which supplies the request
 * parameters to doOperation, while the resource description uses StaticResourceTemplate and
 * forwards no parameters.
 */
package com.esri.arcgis.rest.handler.featureserver;

import com.esri.arcgis.rest.framework.RFormat;
import com.esri.arcgis.rest.framework.RHandler;
import com.esri.arcgis.rest.framework.RRequest;
import com.esri.arcgis.rest.framework.RView;
import com.esri.arcgis.rest.framework.util.RUtil;
import com.esri.arcgis.rest.handler.templates.OperationTemplate;
import com.esri.arcgis.rest.handler.templates.StaticResourceTemplate;
import com.esri.arcgis.rest.handler.util.ClientAppUtil;
import com.esri.arcgis.rest.server.AGSResponse;
import com.esri.arcgis.rest.server.featureserver.FeatureServiceClient;

import jakarta.servlet.ServletException;

import java.io.IOException;
import java.util.Map;

import org.json.JSONObject;

public class SharedTemplatesHandler implements RHandler {
    @Override
    public void service(RRequest rreq) throws IOException, ServletException {
        String serviceName = rreq.getNamedToken("serviceName");
        // Operations are tested in this fixed order; a request that matches none of them gets the
        // resource description.
        if (rreq.isOperation("query")) {
            handleQuery(rreq, serviceName);
        } else if (rreq.isOperation("templates")) {
            handleTemplates(rreq, serviceName);
        } else if (rreq.isOperation("add")) {
            handleAdd(rreq, serviceName);
        } else if (rreq.isOperation("update")) {
            handleUpdate(rreq, serviceName);
        } else if (rreq.isOperation("delete")) {
            handleDelete(rreq, serviceName);
        } else {
            handleSharedTemplates(rreq, serviceName);
        }
    }

    /**
     * Calls the sharedTemplates/templates sub-resource with a null operation, rather than naming
     * an operation on sharedTemplates as the other handlers do.
     */
    private void handleTemplates(final RRequest rreq, final String serviceName) throws ServletException, IOException {
        final FeatureServiceClient fsclient = new FeatureServiceClient(serviceName);
        // Only this handler and handleSharedTemplates build their view with the default JSON URL;
        // add, update, delete and query use plain newInstance.
        RView view = RView.newInstanceWithDefaultJsonUrl(
                ClientAppUtil.clientFilePath("/featureserver/templates.jsp"),
                "Shared Templates : (" + serviceName + ")");
        OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
        // PBF is offered here and in query, in addition to HTML and JSON.
        cfg.supportedFormats(RFormat.HTML, RFormat.JSON, RFormat.PBF);
        new OperationTemplate(cfg) {
            @Override
            protected AGSResponse doOperation(JSONObject params) {
                return fsclient.handleRequest("/sharedTemplates/templates", null, params, ClientAppUtil.createAGSInput(rreq));
            }

            @Override
            protected Map<String, Object> requestAttributes(AGSResponse response) {
                // The client itself is exposed to the JSP alongside the parsed response, so the
                // page can use the service client when rendering.
                return RUtil.toMap(
                        "featureServiceClient", fsclient,
                        "templatesResponse", response.toResponseJson()
                );
            }
        }.execute();
    }

    /**
     * Posts the add operation to sharedTemplates with the request parameters and exposes the
     * result as addResponse.
     */
    private void handleAdd(final RRequest rreq, final String serviceName) throws ServletException, IOException {
        final FeatureServiceClient fsclient = new FeatureServiceClient(serviceName);
        final RView view = RView.newInstance(
                ClientAppUtil.clientFilePath("/featureserver/sharedTemplatesAdd.jsp"),
                "Shared Templates : (" + serviceName + ")");
        OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
        // Add, update and delete offer only HTML and JSON output.
        cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
        new OperationTemplate(cfg) {
            @Override
            protected AGSResponse doOperation(JSONObject params) {
                return fsclient.handleRequest("/sharedTemplates", "add", params, ClientAppUtil.createAGSInput(rreq));
            }

            @Override
            protected Map<String, Object> requestAttributes(AGSResponse response) {
                // Add and update read the backend response as a JSON array, while templates,
                // delete, query and the resource description read it as a JSON object.
                return RUtil.toMap(
                        "featureServiceClient", fsclient,
                        "addResponse", response.toResponseJSONArray()
                );
            }
        }.execute();


    }

    /**
     * Same flow as handleAdd, but it names the update operation, uses the update JSP and stores
     * the array response under updateResponse.
     */
    private void handleUpdate(final RRequest rreq, final String serviceName) throws ServletException, IOException {
        final FeatureServiceClient fsclient = new FeatureServiceClient(serviceName);
        final RView view = RView.newInstance(
                ClientAppUtil.clientFilePath("/featureserver/sharedTemplatesUpdate.jsp"),
                "Shared Templates : (" + serviceName + ")");
        OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
        cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
        new OperationTemplate(cfg) {
            @Override
            protected AGSResponse doOperation(JSONObject params) {
                return fsclient.handleRequest("/sharedTemplates", "update", params, ClientAppUtil.createAGSInput(rreq));
            }

            @Override
            protected Map<String, Object> requestAttributes(AGSResponse response) {
                return RUtil.toMap(
                        "featureServiceClient", fsclient,
                        "updateResponse", response.toResponseJSONArray()
                );
            }
        }.execute();

    }

    /**
     * Same flow as handleAdd, but it names the delete operation and stores a JSON object response
     * under deleteResponse.
     */
    private void handleDelete(final RRequest rreq, final String serviceName) throws ServletException, IOException {
        final FeatureServiceClient fsclient = new FeatureServiceClient(serviceName);
        final RView view = RView.newInstance(
                ClientAppUtil.clientFilePath("/featureserver/sharedTemplatesDelete.jsp"),
                "Shared Templates : (" + serviceName + ")");
        OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
        cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
        new OperationTemplate(cfg) {
            @Override
            protected AGSResponse doOperation(JSONObject params) {
                return fsclient.handleRequest("/sharedTemplates", "delete", params, ClientAppUtil.createAGSInput(rreq));
            }

            @Override
            protected Map<String, Object> requestAttributes(AGSResponse response) {
                // deleteResponse is read with toResponseJson, unlike addResponse and
                // updateResponse, so the JSP receives an object here rather than an array.
                return RUtil.toMap(
                        "featureServiceClient", fsclient,
                        "deleteResponse", response.toResponseJson()
                );
            }
        }.execute();
    }

    /**
     * Runs the query operation on sharedTemplates with the request parameters and exposes the JSON
     * object result as queryResponse.
     */
    private void handleQuery(final RRequest rreq, final String serviceName) throws ServletException, IOException {
        final FeatureServiceClient fsclient = new FeatureServiceClient(serviceName);
        final RView view = RView.newInstance(
                ClientAppUtil.clientFilePath("/featureserver/sharedTemplatesQuery.jsp"),
                "Shared Templates : (" + serviceName + ")");
        OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
        cfg.supportedFormats(RFormat.HTML, RFormat.JSON, RFormat.PBF);
        new OperationTemplate(cfg) {
            @Override
            protected AGSResponse doOperation(JSONObject params) {
                // A new AGSInput is created from the request for each backend call; none of the
                // handlers share one.
                return fsclient.handleRequest("/sharedTemplates", "query", params, ClientAppUtil.createAGSInput(rreq));
            }

            @Override
            protected Map<String, Object> requestAttributes(AGSResponse response) {
                return RUtil.toMap(
                        "featureServiceClient", fsclient,
                        "queryResponse", response.toResponseJson()
                );
            }
        }.execute();

    }

    /**
     * Describes the sharedTemplates resource for any request that names none of the known
     * operations.
     */
    private void handleSharedTemplates(final RRequest rreq, final String serviceName) throws ServletException, IOException {
        final FeatureServiceClient fsclient = new FeatureServiceClient(serviceName);
        RView view = RView.newInstanceWithDefaultJsonUrl(
                ClientAppUtil.clientFilePath("/featureserver/sharedTemplates.jsp"),
                "Shared Templates : (" + serviceName + ")");
        StaticResourceTemplate.Config cfg = new StaticResourceTemplate.Config(rreq, view);
        cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
        new StaticResourceTemplate(cfg) {
            @Override
            protected JSONObject doResource() {
                // Both the operation and the parameters are null, so request parameters are not
                // forwarded when the resource is described.
                AGSResponse agsResponse = fsclient.handleRequest("/sharedTemplates", null, null, ClientAppUtil.createAGSInput(rreq));
                // A null backend response makes doResource return null instead of throwing. That
                // null is then what requestAttributes stores as sharedTemplatesResponse.
                return agsResponse == null ? null : agsResponse.toResponseJson();
            }

            @Override
            protected Map<String, Object> requestAttributes(JSONObject response) {
                return RUtil.toMap("featureServiceClient", fsclient, "sharedTemplatesResponse", response);
            }
        }.execute();
    }
}
