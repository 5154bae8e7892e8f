/*
 * Dispatches feature-service requests on the operation named in the request. The query,
 * applyEdits, createReplica, unregisterReplica and synchronizeReplica methods follow one pattern.
 * Each builds an RView for its JSP and configures an OperationTemplate with formats and error
 * messages. An anonymous subclass forwards the gathered params to
 * FeatureServiceClient.handleRequest under that operation name, then exposes the response to the
 * JSP as request attributes. Requests naming no operation either write a footprints feature
 * collection through a callback JSP or render the service resource through a
 * StaticResourceTemplate. The handler keeps no fields, and every method builds its own
 * FeatureServiceClient from the service name.
 */
package com.esri.client.app.featureserver;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.client.AGSResponse;
import com.esri.client.app.templates.OperationTemplate;
import com.esri.client.app.templates.StaticResourceTemplate;
import com.esri.client.app.util.ClientAppUtil;
import com.esri.client.app.util.ClientUrlUtil;
import com.esri.client.featureserver.FeatureServiceClient;
import com.esri.rf.RFormat;
import com.esri.rf.RHandler;
import com.esri.rf.RLink;
import com.esri.rf.RRequest;
import com.esri.rf.RView;
import com.esri.rf.util.RUtil;

import java.io.IOException;
import java.util.Map;

import javax.servlet.ServletException;

public class FeatureServerHandler implements RHandler {

	@Override
	public void service(RRequest rreq) throws IOException, ServletException {
		// The service name comes from the URL token once and is handed to whichever branch runs,
		// so every operation addresses the same service.
		String serviceName = rreq.getNamedToken("serviceName");
		// Operations are tested in order and the first match wins; anything unmatched falls
		// through to the resource or footprints branch.
		if (rreq.isOperation("query")) {
			query(rreq, serviceName);
		} else if (rreq.isOperation("applyEdits")) {
			applyEdits(rreq, serviceName);
		} else if (rreq.isOperation("createReplica")) {
			createReplica(rreq, serviceName);
		} else if (rreq.isOperation("unregisterReplica")) {
			unregisterReplica(rreq, serviceName);
		} else if(rreq.isOperation("synchronizeReplica")){
		    synchronizeReplica(serviceName, rreq);
		} else {
			// Only option=footprints, in any letter case such as FootPrints, switches to the
			// feature-collection output; any other option value renders the service resource page.
			String option = rreq.param("option");
			if(!RUtil.isEmptyString(option) && option.equalsIgnoreCase("footprints")) {
				getFeatureCollection(rreq, serviceName);
			} else {
				featureServer(rreq, serviceName);
			}
		}
	}

	private void featureServer(RRequest rreq, String serviceName) throws IOException, ServletException {
		final FeatureServiceClient featureServiceClient;

		RUtil.logger().finest("In featureserver");
		// The view pairs the feature server JSP with a title such as "Parcels (FeatureServer)" for
		// a service named Parcels.
		RView view = RView.newInstanceWithDefaultJsonUrl(
				ClientAppUtil.clientFilePath("/featureserver/featureserver.jsp"),
				serviceName + " (FeatureServer)");
		// Appending ?wsdl to the SOAP service URL makes the page's SOAP link point at the service
		// description.
		view.addLink(new RLink("SOAP", ClientUrlUtil.soapService(rreq) + "?wsdl"));
		featureServiceClient = new FeatureServiceClient(serviceName);
		StaticResourceTemplate.Config cfg = new StaticResourceTemplate.Config(rreq, view);
		cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
		// An ETag is set only when security is enabled and the format is not HTML. A secured
		// f=json request gets the service ETag; an HTML page never does.
		if (rreq.isSecurityEnabled() && rreq.getFormat() != RFormat.HTML) {
			cfg.etag(featureServiceClient.getServiceETag());
		}
		// doResource supplies the service JSON, and requestAttributes exposes it to the JSP as
		// serviceInfo, next to the client.
		new StaticResourceTemplate(cfg) {

			@Override
			protected Map<String, Object> requestAttributes(JSONObject response) {
				return RUtil.toMap("featureServiceClient", featureServiceClient, "serviceInfo", response);
			}

			@Override
			protected JSONObject doResource() {
				return featureServiceClient.featureServiceResource();
			}

		}.execute();

	}

