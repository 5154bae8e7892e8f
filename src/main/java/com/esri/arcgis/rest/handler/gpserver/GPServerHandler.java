/*
 * Renders a geoprocessing service's description as a page or JSON, then records an audit event for
 * the access. gpserver adds a SOAP WSDL link, and a WPS capabilities link when the service
 * supports the WPSServer extension. It then runs a StaticResourceTemplate that fetches the service
 * resource and exposes it, with the client, to gpserver.jsp.
 */
package com.esri.arcgis.rest.handler.gpserver;

import com.esri.arcgis.rest.framework.RFormat;
import com.esri.arcgis.rest.framework.RHandler;
import com.esri.arcgis.rest.framework.RLink;
import com.esri.arcgis.rest.framework.RRequest;
import com.esri.arcgis.rest.framework.RView;
import com.esri.arcgis.rest.framework.util.RUtil;
import com.esri.arcgis.rest.handler.templates.StaticResourceTemplate;
import com.esri.arcgis.rest.handler.util.AuditUtil;
import com.esri.arcgis.rest.handler.util.ClientAppUtil;
import com.esri.arcgis.rest.handler.util.ClientUrlUtil;
import com.esri.arcgis.rest.handler.util.RequestUtil;
import com.esri.arcgis.rest.server.gpserver.GPServiceClient;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;
import java.util.Map;

import org.json.JSONObject;

public class GPServerHandler implements RHandler {

    public GPServerHandler() {
    }

    @Override
    public void service(RRequest rreq) throws IOException, ServletException {
        // operations: gpserver
        String serviceName = rreq.getNamedToken("serviceName");
        gpserver(rreq, serviceName);
    }

    private void gpserver(RRequest rreq, final String serviceName) throws IOException, ServletException {
        RUtil.logger().finest("In gpserver");
        RView view = RView.newInstanceWithDefaultJsonUrl(ClientAppUtil.clientFilePath("/gpserver/gpserver.jsp"), serviceName + " (GPServer)");
        // Both links are built from this request's SOAP service URL; the WPS link appends
        // /WPSServer with GetCapabilities parameters.
        view.addLink(new RLink("SOAP", ClientUrlUtil.soapService(rreq) + "?wsdl"));
        String requestContextUrl = RUtil.absoluteBaseUrl(rreq) + ClientUrlUtil.baseContextUrl(rreq);
        GPServiceClient client = new GPServiceClient(serviceName, requestContextUrl);
        if (client.supportsExtension("WPSServer")) {
            view.addLink(new RLink("WPS", ClientUrlUtil.soapService(rreq) + "/WPSServer?request=GetCapabilities&service=WPS"));
        }
        StaticResourceTemplate.Config cfg = new StaticResourceTemplate.Config(rreq, view);
        cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
        // The etag is taken from the same client that doResource reads.
        cfg.etag(client.getServiceETag());

        new StaticResourceTemplate(cfg) {
            @Override
            protected Map<String, Object> requestAttributes(JSONObject response) {
                return RUtil.toMap("gpServiceClient", client, "serviceInfo", response);
            }

            @Override
            protected JSONObject doResource() {
                return client.gpServiceResource();
            }
        }.execute();

        // Audit logging
        HttpServletRequest request = rreq.getRequest();
        String username = rreq.getUserName();
        // The version label is a fixed string, not read from the running server.
        String version = String.format("ArcGIS for Server %s", "12.0");
        String userAgent = null;
        // Without a servlet request the user agent stays null, and the event is still logged with
        // that null request.
        if (request != null) {
            userAgent = RequestUtil.getHeaderIgnoreCase("User-Agent", request);
        }
        AuditUtil.logServiceAccessEvent(request, version, username, userAgent);
    }
}
