/*
 * Routes requests for one geocode service to a method per operation, and renders the service
 * description when no known operation is named. Each method builds a view from a client JSP page
 * and creates a GeocodeServiceClient for the service. It then configures an OperationTemplate with
 * its output formats and error messages and runs it; the service root uses a
 * StaticResourceTemplate instead. The anonymous subclasses supply two pieces. doOperation forwards
 * the parameters to the client with an empty resource path and the operation name.
 * requestAttributes exposes the client and the response JSON to the page under a key specific to
 * each operation.
 */
package com.esri.arcgis.rest.handler.geocodeserver;

import com.esri.arcgis.rest.framework.RFormat;
import com.esri.arcgis.rest.framework.RHandler;
import com.esri.arcgis.rest.framework.RLink;
import com.esri.arcgis.rest.framework.RRequest;
import com.esri.arcgis.rest.framework.RView;
import com.esri.arcgis.rest.framework.util.RUtil;
import com.esri.arcgis.rest.handler.templates.OperationTemplate;
import com.esri.arcgis.rest.handler.templates.StaticResourceTemplate;
import com.esri.arcgis.rest.handler.util.ClientAppUtil;
import com.esri.arcgis.rest.handler.util.ClientUrlUtil;
import com.esri.arcgis.rest.server.AGSResponse;
import com.esri.arcgis.rest.server.geocodeserver.GeocodeServiceClient;

import jakarta.servlet.ServletException;

import java.io.IOException;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A RHandler for the GeocodeServer
 *
 */
public class GeocodeServerHandler implements RHandler {

	@Override
	public void service(RRequest rreq) throws IOException, ServletException {
		
		// The service name taken from the URL is used both to title every view and to build the
		// client, so each branch talks to the same service.
		String serviceName = rreq.getNamedToken("serviceName");

		// Operations are tested in this order. A request naming any other operation, or none at
		// all, falls through to the service description.
		if (rreq.isOperation("suggest")) {
			suggest(rreq, serviceName);
		} else if (rreq.isOperation("findAddressCandidates")) {
			findAddressCandidates(rreq, serviceName);
		} else if (rreq.isOperation("reverseGeocode")) {
			reverseGeocode(rreq, serviceName);
		} else if (rreq.isOperation("geocodeAddresses")) {
			geocodeAddresses(rreq, serviceName);
		} else if (rreq.isOperation("find")) {
			find(rreq, serviceName);
		} else {
			geocodeserver(rreq, serviceName);		
		}
	}

	/**
	 * Geocode server: "Suggest"
	 */
	private void suggest(final RRequest rreq, final String serviceName) throws IOException, ServletException {
		
		// The page title embeds the service name, so service "X" gives "Suggest: (X)".
		RView view = RView.newInstance(ClientAppUtil.clientFilePath("/geocodeserver/suggest.jsp"), "Suggest: (" + serviceName + ")");
		
		final GeocodeServiceClient gsclient = new GeocodeServiceClient(serviceName);
		
		OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
		cfg.supportedFormats(RFormat.HTML, RFormat.JSON); // no KMZ for this operation
		cfg.paramsErrorMessage("Unable to perform suggest operation");
		cfg.executionErrorMessage("Error performing suggest operation");
		// doOperation receives the parameters as a JSONObject and returns the service response.
		// requestAttributes turns that response into the named values the JSP reads.
		new OperationTemplate(cfg) {
			protected AGSResponse doOperation(JSONObject params) {
				// "text" param might be on the URL, so add it.
				String textVal = rreq.param("text");
				// Only a non-empty "text" value is copied in. An empty or missing value leaves
				// whatever params already holds.
				if (!RUtil.isEmptyString(textVal))
					params.put("text", textVal);
				
				// The empty first argument addresses the service itself rather than a child
				// resource, and "suggest" names the operation.
				return gsclient.handleRequest("", "suggest", params, ClientAppUtil.createAGSInput(rreq));
			}
			protected Map<String, Object> requestAttributes(AGSResponse response) {
				return RUtil.toMap(
						"geocodeServiceClient", gsclient,
						"suggestResponse", response.toResponseJson()
					);
			}
		}.execute();
	}
	
