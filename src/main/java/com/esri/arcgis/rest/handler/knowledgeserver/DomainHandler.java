/*
 * Routes requests for a knowledge service's data-model domains. service reads the service and
 * domain tokens, runs the owner-role check, then picks add, update or delete, or a read-only page
 * when no operation is named. Each operation method builds a JSP view, a KnowledgeServiceClient
 * for the named service and a POST-only OperationTemplate config. It then runs an anonymous
 * template whose hooks forward the parameters to the client, publish the client and the response
 * JSON as request attributes, and set cache-control headers before the base response handling.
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

public final class DomainHandler implements RHandler {
	/**
	 * Client-side folder for every JSP this handler renders; each view path is this prefix plus a
	 * file name, e.g. "/knowledgeserver/datamodel/addDomain.jsp".
	 */
	private static final String baseDirectory = "/knowledgeserver/datamodel";
	
	@Override
    public void service(final RRequest rreq)  throws IOException, ServletException {
        // Both tokens are read up front for every branch, but only update and delete use the
        // domain name, placing it in the remote resource path.
        final String serviceName = rreq.getNamedToken("serviceName");
        final String domainName = rreq.getNamedToken("DomainName");
        // Runs before dispatch, so every branch, including the invalid-URL one, goes through this
        // check first.
        ClientAppUtil.verifyAndAddOwnerRole(rreq);
        if (rreq.isOperation("add")) {
            addDomain(rreq, serviceName);
        }
        else if (rreq.isOperation("update")) {
            updateDomain(rreq, serviceName, domainName);
        }
        else if (rreq.isOperation("delete")) {
        	deleteDomain(rreq, serviceName, domainName);
        }
        else if (Utils.isNullOrEmpty(rreq.getNamedToken(RRequest.OPERATION_TOKEN))) {
            domains(rreq, serviceName);
        }
        else {
            rreq.throwInvalidUrlHE(true);
        }
    }
	
	private void addDomain(final RRequest rreq, final String serviceName) throws IOException, ServletException{
		RUtil.logger().finest("In KGS DataModel Add Domain");
		// The page title carries the service name, e.g. service "kg1" gives "Add Domain: (kg1)".
		final RView view = RView.newInstance(ClientAppUtil.clientFilePath(baseDirectory + "/addDomain.jsp"), "Add Domain: (" + serviceName + ")");
		final KnowledgeServiceClient ksClient = new KnowledgeServiceClient(serviceName);
		final OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
		cfg.supportedFormats(RFormat.HTML, RFormat.PBF);
		cfg.postOnly(true);
		cfg.paramsErrorMessage("Unable to perform add domain operation");
		cfg.executionErrorMessage("Error performing add domain operation");
		
		// The anonymous subclass captures ksClient and rreq, so each request builds its own client
		// and template instance.
		new OperationTemplate(cfg) {
			@Override
			protected AGSResponse doOperation(JSONObject paramsJSON) {
				// Add targets the "domains" collection itself with no domain name, unlike update
				// and delete.
				return ksClient.handleRequest("domains", "add", paramsJSON, ClientAppUtil.createAGSInput(rreq));
			}
			@Override
			protected Map<String, Object> requestAttributes(final AGSResponse response) {
				// Publishes the client and the response as JSON under fixed keys; the JSP must
				// read these same key names.
				return RUtil.toMap("knowledgeServiceClient",  ksClient, "domainsResponse", response.toResponseJson());
			}
			@Override
			protected void handleResponse(AGSResponse response) throws ServletException, IOException {
				// Cache headers are set before delegating, because headers added after the servlet
				// response is committed have no effect.
				ClientAppUtil.setCacheControlHeaders(ksClient, rreq);
				super.handleResponse(response);
			}
		}.execute();
	}
	

	private void updateDomain(final RRequest rreq, final String serviceName, final String domainName) throws IOException, ServletException{
		RUtil.logger().finest("In KGS Update Domain");
		
		final RView view = RView.newInstance(ClientAppUtil.clientFilePath(baseDirectory + "/updateDomain.jsp"), "Update Domain : (" + serviceName + ")");
		
		final KnowledgeServiceClient ksClient = new KnowledgeServiceClient(serviceName);
		final OperationTemplate.Config cfg  = new OperationTemplate.Config(rreq, view);
		cfg.supportedFormats(RFormat.HTML, RFormat.PBF);
		cfg.postOnly(true);
		cfg.paramsErrorMessage("Unable to perform update domain operation");
		cfg.executionErrorMessage("Error performing update domain operation");
		
		new OperationTemplate(cfg) {
			@Override
			protected AGSResponse doOperation(final JSONObject paramsJSON) {
				// The domain name is appended to the path, e.g. "Status" gives "/domains/Status"
				// with operation "update".
				return ksClient.handleRequest("/domains/" + domainName, "update", paramsJSON, ClientAppUtil.createAGSInput(rreq));
			}	 	
			@Override
			protected Map<String, Object> requestAttributes(AGSResponse response) {
				return RUtil.toMap("knowledgeServiceClient",  ksClient, "domainsResponse", response.toResponseJson());
			}
			@Override
			protected void handleResponse(AGSResponse response) throws ServletException, IOException {
				ClientAppUtil.setCacheControlHeaders(ksClient, rreq);
				super.handleResponse(response);
			}
		}.execute();
	}
	
	private void deleteDomain(final RRequest rreq, final String serviceName, final String domainName) throws IOException, ServletException{
		RUtil.logger().finest("In KGS Delete Domain");
		
		final RView view = RView.newInstance(ClientAppUtil.clientFilePath(baseDirectory + "/deleteDomain.jsp"), "Delete Domain : (" + serviceName + ")");
		
		final KnowledgeServiceClient ksClient = new KnowledgeServiceClient(serviceName);
		final OperationTemplate.Config cfg  = new OperationTemplate.Config(rreq,view);
		cfg.supportedFormats(RFormat.HTML, RFormat.PBF);
		cfg.postOnly(true);
		cfg.paramsErrorMessage("Unable to perform delete domain operation");
		cfg.executionErrorMessage("Error performing delete domain operation");
		
		new OperationTemplate(cfg) {
			@Override
			protected AGSResponse doOperation(JSONObject paramsJSON) {
				// Same per-domain path as update, e.g. "/domains/Status", but with operation
				// "delete".
				return ksClient.handleRequest("/domains/" + domainName, "delete", paramsJSON, ClientAppUtil.createAGSInput(rreq));
			}
			@Override
			protected Map<String, Object> requestAttributes(final AGSResponse response) {
				return RUtil.toMap("knowledgeServiceClient",  ksClient, "domainsResponse", response.toResponseJson());
			}
			@Override
			protected void handleResponse(AGSResponse response) throws ServletException, IOException {
				ClientAppUtil.setCacheControlHeaders(ksClient, rreq);
				super.handleResponse(response);
			}
		}.execute();
	}
	
	/**
	 * Read-only listing page; it accepts HTML or JSON and creates no knowledge service client.
	 */
	private void domains(final RRequest rreq, final String serviceName) throws IOException, ServletException{
		RUtil.logger().finest("In KGS DataModel Domains");
		final RView view = RView.newInstance(ClientAppUtil.clientFilePath(baseDirectory + "/domains.jsp"), "Domains: (" + serviceName + ")");
		final StaticResourceTemplate.Config cfg = new StaticResourceTemplate.Config(rreq, view);
		cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
		
		new StaticResourceTemplate(cfg) {
			// Both hooks return null, so this handler builds no resource JSON and no request
			// attributes for the page.
			@Override
			protected JSONObject doResource() {
				return null;
			}

			@Override
			protected Map<String, Object> requestAttributes(final JSONObject resourceJSON) {
				return null;
			}
		}.execute();
	}
}
