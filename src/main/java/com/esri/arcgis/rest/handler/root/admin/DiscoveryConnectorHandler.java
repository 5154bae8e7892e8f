/*
 * Re-initializes the discovery connector on request and answers with a JSON success object.
 * service hands off to reInitialize, which sets up a StaticResourceTemplate for JSON only. It then
 * runs the template through execute, which uses the hooks overridden in the anonymous subclass.
 */
package com.esri.arcgis.rest.handler.root.admin;

import com.esri.arcgis.rest.framework.DiscoveryContextListener;
import com.esri.arcgis.rest.framework.RFormat;
import com.esri.arcgis.rest.framework.RHandler;
import com.esri.arcgis.rest.framework.RRequest;
import com.esri.arcgis.rest.framework.util.RUtil;
import com.esri.arcgis.rest.handler.templates.StaticResourceTemplate;

import jakarta.servlet.ServletException;

import java.io.IOException;
import java.util.Map;

import org.json.JSONObject;

public class DiscoveryConnectorHandler implements RHandler
{

    @Override
    public void service(RRequest rreq) throws IOException, ServletException {
        reInitialize(rreq);
    }

    private void reInitialize(RRequest rreq) throws IOException, ServletException {
        RUtil.logger().finest("In reInitialize");
        StaticResourceTemplate.Config cfg = new StaticResourceTemplate.Config(rreq, null);
        // The template is limited to JSON output.
        cfg.supportedFormats(RFormat.JSON);
        new StaticResourceTemplate(cfg) {
            @Override
            protected JSONObject doResource() {
                // The reinitialization runs as a side effect each time this resource is produced,
                // and then the result reports success.
                DiscoveryContextListener.reInitializeConnector();
                return RUtil.successJson(true);
            }

            @Override
            protected Map<String, Object> requestAttributes(JSONObject response) {
                // No request attributes are supplied for the response.
                return null;
            }
        }.execute();
    }

}