	/**
	 * Geocode server: "Reverse Geocode"
	 */
	private void reverseGeocode(RRequest rreq, final String serviceName) throws IOException, ServletException {
		
		RView view = RView.newInstance(ClientAppUtil.clientFilePath("/geocodeserver/reverseGeocode.jsp"), "Reverse Geocode: (" + serviceName + ")");
		
		final GeocodeServiceClient gsclient = new GeocodeServiceClient(serviceName);
		
		OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
		cfg.supportedFormats(RFormat.HTML, RFormat.JSON, RFormat.KMZ);
		// This file name applies when the client asks for KMZ output, one of the three formats
		// listed above.
		cfg.kmzFileName("reverseGeocode.kmz");
		cfg.paramsErrorMessage("Unable to perform reverse geocode operation");
		cfg.executionErrorMessage("Error performing reverse geocode operation");
		new OperationTemplate(cfg) {
			protected AGSResponse doOperation(JSONObject params) {
				// The parameters go to the service unchanged; unlike findAddressCandidates,
				// nothing is trimmed.
				return gsclient.handleRequest("", "reverseGeocode", params, ClientAppUtil.createAGSInput(rreq));
			}
			protected Map<String, Object> requestAttributes(AGSResponse response) {
				return RUtil.toMap(
						"geocodeServiceClient", gsclient,
						"reverseGeocodeResponse", response.toResponseJson()
					);
			}
		}.execute();
	}
	
	/**
	 * Geocode server: "Find Address Candidates"
	 */
	private void findAddressCandidates(RRequest rreq, final String serviceName) throws IOException, ServletException {
		
		RView view = RView.newInstance(ClientAppUtil.clientFilePath("/geocodeserver/findAddressCandidates.jsp"), "Find Address Candidates: (" + serviceName + ")");
		
		final GeocodeServiceClient gsclient = new GeocodeServiceClient(serviceName);
		
		// The client is placed on the request up front, in addition to being returned later from
		// requestAttributes.
		rreq.set("geocodeServiceClient", gsclient); // make our GeocodeServiceClient available to the view.
		
		OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
		cfg.supportedFormats(RFormat.HTML, RFormat.JSON, RFormat.KMZ);
		cfg.kmzFileName("findAddressCandidates.kmz");
		cfg.paramsErrorMessage("Unable to find address candidates");
		cfg.executionErrorMessage("Error finding address candidates");
		new OperationTemplate(cfg) {
			
			protected AGSResponse doOperation(JSONObject params) {
				
				/*
				 * Trim any address field values sent in as params before sending on to ArcGIS Server.
				 */
				
				/*
				 * Trim the single line address field.
				 */
				JSONObject singleLineAddressField = gsclient.getSingleLineAddressField();
				// When the service reports no single-line field, this trimming step is skipped.
				if (singleLineAddressField != null) {
					String singleLineAddressFieldName = singleLineAddressField.optString("name");
					String singleLineAddressFieldType = singleLineAddressField.optString("type");
					// Only a string-typed field (type compared case-insensitively) that is already
					// present in params is rewritten. The value is re-read from the raw request
					// and trimmed, so " 380 Main St " becomes "380 Main St".
					if (singleLineAddressFieldName != null
							&& singleLineAddressFieldType != null
							&&  singleLineAddressFieldType.equalsIgnoreCase("esriFieldTypeString")
							&& params.has(singleLineAddressFieldName)) {
						String value = rreq.param(singleLineAddressFieldName);
						// A null request value leaves the existing params entry untouched.
						if (value != null) params.put(singleLineAddressFieldName, value.trim());
					}
				}
				
				// Every entry of the multi-field address definition gets the same treatment as the
				// single-line field.
				JSONArray addressFields = gsclient.getAddressFields();
				if (addressFields != null && addressFields.length() > 0) {
					// Trim "String" valued address fields already present in params.
					for (int i = 0; i < addressFields.length(); i++) {
						// optJSONObject yields null for an entry that is not an object, and such
						// entries are skipped.
						JSONObject addressField = addressFields.optJSONObject(i);
						if (addressField != null) {
							String addressFieldName = addressField.optString("name");
							String addressFieldType = addressField.optString("type");
							if (addressFieldName != null
									&& addressFieldType != null
									&& addressFieldType.equalsIgnoreCase("esriFieldTypeString")
									&& params.has(addressFieldName)) {
								String value = rreq.param(addressFieldName);
								if (value != null) params.put(addressFieldName, value.trim());
							}
						}
					}
				}
				
				// Only the trimmed params are forwarded; the rest of the request reaches the
				// client through createAGSInput.
				return gsclient.handleRequest("", "findAddressCandidates", params, ClientAppUtil.createAGSInput(rreq));
			}
			protected Map<String, Object> requestAttributes(AGSResponse response) {
				return RUtil.toMap(
						"geocodeServiceClient", gsclient,
						"findAddressCandidatesResponse", response.toResponseJson()
					);
			}
		}.execute();
	}