	private void query(RRequest rreq, String serviceName) throws IOException, ServletException {
		RUtil.logger().finest("In feature service query");
		final FeatureServiceClient fsclient = new FeatureServiceClient(serviceName);
		RView view = RView.newInstance(
				ClientAppUtil.clientFilePath("/featureserver/fsquery.jsp"),
				"Query : (" + serviceName + ")");
		OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
		// Unlike the edit and replica operations below, query is not restricted to POST and also
		// accepts AMF output.
		cfg.supportedFormats(RFormat.HTML, RFormat.JSON, RFormat.AMF);
		cfg.paramsErrorMessage("Unable to perform query operation");
		cfg.executionErrorMessage("Error performing query operation");
		new OperationTemplate(cfg) {

			@Override
			protected AGSResponse doOperation(JSONObject params) {
				// The empty path addresses the service itself; the layer and feature handlers pass
				// paths such as "layers/0/features/12" in this position instead.
				return fsclient.handleRequest("", "query", params, ClientAppUtil.createAGSInput(rreq));
			}

			@Override
			protected Map<String, Object> requestAttributes(AGSResponse response) {
				// The attribute names are the keys the query JSP reads, so renaming them requires
				// changing the page too.
				return RUtil.toMap("featureServiceClient", fsclient, "queryResponse", response.toResponseJson());
			}

		}.execute();
	}

	private void applyEdits(RRequest rreq, String serviceName) throws IOException, ServletException {
		RUtil.logger().finest("In applyEdits");
		final FeatureServiceClient fsclient = new FeatureServiceClient(serviceName);
		RView view = RView.newInstance(
				ClientAppUtil.clientFilePath("/featureserver/fsApplyEdits.jsp"),
				"Apply Edits : (" + serviceName + ")");
		OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
		cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
		// Edits change data, so this operation is configured to accept POST only.
		cfg.postOnly(true);
		cfg.paramsErrorMessage("Unable to perform apply edits operation");
		cfg.executionErrorMessage("Error performing apply edits operation");
		new OperationTemplate(cfg) {

			@Override
			protected AGSResponse doOperation(JSONObject params) {
				// The request's input context from ClientAppUtil.createAGSInput is passed with the
				// params, as in every operation here.
				return fsclient.handleRequest("", "applyEdits", params, ClientAppUtil.createAGSInput(rreq));
			}

			@Override
			protected Map<String, Object> requestAttributes(AGSResponse response) {
				return RUtil.toMap("featureServiceClient", fsclient, "applyEditsResponse", response.toResponseJson());
			}

		}.execute();
	}
	
	private void createReplica(RRequest rreq, String serviceName) throws IOException, ServletException {
		RUtil.logger().finest("In createReplica");
		final FeatureServiceClient fsclient = new FeatureServiceClient(serviceName);
		RView view = RView.newInstance(
				ClientAppUtil.clientFilePath("/featureserver/createReplica.jsp"),
				"Create Replica : (" + serviceName + ")");
		OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
		cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
		cfg.postOnly(true);
		cfg.paramsErrorMessage("Unable to create replica");
		cfg.executionErrorMessage("Error creating replica");
		new OperationTemplate(cfg) {

			@Override
			protected AGSResponse doOperation(JSONObject params) {
				return fsclient.handleRequest("", "createReplica", params, ClientAppUtil.createAGSInput(rreq));
			}

			@Override
			protected Map<String, Object> requestAttributes(AGSResponse response) {
				// The createReplica response is exposed as a JSON array rather than an object, and
				// no client attribute is set for this page.
				return RUtil.toMap("createReplicaResponse", response.toResponseJSONArray());
			}

		}.execute();
	}
	
