/*
 * Serves the index endpoints of a knowledge service's named type. service reads the serviceName
 * and NamedType tokens, runs the owner-role check, then dispatches on the operation token. Add and
 * delete each build a KnowledgeServiceClient and run an OperationTemplate that forwards the
 * parameters to the named type's indexes path. A request with no operation renders the indexes
 * page through a StaticResourceTemplate, and any other operation name is rejected as an invalid
 * URL.
 */
package com.esri.arcgis.rest.handler.knowledgeserver;

import com.esri.arcgis.rest.framework.RFormat;
import com.esri.arcgis.rest.framework.RHandler;
import com.esri.arcgis.rest.framework.RRequest;
import com.esri.arcgis.rest.framework.RView;
import com.esri.arcgis.rest.framework.util.RUtil;
import com.esri.arcgis.rest.handler.templates.OperationTemplate;
import com.esri.arcgis.rest.handler.templates.StaticResourceTemplate;
import com.esri.arcgis.rest.handler.util.ClientAppUtil;
import com.esri.arcgis.rest.server.AGSResponse;
import com.esri.arcgis.rest.server.knowledgeserver.KnowledgeServiceClient;
import com.esri.kgs.util.Utils;

import jakarta.servlet.ServletException;

import java.io.IOException;
import java.util.Map;

import org.json.JSONObject;

public final class IndexHandler implements RHandler {

    /**
     * Directory prefix joined with addIndex.jsp and deleteIndex.jsp to locate the operation views.
     */
    private static final String baseDirectory = "/knowledgeserver/datamodel";

    @Override
    public void service(RRequest rreq) throws IOException, ServletException {
        final String serviceName = rreq.getNamedToken("serviceName");
        // namedType is used only by add and delete, where it becomes part of the forwarded path.
        final String namedType = rreq.getNamedToken("NamedType");

        // The owner-role check runs before dispatch, so it covers the listing page as well as add
        // and delete.
        ClientAppUtil.verifyAndAddOwnerRole(rreq);

        if (rreq.isOperation("add")) {
            addIndex(rreq, serviceName, namedType);
        } else if (rreq.isOperation("delete")) {
            deleteIndex(rreq, serviceName, namedType);
        } else if (Utils.isNullOrEmpty(rreq.getNamedToken(RRequest.OPERATION_TOKEN))) {
            index(rreq, serviceName);
        } else {
            // Reached for any operation token other than add or delete, for example one named
            // update.
            rreq.throwInvalidUrlHE(true);
        }
    }

    private void addIndex(RRequest rreq, String serviceName, String namedType) throws IOException, ServletException {
        RUtil.logger().finest("In KGS DataModel Add Index");

        final RView view = RView.newInstance(ClientAppUtil.clientFilePath(baseDirectory + "/addIndex.jsp"),
                "Add Index: (" + serviceName + ")");
        final KnowledgeServiceClient ksClient = new KnowledgeServiceClient(serviceName);

        final OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
        cfg.supportedFormats(RFormat.HTML, RFormat.PBF);
        // add changes the data model, so the template accepts it only over POST and serves only
        // HTML and PBF.
        cfg.postOnly(true);
        cfg.paramsErrorMessage("Unable to perform add index operation");
        cfg.executionErrorMessage("Error performing add index operation");

        new OperationTemplate(cfg) {
            @Override
            protected AGSResponse doOperation(JSONObject params) {
                // With namedType Person the client gets the path /namedTypes/Person/indexes and
                // the operation name add, plus the raw params and an input built from the request.
                return ksClient.handleRequest("/namedTypes/" + namedType + "/indexes", "add",
                        params, ClientAppUtil.createAGSInput(rreq));
            }

            @Override
            protected Map<String, Object> requestAttributes(AGSResponse response) {
                // The JSP receives the client and the response JSON under the keys
                // knowledgeServiceClient and indexResponse.
                return RUtil.toMap("knowledgeServiceClient", ksClient, "indexResponse", response.toResponseJson());
            }

            @Override
            protected void handleResponse(AGSResponse response) throws ServletException, IOException {
                // Cache-control headers are set before delegating, so they are already in place
                // for whatever the superclass handling writes.
                ClientAppUtil.setCacheControlHeaders(ksClient, rreq);
                super.handleResponse(response);
            }
        }.execute();
    }

    /**
     * Mirrors addIndex step for step; only the JSP, title, error messages and the operation name
     * delete differ.
     */
    private void deleteIndex(RRequest rreq, String serviceName, String namedType) throws IOException, ServletException {
        RUtil.logger().finest("In KGS DataModel Delete Index");

        final RView view = RView.newInstance(ClientAppUtil.clientFilePath(baseDirectory + "/deleteIndex.jsp"),
                "Delete Index: (" + serviceName + ")");
        final KnowledgeServiceClient ksClient = new KnowledgeServiceClient(serviceName);

        final OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
        cfg.supportedFormats(RFormat.HTML, RFormat.PBF);
        cfg.postOnly(true);
        cfg.paramsErrorMessage("Unable to perform delete index operation");
        cfg.executionErrorMessage("Error performing delete index operation");

        new OperationTemplate(cfg) {
            @Override
            protected AGSResponse doOperation(JSONObject params) {
                return ksClient.handleRequest("/namedTypes/" + namedType + "/indexes", "delete",
                        params, ClientAppUtil.createAGSInput(rreq));
            }

            @Override
            protected Map<String, Object> requestAttributes(AGSResponse response) {
                return RUtil.toMap("knowledgeServiceClient", ksClient, "indexResponse", response.toResponseJson());
            }

            @Override
            protected void handleResponse(AGSResponse response) throws ServletException, IOException {
                ClientAppUtil.setCacheControlHeaders(ksClient, rreq);
                super.handleResponse(response);
            }
        }.execute();
    }

    /**
     * Unlike add and delete, builds no KnowledgeServiceClient, and both template hooks return
     * null, so this handler supplies the view with no resource JSON or request attributes.
     */
    private void index(RRequest rreq, String serviceName) throws IOException, ServletException {
        RUtil.logger().finest("In KGS DataModel Indexes");

        final RView view = RView.newInstance(ClientAppUtil.clientFilePath("/knowledgeserver/datamodel/indexes.jsp"),
                "Indexes: (" + serviceName + ")");

        final StaticResourceTemplate.Config cfg = new StaticResourceTemplate.Config(rreq, view);
        cfg.supportedFormats(RFormat.HTML, RFormat.JSON);

        new StaticResourceTemplate(cfg) {
            @Override
            protected JSONObject doResource() {
                return null;
            }

            @Override
            protected Map<String, Object> requestAttributes(JSONObject response) {
                return null;
            }
        }.execute();

    }

}