	/**
	 * Geocode server: "Find"
	 */
	private void find(RRequest rreq, final String serviceName) throws IOException, ServletException {
		
		RView view = RView.newInstance(ClientAppUtil.clientFilePath("/geocodeserver/find.jsp"), "Find: (" + serviceName + ")");
		
		final GeocodeServiceClient gsclient = new GeocodeServiceClient(serviceName);
		
		rreq.set("geocodeServiceClient", gsclient); // make our GeocodeServiceClient available to the view.
		
		OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
		cfg.supportedFormats(RFormat.HTML, RFormat.JSON); // no KMZ for this operation
		cfg.paramsErrorMessage("Unable to perform find operation");
		cfg.executionErrorMessage("Error performing find operation");
		new OperationTemplate(cfg) {
			protected AGSResponse doOperation(JSONObject params) {
				return gsclient.handleRequest("", "find", params, ClientAppUtil.createAGSInput(rreq));
			}
			protected Map<String, Object> requestAttributes(AGSResponse response) {
				return RUtil.toMap(
						"geocodeServiceClient", gsclient,
						"findResponse", response.toResponseJson()
					);
			}
		}.execute();
	}

	/**
	 * Geocode server: The server itself.
	 */
	private void geocodeserver(RRequest rreq, final String serviceName) throws IOException, ServletException {
		
		// The title is the service name plus " (GeocodeServer)", so "X" becomes "X
		// (GeocodeServer)".
		RView view = RView.newInstanceWithDefaultJsonUrl(ClientAppUtil.clientFilePath("/geocodeserver/geocodeserver.jsp"), serviceName + " (GeocodeServer)");
		// The SOAP link is the service's SOAP URL with "?wsdl" appended.
		view.addLink(new RLink("SOAP", ClientUrlUtil.soapService(rreq)+"?wsdl"));
		
		final GeocodeServiceClient gsclient = new GeocodeServiceClient(serviceName);
		
		StaticResourceTemplate.Config cfg = new StaticResourceTemplate.Config(rreq, view);
		cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
		// The client's service ETag is handed to the template along with the view.
		cfg.etag(gsclient.getServiceETag());
		new StaticResourceTemplate(cfg) {
			protected Map<String, Object> requestAttributes(JSONObject response) {
				return RUtil.toMap("geocodeServiceClient", gsclient, "serviceInfo", response);
			}
			// The description is fetched inside doResource, so it is only requested when the
			// template calls this method.
			protected JSONObject doResource() {
				return gsclient.geocodeServiceResource();
			}
		}.execute();
	}
	
	/**
	 * Geocode server: "Geocode Addresses"
	 */
	private void geocodeAddresses(RRequest rreq, final String serviceName) throws IOException, ServletException {
		RView view = RView.newInstance(ClientAppUtil.clientFilePath("/geocodeserver/geocodeAddresses.jsp"), "Geocode Addresses: (" + serviceName + ")");
		
		final GeocodeServiceClient gsclient = new GeocodeServiceClient(serviceName);
		
		OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
		cfg.supportedFormats(RFormat.HTML, RFormat.JSON, RFormat.KMZ);
		// This file name is used for KMZ output of a batch geocode.
		cfg.kmzFileName("geocodeAddresses.kmz");
		cfg.paramsErrorMessage("Unable to perform geocode addresses operation");
		cfg.executionErrorMessage("Error performing geocode addresses operation");
		new OperationTemplate(cfg) {
			protected AGSResponse doOperation(JSONObject params) {
				// The operation name "geocodeAddresses" goes to the service root, like the other
				// operations.
				return gsclient.handleRequest("", "geocodeAddresses", params, ClientAppUtil.createAGSInput(rreq));
			}
			protected Map<String, Object> requestAttributes(AGSResponse response) {
				return RUtil.toMap(
						"geocodeServiceClient", gsclient,
						"geocodeAddressesResponse", response.toResponseJson()
					);
			}
		}.execute();
	}
	
}
