/*
 * Routes REST requests on a knowledge service's named types to one of four paths chosen by the
 * operation token. Add, update and delete each build a view and an OperationTemplate that forwards
 * the posted parameters through a KnowledgeServiceClient. A request with no operation renders the
 * named-types page through a StaticResourceTemplate. The service name and the named type are read
 * once from URL tokens in service and passed down. Each operation method follows the same order:
 * create the view, create the client, configure the template, then execute it, with the anonymous
 * subclass supplying the call, the JSP attributes and the response headers.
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

public final class NamedTypeHandler implements RHandler {

    /**
     * Root of the JSP views; each method appends its own page, e.g. "/addNamedType.jsp" gives
     * "/knowledgeserver/datamodel/addNamedType.jsp" before clientFilePath resolves it.
     */
    private static final String BASE_DIRECTORY = "/knowledgeserver/datamodel";
    /**
     * Resource path sent to the knowledge service; add uses it as is, while update and delete
     * append the type name, so a type "Road" gives "/namedTypes/Road", which is why it ends in a
     * slash.
     */
    private static final String NAMED_TYPE_RESOURCE_PATH = "/namedTypes/";
    
    
    @Override
    public void service(RRequest rreq) throws IOException, ServletException {
        String serviceName = rreq.getNamedToken("serviceName");
        String namedType = rreq.getNamedToken("NamedType");
        
        // Runs before the dispatch, so every branch, including the invalid-URL one, goes through
        // the owner-role check first.
        ClientAppUtil.verifyAndAddOwnerRole(rreq);
        
        if (rreq.isOperation("add")) {
            addNamedType(rreq, serviceName);
        } else if (rreq.isOperation("update")) {
            updateNamedType(rreq,serviceName,namedType);
        } else if (rreq.isOperation("delete")) {
            deleteNamedType(rreq,serviceName,namedType);
        } else if (Utils.isNullOrEmpty(rreq.getNamedToken(RRequest.OPERATION_TOKEN))) {
            namedType(rreq,serviceName);
        } else {
            rreq.throwInvalidUrlHE(true);
        }

    }

    private void addNamedType(final RRequest rreq, final String serviceName) throws IOException, ServletException {
        RUtil.logger().finest("In KGS DataModel Add Named Type");
        
        
        RView view = RView.newInstance(ClientAppUtil.clientFilePath(BASE_DIRECTORY + "/addNamedType.jsp"), "Add Named Types : (" + serviceName + ")");
        // Declared final because the anonymous template below captures it; the same client makes
        // the call, feeds the JSP attributes and sets the cache headers.
        final KnowledgeServiceClient ksClient = new KnowledgeServiceClient(serviceName);
        
        OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
        // Operations answer in HTML (the JSP form) or PBF; JSON is not offered here, unlike the
        // listing page.
        cfg.supportedFormats(RFormat.HTML, RFormat.PBF);
        cfg.postOnly(true);
        cfg.paramsErrorMessage("Unable to perform add named type operation");
        cfg.executionErrorMessage("Error performing add named type operation");
        
        new OperationTemplate(cfg) { 
            
            @Override
            protected AGSResponse doOperation(final JSONObject params) {
                // No type name is appended: add targets the collection path itself, and the posted
                // parameters are passed through unchanged.
                return ksClient.handleRequest(NAMED_TYPE_RESOURCE_PATH, "add", params, ClientAppUtil.createAGSInput(rreq));
            }
            
            @Override
            protected Map<String, Object> requestAttributes(final AGSResponse response) {
                // These entries become the request attributes the JSP reads; the service response
                // is converted to JSON and exposed under "namedTypesResponse".
                return RUtil.toMap("knowledgeServiceClient", ksClient, 
                                   "namedTypesResponse", response.toResponseJson());
            }
            
            @Override
            protected void handleResponse(final AGSResponse response) throws ServletException, IOException {
                // Cache headers are set before delegating so they are in place when the superclass
                // produces the response; headers set after a servlet body is committed have no
                // effect.
                ClientAppUtil.setCacheControlHeaders(ksClient, rreq);
                super.handleResponse(response);
            }

        }.execute();
        
        return;
        
    }
    
    private void updateNamedType(final RRequest rreq, final String serviceName,final String namedType) throws IOException, ServletException {
        RUtil.logger().finest("In KGS Update Named Type");
        
        RView view = RView.newInstance(ClientAppUtil.clientFilePath(BASE_DIRECTORY +"/updateNamedType.jsp"), "Update Named Types : (" + serviceName + ")");
        final KnowledgeServiceClient ksClient = new KnowledgeServiceClient(serviceName);
        
        OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
        cfg.supportedFormats(RFormat.HTML, RFormat.PBF);
        cfg.postOnly(true);
        cfg.paramsErrorMessage("Unable to perform update named type operation");
        cfg.executionErrorMessage("Error performing update named type operation");
        
        new OperationTemplate(cfg) {
            
            @Override
            protected AGSResponse doOperation(final JSONObject params) {
                // Same flow as add, except the path names the type being updated, taken from the
                // NamedType URL token.
                return ksClient.handleRequest(NAMED_TYPE_RESOURCE_PATH + namedType, "update", params, ClientAppUtil.createAGSInput(rreq));
            }
            
            @Override
            protected Map<String, Object> requestAttributes(final AGSResponse response) {
                return RUtil.toMap("knowledgeServiceClient", ksClient, 
                                   "namedTypesResponse", response.toResponseJson());
            }
            
            @Override
            protected void handleResponse(final AGSResponse response) throws ServletException, IOException {
                ClientAppUtil.setCacheControlHeaders(ksClient, rreq);
                super.handleResponse(response);
            }

        }.execute();
        
        return;
        
    }
    
    private void deleteNamedType(final RRequest rreq, final String serviceName,final String namedType) throws IOException, ServletException {
        RUtil.logger().finest("In KGS Delete Named Type");
        
        
        RView view = RView.newInstance(ClientAppUtil.clientFilePath(BASE_DIRECTORY + "/deleteNamedType.jsp"), "Delete Named Types : (" + serviceName + ")");
        final KnowledgeServiceClient ksClient = new KnowledgeServiceClient(serviceName);
        
        OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
        cfg.supportedFormats(RFormat.HTML, RFormat.PBF);
        cfg.postOnly(true);
        cfg.paramsErrorMessage("Unable to perform delete named type operation");
        cfg.executionErrorMessage("Error performing delete named type operation");
        
        new OperationTemplate(cfg) {
            
            @Override
            protected AGSResponse doOperation(final JSONObject params) {
                // The delete path names the type from the URL token, mirroring update.
                return ksClient.handleRequest(NAMED_TYPE_RESOURCE_PATH + namedType, "delete", params, ClientAppUtil.createAGSInput(rreq));
            }
            
            @Override
            protected Map<String, Object> requestAttributes(final AGSResponse response) {
                return RUtil.toMap("knowledgeServiceClient", ksClient, 
                                   "namedTypesResponse", response.toResponseJson());
            }
            
            @Override
            protected void handleResponse(final AGSResponse response) throws ServletException, IOException {
                ClientAppUtil.setCacheControlHeaders(ksClient, rreq);
                super.handleResponse(response);
            }

        }.execute();
        
        return;
        
    }
    
    private void namedType(RRequest rreq, String serviceName) throws IOException, ServletException {
        RUtil.logger().finest("In KGS DataModel Named Types");

        RView view = RView.newInstance(ClientAppUtil.clientFilePath(BASE_DIRECTORY + "/namedTypes.jsp"), "Named Types : (" + serviceName + ")");
        
        StaticResourceTemplate.Config cfg = new StaticResourceTemplate.Config(rreq, view);
        // The listing page, unlike the operations, is offered as HTML or JSON.
        cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
        
        new StaticResourceTemplate(cfg) {
            @Override
            protected JSONObject doResource() {
                // Both hooks return null, so no resource JSON and no extra request attributes are
                // passed to the template for this page.
                return null;
            }

            @Override
            protected Map<String,Object> requestAttributes(JSONObject response) {
                return null;
            } 
        }.execute();
        
    }
    
    
}
