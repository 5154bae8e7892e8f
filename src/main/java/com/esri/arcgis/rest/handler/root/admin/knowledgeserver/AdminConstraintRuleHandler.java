/*
 * Serves the knowledge-graph admin constraintRules resource for the service named by the
 * serviceName token. After ClientAppUtil.verifyAndAddOwnerRole runs, add, update and delete each
 * build an admin JSP view and an OperationTemplate. That template forwards the posted params to a
 * new KnowledgeServiceClient under the constraint-rules path, exposes the result to the view as
 * constraintRulesResponse, and sets cache-control headers before the template's normal response
 * handling. A request without an operation renders the constraintRules page through a
 * StaticResourceTemplate that supplies no JSON and no attributes; any other operation is rejected
 * as an invalid URL.
 */
package com.esri.arcgis.rest.handler.root.admin.knowledgeserver;

import com.esri.arcgis.rest.framework.RFormat;
import com.esri.arcgis.rest.framework.RHandler;
import com.esri.arcgis.rest.framework.RRequest;
import com.esri.arcgis.rest.framework.RView;
import com.esri.arcgis.rest.framework.util.RUtil;
import com.esri.arcgis.rest.handler.root.admin.AdminUtil;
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

public final class AdminConstraintRuleHandler implements RHandler
{
	/**
	 * Prefix of every JSP path this handler resolves through RView.appFilePath.
	 */
	private static final String BASE_DIRECTORY = "/admin/kgs";
    /**
     * Resource path passed to KnowledgeServiceClient.handleRequest by all three changing
     * operations; only the operation name passed alongside it differs.
     */
    private static final String CONSTRAINT_RULES_RESOURCE_PATH = "/constraintRules/";
	
	@Override
	public void service(RRequest rreq) throws IOException, ServletException 
	{
		// Read once and reused for both the view titles and the client construction in every
		// branch.
		final String serviceName = rreq.getNamedToken("serviceName");
		
		// Runs before dispatch, so the read-only page view goes through it as well as the changing
		// operations.
		ClientAppUtil.verifyAndAddOwnerRole(rreq);
		
		if (rreq.isOperation("add"))
		{
			addConstraintRules(rreq, serviceName);
		}
		else if (rreq.isOperation("update"))
		{
			updateConstraintRules(rreq, serviceName);
		}
		else if (rreq.isOperation("delete"))
		{
			deleteConstraintRules(rreq, serviceName);
		}
		else if (Utils.isNullOrEmpty(rreq.getNamedToken(RRequest.OPERATION_TOKEN)))
		{
			constraintRules(rreq, serviceName);
		}
		else
		{
			// Any other operation name, such as a misspelt one, ends here rather than falling back
			// to the page view.
			rreq.throwInvalidUrlHE(true);
		}
	}
	
	/**
	 * A fresh client is built per call. The anonymous template's doOperation receives params
	 * already parsed by the template and makes the remote call.
	 */
	private static void addConstraintRules(final RRequest rreq, final String serviceName) 
			throws IOException, ServletException
	{
        RUtil.logger().finest("In KGS DataModel Add Constraint Rules");
        final RView view = 
            AdminUtil.newAdminView(RView.appFilePath(BASE_DIRECTORY + "/addConstraintRules.jsp"), 
                    "Add Constraint Rules : (" + serviceName + ")");
        final KnowledgeServiceClient ksClient = new KnowledgeServiceClient(serviceName);
        final OperationTemplate.Config cfg = new OperationTemplate.Config(rreq,view);
        // PBF and HTML only; JSON is not offered for this operation, unlike the page view.
        cfg.supportedFormats(RFormat.PBF,RFormat.HTML);
        // The template enforces POST, so a GET on this operation does not reach doOperation.
        cfg.postOnly(true);
        cfg.paramsErrorMessage("Unable to perform add constraint rules operation");
        cfg.executionErrorMessage("Error performing add constraint rules operation");
        new OperationTemplate(cfg)
        {
            protected AGSResponse doOperation(JSONObject params)
            {
                // The AGS input is built from the current request at call time and sent along with
                // the params.
                return(ksClient.handleRequest(CONSTRAINT_RULES_RESOURCE_PATH,"add",params,ClientAppUtil.createAGSInput(rreq)));
            }
            
            protected Map<String,Object> requestAttributes(AGSResponse response)
            {
                // Attribute names the add JSP reads: the client itself and the response converted
                // to JSON.
                return(RUtil.toMap("knowledgeServiceClient",ksClient, "constraintRulesResponse",response.toResponseJson()));
            }
            
            protected void handleResponse(AGSResponse response) throws ServletException, IOException
            {
                // Headers are set before delegating to the template's default handling, so they
                // are in place before that handling writes its output.
                ClientAppUtil.setCacheControlHeaders(ksClient,rreq);
                super.handleResponse(response);
            }
        }.execute();
	}
	
