/*
 * Serves an image service's root resource as HTML, JSON, KMZ, JSAPI or a layer file.
 * imageserverView adds SOAP, WMS, WCS and WMTS links according to what the service supports. It
 * then runs a StaticResourceTemplate whose doResource returns the service info without
 * cacheDirectory, and whose handleOtherResponse writes the layer file or KMZ or forwards to the
 * JSAPI page. The optional viewId is carried into the client, the links, the layer request and the
 * attributes.
 */
package com.esri.arcgis.rest.handler.imageserver;

import com.esri.arcgis.rest.framework.RFormat;
import com.esri.arcgis.rest.framework.RHandler;
import com.esri.arcgis.rest.framework.RLink;
import com.esri.arcgis.rest.framework.RRequest;
import com.esri.arcgis.rest.framework.RView;
import com.esri.arcgis.rest.framework.util.RUtil;
import com.esri.arcgis.rest.handler.templates.StaticResourceTemplate;
import com.esri.arcgis.rest.handler.util.ClientAppUtil;
import com.esri.arcgis.rest.handler.util.ClientUrlUtil;
import com.esri.arcgis.rest.server.AGSResponse;
import com.esri.arcgis.rest.server.imageserver.ImageServiceClient;

import jakarta.servlet.ServletException;

import java.io.IOException;
import java.util.Map;

import org.json.JSONObject;

public class ImageServerViewHandler implements RHandler {

	@Override
	public void service(final RRequest rreq) throws IOException, ServletException {
		final String serviceName = rreq.getNamedToken("serviceName");

		imageserverView(rreq, serviceName);

	}

	private void imageserverView(final RRequest rreq, final String serviceName) throws IOException, ServletException {

		final String viewID = rreq.param("viewId", null);
		final RView view = RView.newInstanceWithDefaultJsonUrl(ClientAppUtil.clientFilePath("/imageserver/imageserver.jsp"),
				serviceName + " (ImageServer)");
		view.addLink(new RLink("SOAP", ClientUrlUtil.soapService(rreq) + "?wsdl"));

		final ImageServiceClient isclient = new ImageServiceClient(serviceName, viewID);

		if (isclient.supportsExtension("WMSServer")) {
			// For viewId abc the WMS link ends in &service=WMS&viewId=abc; with no viewId that
			// suffix is left off.
			view.addLink(new RLink("WMS", ClientUrlUtil.soapService(rreq) + "/WMSServer?request=GetCapabilities&service=WMS"
					+ (RUtil.isEmptyString(viewID) ? "" : "&viewId=" + viewID)));
		}

		if (isclient.supportsExtension("WCSServer")) {
			view.addLink(new RLink("WCS", ClientUrlUtil.soapService(rreq) + "/WCSServer?request=GetCapabilities&service=WCS"
					+ (RUtil.isEmptyString(viewID) ? "" : "&viewId=" + viewID)));
		}

		// WMTS is offered only for cached services and uses the REST service URL.
		if (isclient.isCached()) {
			view.addLink(new RLink("WMTS", ClientUrlUtil.service(rreq) + "/WMTS/1.0.0/WMTSCapabilities.xml"));
		}

		final StaticResourceTemplate.Config cfg = new StaticResourceTemplate.Config(rreq, view);
		cfg.supportedFormats(RFormat.HTML, RFormat.JSON, RFormat.KMZ, RFormat.JSAPI, RFormat.LAYER);

		// The ETag is set only when security is enabled and the format is not HTML; otherwise the
		// template gets no ETag.
		if (rreq.isSecurityEnabled() && rreq.getFormat() != RFormat.HTML) {
			cfg.etag(isclient.getServiceETag());
		}

		new StaticResourceTemplate(cfg) {

			@Override
			protected Map<String, Object> requestAttributes(final JSONObject response) {
				return RUtil.toMap(
						"imageServiceClient", isclient,
						"serviceInfo", response,
						"viewId", viewID);
			}

			@Override
			protected JSONObject doResource() {
				JSONObject jsonObject = isclient.imageServiceResource();
				// Parsing the serialized JSON gives a separate object, so removing cacheDirectory
				// does not touch the object the client returned.
				jsonObject = new JSONObject(jsonObject.toString());
				if (jsonObject != null) {
					jsonObject.remove("cacheDirectory");
				}
				return jsonObject;
			}

			@Override
			protected void handleOtherResponse(final JSONObject response) throws ServletException, IOException {
				String fname = null;
				switch (rreq.getFormat()) {
				case LAYER:

					// The layer request carries v when it is given, secure as true or false
					// depending on whether a user is present in the request, and viewId when it is
					// set. It is sent with an empty operation path.
					final JSONObject json = new JSONObject();
					if (!RUtil.isEmptyString(rreq.param("v"))) {
						json.put("v", rreq.param("v"));
					}
					if (ClientAppUtil.isUserPresentInRequest(rreq)) {
						json.put("secure", "true");
					} else {
						json.put("secure", "false");
					}

					if (!RUtil.isEmptyString(viewID)) {
						json.put("viewId", viewID);
					}

					final AGSResponse agsResponse = isclient.handleRequest("", "", json, ClientAppUtil.createAGSInput(rreq));
					// Slashes and spaces both become underscores, so Folder/My Imagery downloads
					// as Folder_My_Imagery.lyr.
					fname = serviceName.replace('/', '_').replace(' ', '_');

					rreq.writeByteArrayResponse(agsResponse.getResponse(), RUtil.toMap("Content-Type", "application/octet-stream", "Content-Disposition",
							"attachment; filename=\"" + fname + ".lyr\""));

					break;

				case KMZ:
					fname = serviceName.replace('/', '_').replace(' ', '_');

					ClientAppUtil.writeKmzResponseFromJsp(rreq, ClientAppUtil.clientFilePath("/imageserver/imageserverKMZ.jsp"), fname + ".kmz");
					break;

				// Any format other than LAYER and KMZ lands here and is forwarded to the JSAPI
				// page.
				default: // JSAPI
					rreq.getRequest().getRequestDispatcher(ClientAppUtil.clientFilePath("/imageserver/imageserverJSAPI.jsp")).forward(rreq.getRequest(),
							rreq.getResponse());
					break;
				}
			}

		}.execute();
	}
}
