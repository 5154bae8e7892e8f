/*
 * Returns the status of one service as JSON. The status is looked up through the site's
 * ServiceManager using the folder, the split service name and the type taken from the request
 * tokens. When a FeatureServer's own lookup fails, the lookup is retried as a MapServer of the
 * same name. Any remaining AdminException is logged and wrapped in a RuntimeException inside
 * doResource.
 */
package com.esri.arcgis.rest.handler.services;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.Status;
import com.esri.arcgis.discovery.admin.services.ServiceManager;
import com.esri.arcgis.rest.framework.RFormat;
import com.esri.arcgis.rest.framework.RHandler;
import com.esri.arcgis.rest.framework.RRequest;
import com.esri.arcgis.rest.framework.util.RUtil;
import com.esri.arcgis.rest.handler.templates.StaticResourceTemplate;
import com.esri.arcgis.rest.server.util.ClientUtil;

import jakarta.servlet.ServletException;

import java.io.IOException;
import java.util.Map;
import java.util.logging.Level;

import org.json.JSONObject;

/**
 * Handles the service status info
 *
 */
public class StatusInfoHandler implements RHandler {

    @Override
    public void service(RRequest rreq) throws IOException, ServletException {
        final String folderName = rreq.getNamedToken("folderName");
        // Only element 1 of the split serviceName token is passed to the status lookup; the folder
        // comes from its own token.
        final String serviceName = ClientUtil.splitServiceName(rreq.getNamedToken("serviceName"))[1];
        final String serviceType = rreq.getNamedToken("serviceType");
        // Built with a null view and JSON as the only format, and requestAttributes below supplies
        // no attributes.
        final StaticResourceTemplate.Config cfg = new StaticResourceTemplate.Config(rreq, null);
        cfg.supportedFormats(RFormat.JSON);
        new StaticResourceTemplate(cfg) {

            @Override
            protected Map<String, Object> requestAttributes(JSONObject response) {
                return null;
            }

            @Override
            protected JSONObject doResource() {
                // Declared outside the try so the FeatureServer fallback in the catch can reuse
                // the same manager.
                ServiceManager serviceManager = null;
                Status status;
                try {
                    serviceManager = SiteManager.getInstance().getServiceManager();
                    status = serviceManager.getServiceStatus(folderName, serviceName, serviceType);
                } catch (AdminException e) {
                    // For a feature service, fall back to the status of its MapServer service
                    if ("FeatureServer".equalsIgnoreCase(serviceType)) {
                        try {
                            status = serviceManager.getServiceStatus(folderName, serviceName, "MapServer");
                        } catch (AdminException ex) {
                            RUtil.logger().log(Level.WARNING, ex.getMessage());
                            throw new RuntimeException(ex.getMessage(), ex);
                        }
                    } else {
                        RUtil.logger().log(Level.WARNING, e.getMessage());
                        throw new RuntimeException(e.getMessage(), e);
                    }
                }
                // A null status yields a null resource. Otherwise the status is serialized and
                // converted from ArcGIS JSON to an org.json object.
                return status == null ? null : RUtil.convertArcgisJSONToOrgJSON(Status.toJSON(status));
            }

        }.execute();
    }
}