	private void unregisterReplica(RRequest rreq, String serviceName) throws IOException, ServletException {
		RUtil.logger().finest("In unregisterReplica");
		final FeatureServiceClient fsclient = new FeatureServiceClient(serviceName);
		RView view = RView.newInstance(
				ClientAppUtil.clientFilePath("/featureserver/unregisterReplica.jsp"),
				"Unregister Replica : (" + serviceName + ")");
		OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
		cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
		// Unregistering is also POST only, with its own parameter and execution error messages.
		cfg.postOnly(true);
		cfg.paramsErrorMessage("Unable to unregister replica");
		cfg.executionErrorMessage("Error unregistering replica");
		new OperationTemplate(cfg) {

			@Override
			protected AGSResponse doOperation(JSONObject params) {
				return fsclient.handleRequest("", "unregisterReplica", params, ClientAppUtil.createAGSInput(rreq));
			}

			@Override
			protected Map<String, Object> requestAttributes(AGSResponse response) {
				// Only the response is exposed, under unregisterReplicaResponse.
				return RUtil.toMap("unregisterReplicaResponse", response.toResponseJson());
			}

		}.execute();
	}
	
	private void synchronizeReplica(String serviceName,RRequest rreq) throws ServletException, IOException {
        RUtil.logger().finest("In synchronizeReplica");
        final RView view = RView
                .newInstance(ClientAppUtil
                        .clientFilePath("/featureserver/synchronizereplica.jsp"),
                        "Synchronize Replica : (" + serviceName + ")");
        
       // The client is created after the view here, but as in the other operations it is captured
       // by the anonymous template.
       final FeatureServiceClient fsclient = new FeatureServiceClient(serviceName); 
       OperationTemplate.Config cfg = new OperationTemplate.Config(rreq,view);
       cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
       // POST only, like the other replica operations.
       cfg.postOnly(true);
       cfg.paramsErrorMessage("Unable to perform synchronize Replica operation");
       cfg.executionErrorMessage("Error performing synchronize Replica operation");
       
       new OperationTemplate(cfg) {

            @Override
            protected AGSResponse doOperation(JSONObject params) {
                return fsclient.handleRequest("", "synchronizeReplica", params,
                        ClientAppUtil.createAGSInput(rreq));
            }

            @Override
            protected Map<String, Object> requestAttributes(AGSResponse response) {
                // The response is stored under the key synchronizeReplica, which carries no
                // Response suffix unlike the other operations' keys.
                return RUtil.toMap("synchronizeReplica", response.toResponseJson());
            }
        }.execute();
    }
	
	private void redefineReplica(String serviceName,RRequest rreq) throws ServletException, IOException {
        RUtil.logger().finest("In redefineReplica");
        final RView view = RView
                .newInstance(ClientAppUtil
                        .clientFilePath("/featureserver/redefineReplica.jsp"),
                        "Redefine Replica : (" + serviceName + ")");
        
       final FeatureServiceClient fsclient = new FeatureServiceClient(serviceName); 
       OperationTemplate.Config cfg = new OperationTemplate.Config(rreq,view);
       cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
       cfg.postOnly(true);
       cfg.paramsErrorMessage("Unable to perform redefine Replica operation");
       cfg.executionErrorMessage("Error performing redefine Replica operation");
       
       new OperationTemplate(cfg) {

            @Override
            protected AGSResponse doOperation(JSONObject params) {
                return fsclient.handleRequest("", "redefineReplica", params,
                        ClientAppUtil.createAGSInput(rreq));
            }

            @Override
            protected Map<String, Object> requestAttributes(AGSResponse response) {
                return RUtil.toMap("redefineReplica", response.toResponseJson());
            }
        }.execute();
    }  


   /* Writes the service info and item info of the service as a feature
    * collection (JSON) through the callback page.
    * 
    * @param rreq
    * @param serviceName
 * @throws ServletException 
 * @throws IOException 
    */
   private void getFeatureCollection(RRequest rreq, String serviceName) throws ServletException, IOException{
       final FeatureServiceClient client = new FeatureServiceClient(serviceName);
       // The attributes are set before the write call so that the JSP rendered by it can read the
       // service and item info.
       rreq.set("serviceInfo", client.featureServiceResource());
       rreq.set("itemInfo", client.getItemInfo());
       // The callback page is given the feature collection include through the jspPage attribute.
       rreq.set("jspPage", "/includes/featureCollection.jsp");
       ClientAppUtil.writeJsonResponseFromJsp(rreq, ClientAppUtil.clientFilePath("/includes/callback.jsp"));
   }

}
