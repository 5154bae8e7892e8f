/*
 * Serves a knowledge service's search-index resource: an "update" operation posts parameters to
 * "/searchIndex/" through a KnowledgeServiceClient via an OperationTemplate, and a request with no
 * operation renders the search page through a StaticResourceTemplate. Any other operation is
 * rejected as an invalid URL, after the owner-role check that every request passes through.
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

public class SearchHandler implements RHandler {
    
    /**
     * Shares the data-model view directory with NamedTypeHandler; the two pages used here are
     * updateSearchIndex.jsp and search.jsp.
     */
    public static final String BASE_DIRECTORY = "/knowledgeserver/datamodel";
    public static final String SEARCH_RESOURCE_PATH = "/searchIndex/";
    
    @Override
    public void service(RRequest rreq) throws IOException, ServletException { 
        String serviceName = rreq.getNamedToken("serviceName");
        // Checked before dispatch, so it applies to every branch, including the rejected one.
        ClientAppUtil.verifyAndAddOwnerRole(rreq);
        if (rreq.isOperation("update")) {
            updateSearchIndex(rreq, serviceName);
        }  else if (Utils.isNullOrEmpty(rreq.getNamedToken(RRequest.OPERATION_TOKEN))) { 
            search(rreq, serviceName); 
        } else {  
            rreq.throwInvalidUrlHE(true);
        }        
    }

    private void updateSearchIndex(final RRequest rreq, final String serviceName) throws ServletException, IOException {
        RUtil.logger().finest("In KGS Data Model Update Search Index");

        RView view = RView.newInstance(ClientAppUtil.clientFilePath(BASE_DIRECTORY + "/updateSearchIndex.jsp"), "Update Search Index : (" + serviceName + ")");
        
        final KnowledgeServiceClient ksClient = new KnowledgeServiceClient(serviceName);
        
        // Each setter returns the config, so the calls chain; this is the same setup
        // NamedTypeHandler does with separate statements.
        OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view)
                .supportedFormats(RFormat.HTML, RFormat.PBF)
                .postOnly(true)
                .paramsErrorMessage("Unable to perform update search index operation")
                .executionErrorMessage("Error performing update search index operation");
        
        new OperationTemplate(cfg) {
            
            @Override
            protected AGSResponse doOperation(final JSONObject params) {
                // The path carries no index name; the update targets "/searchIndex/" itself with
                // the posted parameters unchanged.
                return ksClient.handleRequest(SEARCH_RESOURCE_PATH, "update", params, ClientAppUtil.createAGSInput(rreq));
            }
            
            @Override
            protected Map<String, Object> requestAttributes(final AGSResponse response) {
                // The JSP reads the result under "searchIndexResponse", not the named-types key.
                return RUtil.toMap("knowledgeServiceClient", ksClient, 
                                   "searchIndexResponse", response.toResponseJson());
            }
            
            @Override
            protected void handleResponse(final AGSResponse response) throws ServletException, IOException {
                // Set before delegating so the cache headers are in place when the superclass
                // produces the response.
                ClientAppUtil.setCacheControlHeaders(ksClient, rreq);
                super.handleResponse(response);
            }

        }.execute();
    }

       
    private void search(final RRequest rreq, final String serviceName) throws ServletException, IOException {
        RUtil.logger().finest("In KGS DataModel Search");

        RView view = RView.newInstance(ClientAppUtil.clientFilePath(BASE_DIRECTORY + "/search.jsp"), "Search: (" + serviceName + ")");
        
        StaticResourceTemplate.Config cfg = new StaticResourceTemplate.Config(rreq, view)
                .supportedFormats(RFormat.HTML, RFormat.JSON);
        
        new StaticResourceTemplate(cfg) {
            @Override
            protected JSONObject doResource() {
                // Returns null for both the resource and its attributes, so the template gets no
                // JSON or extra attributes for the search page.
                return null;
            }

            @Override
            protected Map<String,Object> requestAttributes(JSONObject response) {
                return null;
            } 
        }.execute();
    }

}
