/*
 * Routes field operations for a named type in a knowledge service's data model. service reads the
 * service and named-type tokens, runs the owner-role check, then dispatches to add, update or
 * delete, or to a read-only fields page when no operation is named. All three operations use the
 * same remote path, "/namedTypes/<type>/fields", and differ only in operation name, view, title
 * and error messages. Each builds a KnowledgeServiceClient and a POST-only OperationTemplate whose
 * hooks forward the parameters, publish the client and response JSON, and set cache-control
 * headers before the base response handling.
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

public final class FieldHandler implements RHandler {
	/**
	 * JSP folder shared with the domain pages; each view is this prefix plus a file name such as
	 * "/addFields.jsp".
	 */
	private static final String baseDirectory = "/knowledgeserver/datamodel";
	
	@Override
    public void service(final RRequest rreq)  throws IOException, ServletException {
        final String serviceName = rreq.getNamedToken("serviceName");
        // The named type feeds all three operations, because each targets the fields under that
        // type's path; the read-only page does not use it.
        final String namedType = rreq.getNamedToken("NamedType");
        // Runs before dispatch, so every branch, including the invalid-URL one, passes this check
        // first.
        ClientAppUtil.verifyAndAddOwnerRole(rreq);
        if (rreq.isOperation("add")) {
            addField(rreq, serviceName, namedType);
        }
        else if (rreq.isOperation("update")) {
            updateField(rreq, serviceName, namedType);
        }
        else if (rreq.isOperation("delete")) {
        	deleteField(rreq, serviceName, namedType);
        }
        else if (Utils.isNullOrEmpty(rreq.getNamedToken(RRequest.OPERATION_TOKEN))) {
            fields(rreq, serviceName);
        }
        else {
            rreq.throwInvalidUrlHE(true);
        }
    }
	
	private void addField(final RRequest rreq, final String serviceName, final String namedType) throws IOException, ServletException{
		RUtil.logger().finest("In KGS DataModel Add Field");
		// Title carries the service name, e.g. service "kg1" gives "Add Field: (kg1)".
		final RView view = RView.newInstance(ClientAppUtil.clientFilePath(baseDirectory + "/addFields.jsp"), "Add Field: (" + serviceName + ")");
		final KnowledgeServiceClient ksClient = new KnowledgeServiceClient(serviceName);
		final OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
		cfg.supportedFormats(RFormat.HTML, RFormat.PBF);
		cfg.postOnly(true);
		cfg.paramsErrorMessage("Unable to perform add field operation");
		cfg.executionErrorMessage("Error performing add field operation");
		
		// The anonymous subclass captures ksClient, rreq and namedType, so each request gets its
		// own client and template.
		new OperationTemplate(cfg) {
			@Override
			protected AGSResponse doOperation(JSONObject paramsJSON) {
				// The named type is spliced into the path, e.g. "Person" gives
				// "/namedTypes/Person/fields" with operation "add".
				return ksClient.handleRequest("/namedTypes/" + namedType + "/fields", "add", paramsJSON, ClientAppUtil.createAGSInput(rreq));
			}
			@Override
			protected Map<String, Object> requestAttributes(final AGSResponse response) {
				// Response JSON is published under "fieldsResponse" next to the client; the JSP
				// must read these same key names.
				return RUtil.toMap("knowledgeServiceClient",  ksClient, "fieldsResponse", response.toResponseJson());
			}
			@Override
			protected void handleResponse(AGSResponse response) throws ServletException, IOException {
				// Cache headers go on before delegating, because servlet headers set after the
				// response is committed have no effect.
				ClientAppUtil.setCacheControlHeaders(ksClient, rreq);
				super.handleResponse(response);
			}
		}.execute();
	}
	

	private void updateField(final RRequest rreq, final String serviceName, final String namedType) throws IOException, ServletException{
		RUtil.logger().finest("In KGS DataModel Update Field");
		final RView view = RView.newInstance(ClientAppUtil.clientFilePath(baseDirectory + "/updateFields.jsp"), "Update Field: (" + serviceName + ")");
		final KnowledgeServiceClient ksClient = new KnowledgeServiceClient(serviceName);
		final OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
		cfg.supportedFormats(RFormat.HTML, RFormat.PBF);
		cfg.postOnly(true);
		cfg.paramsErrorMessage("Unable to perform update field operation");
		cfg.executionErrorMessage("Error performing update field operation");
		
		new OperationTemplate(cfg) {
			@Override
			protected AGSResponse doOperation(JSONObject paramsJSON) {
				// Same path as add, e.g. "/namedTypes/Person/fields"; only the operation name
				// "update" differs.
				return ksClient.handleRequest("/namedTypes/" + namedType + "/fields", "update", paramsJSON, ClientAppUtil.createAGSInput(rreq));
			}
			@Override
			protected Map<String, Object> requestAttributes(final AGSResponse response) {
				return RUtil.toMap("knowledgeServiceClient",  ksClient, "fieldsResponse", response.toResponseJson());
			}
			@Override
			protected void handleResponse(AGSResponse response) throws ServletException, IOException {
				ClientAppUtil.setCacheControlHeaders(ksClient, rreq);
				super.handleResponse(response);
			}
		}.execute();
	}
	
	private void deleteField(final RRequest rreq, final String serviceName, final String namedType) throws IOException, ServletException{
		RUtil.logger().finest("In KGS DataModel Delete Field");
		final RView view = RView.newInstance(ClientAppUtil.clientFilePath(baseDirectory + "/deleteFields.jsp"), "Delete Field: (" + serviceName + ")");
		final KnowledgeServiceClient ksClient = new KnowledgeServiceClient(serviceName);
		final OperationTemplate.Config cfg  = new OperationTemplate.Config(rreq,view);
		cfg.supportedFormats(RFormat.HTML, RFormat.PBF);
		cfg.postOnly(true);
		cfg.paramsErrorMessage("Unable to perform delete field operation");
		cfg.executionErrorMessage("Error performing delete field operation");
		
		new OperationTemplate(cfg) {
			@Override
			protected AGSResponse doOperation(JSONObject paramsJSON) {
				// Same path again, with operation "delete".
				return ksClient.handleRequest("/namedTypes/" + namedType + "/fields", "delete", paramsJSON, ClientAppUtil.createAGSInput(rreq));
			}
			@Override protected Map<String, Object> requestAttributes(final AGSResponse response) {
				return RUtil.toMap("knowledgeServiceClient",  ksClient, "fieldsResponse", response.toResponseJson());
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
	private void fields(final RRequest rreq, final String serviceName) throws IOException, ServletException{
		RUtil.logger().finest("In KGS DataModel Fields");
		final RView view = RView.newInstance(ClientAppUtil.clientFilePath(baseDirectory + "/fields.jsp"), "Fields: (" + serviceName + ")");
		final StaticResourceTemplate.Config cfg = new StaticResourceTemplate.Config(rreq, view);
		cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
		
		new StaticResourceTemplate(cfg) {
			// Both hooks return null, so no resource JSON or request attributes are built in this
			// handler.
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
