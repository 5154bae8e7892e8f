/*
 * Serves the REST endpoint of a mobile service named by the serviceName path token, choosing one
 * of three paths from the requested operation. Upload and generateReplica requests run through
 * OperationTemplate, whose anonymous subclass supplies doOperation to produce an AGSResponse and
 * requestAttributes to hand that response to a JSP view. Every other request renders the service
 * resource as HTML or JSON through StaticResourceTemplate. Each path builds its own RView and
 * template config before calling execute, and the config carries the messages the template is
 * given for parameter and execution failures.
 */
package com.esri.arcgis.rest.handler.mobileserver;

import com.esri.arcgis.rest.framework.RFormat;
import com.esri.arcgis.rest.framework.RHandler;
import com.esri.arcgis.rest.framework.RLink;
import com.esri.arcgis.rest.framework.RRequest;
import com.esri.arcgis.rest.framework.RView;
import com.esri.arcgis.rest.framework.multipart.UploadedFile;
import com.esri.arcgis.rest.framework.util.RUtil;
import com.esri.arcgis.rest.handler.templates.OperationTemplate;
import com.esri.arcgis.rest.handler.templates.StaticResourceTemplate;
import com.esri.arcgis.rest.handler.util.ClientAppUtil;
import com.esri.arcgis.rest.handler.util.ClientUrlUtil;
import com.esri.arcgis.rest.server.AGSResponse;
import com.esri.arcgis.rest.server.mobileserver.MobileServiceClient;

import jakarta.servlet.ServletException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.json.JSONObject;

public class MobileServerHandler implements RHandler {
	@Override
	public void service(final RRequest rreq) throws IOException,
			ServletException {
		// The service name comes from the URL path token, not from request parameters, and is
		// passed unchanged to every branch.
		String serviceName = rreq.getNamedToken("serviceName");
		if (rreq.isOperation("upload")) {
			upload(rreq, serviceName);
		} else if (rreq.isOperation("generateReplica")) {
			generateReplica(rreq, serviceName);
		} else {
			// Any operation other than upload and generateReplica, including no operation at all,
			// falls through to the resource view.
			mobileserver(rreq, serviceName);
		}
	}

	private void mobileserver(final RRequest rreq, final String serviceName)
			throws IOException, ServletException {
		RUtil.logger().finest("In mobileserver");
		// The title appends a suffix to the service name, e.g. "Fleet" gives "Fleet
		// (MobileServer)"; only this resource view uses the default-JSON-URL factory, while both
		// operation views use plain newInstance.
		RView view = RView.newInstanceWithDefaultJsonUrl(
				ClientAppUtil.clientFilePath("/mobileserver/mobileserver.jsp"),
				serviceName + " (MobileServer)");
		// Links the page to the WSDL of the matching SOAP endpoint by appending ?wsdl to its URL.
		view.addLink(new RLink("SOAP", ClientUrlUtil.soapService(rreq)
				+ "?wsdl"));
		// One client instance serves the ETag lookup and both template callbacks, which capture it
		// as a final local.
		final MobileServiceClient client = new MobileServiceClient(serviceName);
		StaticResourceTemplate.Config cfg = new StaticResourceTemplate.Config(
				rreq, view);
		cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
		cfg.etag(client.getServiceETag());
		new StaticResourceTemplate(cfg) {
			@Override
			protected Map<String, Object> requestAttributes(
					JSONObject response) {
				// The JSP reads the client and the resource JSON under these two fixed attribute
				// names.
				return RUtil.toMap("mobileServiceClient", client, "serviceInfo",
						response);
			}

			@Override
			protected JSONObject doResource() {
				return client.mobileServiceResource();
			}
		}.execute();
	}

	private void upload(final RRequest rreq, final String serviceName)
			throws IOException, ServletException {
		RUtil.logger().finest("In mobile service upload");
		RView view = RView.newInstance(ClientAppUtil.clientFilePath("/mobileserver/upload.jsp"), "Upload : (" + serviceName + ")");
		OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
		cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
		cfg.paramsErrorMessage("Unable to perform upload operation");
		cfg.executionErrorMessage("Error performing upload operation");
		new OperationTemplate(cfg) {
			@Override
			protected Map<String, Object> requestAttributes(AGSResponse response) {
				return RUtil.toMap("uploadResponse", response.toResponseJson());
			}

			@Override
			protected AGSResponse doOperation(JSONObject params) {
				// The file parameter must hold a JSON object describing the stored upload;
				// org.json's get throws if the key is absent, and the cast fails if the value is
				// of another type.
				JSONObject uploadFileJson = (JSONObject)params.get("file");
				UploadedFile uploadedFile = UploadedFile.fromJson(uploadFileJson);
				String filePath = uploadedFile.getUploadedFilePath();
				
				// With no stored path the operation returns null instead of a response.
				if (RUtil.isEmptyString(filePath)) return null;
				
				// drop the leading folder part of the stored path
				String fileName = filePath.substring(filePath.indexOf("/")+1);
				
				String baseUrl = RUtil.absoluteBaseUrl(rreq);
				// fileName is the stored path after its first slash, e.g. "ab12/photo.jpg" becomes
				// "photo.jpg"; a path with no slash stays whole, because indexOf gives -1 and
				// substring(0) keeps everything.
				String directoryFileUrl = RUtil.directoryFileUrl(rreq, "arcgisuploads", fileName);
				// No separator is inserted, so the final URL depends on how the two helper results
				// end and begin.
				String uploadedFileUrl = baseUrl + directoryFileUrl;
				
				JSONObject json = new JSONObject();
				// The response body is a single-key object such as {"url": "<base><directory
				// path>"}.
				json.put("url", uploadedFileUrl);
				
				try {
					// Every Java platform must support UTF-8, so the catch branch that returns
					// null is not reached in practice; the second argument is passed as null.
					return AGSResponse.newInstance(json.toString().getBytes("utf-8"), null);
				} catch (UnsupportedEncodingException e) {
					return null;
				}
			}
		}.execute();
	}

	private void generateReplica(final RRequest rreq, final String serviceName)
			throws IOException, ServletException {
		RUtil.logger().finest("In mobile server generateReplica");
		final MobileServiceClient msClient = new MobileServiceClient(serviceName);
		RView view = RView.newInstance(ClientAppUtil.clientFilePath("/mobileserver/generateReplica.jsp"), "Generate Replica : (" + serviceName + ")");
		OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
		cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
		cfg.paramsErrorMessage("Unable to perform generateReplica operation");
		cfg.executionErrorMessage("Error performing generateReplica operation");
		new OperationTemplate(cfg) {
			@Override
			protected Map<String, Object> requestAttributes(AGSResponse response) {
				return RUtil.toMap("generateReplicaResponse", response.toResponseJson());
			}

			@Override
			protected AGSResponse doOperation(JSONObject params) {
				// Forwards the parsed parameters to the service's generateReplica operation with
				// an empty resource path, meaning the service root, together with input built from
				// the incoming request.
				return msClient.handleRequest("", "generateReplica", params,
						ClientAppUtil.createAGSInput(rreq));
			}
		}.execute();
	}
	
}