	/**
	 * Same flow as add, differing only in the JSP, title, error messages and the "update"
	 * operation name sent to the client.
	 */
	private static void updateConstraintRules(final RRequest rreq, final String serviceName) 
			throws IOException, ServletException
	{
        RUtil.logger().finest("In KGS DataModel Update Constraint Rules");
        final RView view = 
            AdminUtil.newAdminView(RView.appFilePath(BASE_DIRECTORY + "/updateConstraintRules.jsp"), 
                    "Update Constraint Rules : (" + serviceName + ")");
        final KnowledgeServiceClient ksClient = new KnowledgeServiceClient(serviceName);
        final OperationTemplate.Config cfg = new OperationTemplate.Config(rreq,view);
        cfg.supportedFormats(RFormat.PBF,RFormat.HTML);
        cfg.postOnly(true);
        cfg.paramsErrorMessage("Unable to perform update constraint rules operation");
        cfg.executionErrorMessage("Error performing update constraint rules operation");
        new OperationTemplate(cfg)
        {
            protected AGSResponse doOperation(JSONObject params)
            {
                return(ksClient.handleRequest(CONSTRAINT_RULES_RESOURCE_PATH,"update",params,ClientAppUtil.createAGSInput(rreq)));
            }
            
            protected Map<String,Object> requestAttributes(AGSResponse response)
            {
                return(RUtil.toMap("knowledgeServiceClient",ksClient, "constraintRulesResponse",response.toResponseJson()));
            }
            
            protected void handleResponse(AGSResponse response) throws ServletException, IOException
            {
                ClientAppUtil.setCacheControlHeaders(ksClient,rreq);
                super.handleResponse(response);
            }
        }.execute();
	}
	
	/**
	 * Same flow as add, differing only in the JSP, title, error messages and the "delete"
	 * operation name sent to the client.
	 */
	private static void deleteConstraintRules(final RRequest rreq, final String serviceName) 
			throws IOException, ServletException
	{
        RUtil.logger().finest("In KGS DataModel Delete Constraint Rules");
        final RView view = 
            AdminUtil.newAdminView(RView.appFilePath(BASE_DIRECTORY + "/deleteConstraintRules.jsp"), 
                    "Delete Constraint Rules : (" + serviceName + ")");
        final KnowledgeServiceClient ksClient = new KnowledgeServiceClient(serviceName);
        final OperationTemplate.Config cfg = new OperationTemplate.Config(rreq,view);
        cfg.supportedFormats(RFormat.PBF,RFormat.HTML);
        cfg.postOnly(true);
        cfg.paramsErrorMessage("Unable to perform delete constraint rules operation");
        cfg.executionErrorMessage("Error performing delete constraint rules operation");
        new OperationTemplate(cfg)
        {
            protected AGSResponse doOperation(JSONObject params)
            {
                return(ksClient.handleRequest(CONSTRAINT_RULES_RESOURCE_PATH,"delete",params,ClientAppUtil.createAGSInput(rreq)));
            }
            
            protected Map<String,Object> requestAttributes(AGSResponse response)
            {
                return(RUtil.toMap("knowledgeServiceClient",ksClient, "constraintRulesResponse",response.toResponseJson()));
            }
            
            protected void handleResponse(AGSResponse response) throws ServletException, IOException
            {
                ClientAppUtil.setCacheControlHeaders(ksClient,rreq);
                super.handleResponse(response);
            }
        }.execute();
	}
	
	/**
	 * Both template hooks return null, so the template gets no resource JSON and no request
	 * attributes from this handler; the view path and title are its only inputs.
	 */
	private static void constraintRules(final RRequest rreq, final String serviceName) 
			throws IOException, ServletException
	{
        RUtil.logger().finest("In KGS DataModel Constraint Rules");
        final RView view = 
            AdminUtil.newAdminView(RView.appFilePath(BASE_DIRECTORY + "/constraintRules.jsp"), 
                    "Constraint Rules : (" + serviceName + ")");
        
        final StaticResourceTemplate.Config cfg = new StaticResourceTemplate.Config(rreq,view);
        // Unlike the three changing operations, this page is offered as HTML or JSON.
        cfg.supportedFormats(RFormat.HTML,RFormat.JSON);
        new StaticResourceTemplate(cfg)
        {
            protected JSONObject doResource()
            {
                return(null);
            }
            
            protected Map<String,Object> requestAttributes(JSONObject response)
            {
                return(null);
            }
        }.execute();
	}
}
