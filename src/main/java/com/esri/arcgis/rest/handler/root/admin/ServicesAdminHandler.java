/*
 * Serves the getEdits admin operation, which returns a JSON snapshot of the feature service edit
 * metrics kept by FeatureServerMetricCollector. When the "reset" parameter is "true", it clears
 * them after the snapshot is taken. Only the JSON format is served. Any other format is forwarded
 * to the admin error page. Requests for other operations produce no output from this handler.
 */
package com.esri.arcgis.rest.handler.root.admin;

import com.esri.arcgis.rest.framework.RFormat;
import com.esri.arcgis.rest.framework.RHandler;
import com.esri.arcgis.rest.framework.RRequest;
import com.esri.arcgis.rest.framework.RView;
import com.esri.arcgis.rest.framework.util.RUtil;
import com.esri.arcgis.rest.handler.featureserver.FeatureServerMetricCollector;
import com.esri.arcgis.rest.handler.templates.StaticResourceTemplate;

import jakarta.servlet.ServletException;

import java.io.IOException;
import java.util.Map;

import org.json.JSONObject;

public class ServicesAdminHandler implements RHandler {

    @Override
    public void service(RRequest rreq) throws IOException, ServletException {
        if (rreq.isOperation("getEdits")) {
            getEdits(rreq);
            return;
        }
   }

    private void getEdits (final RRequest rreq) throws IOException, ServletException {
        RUtil.logger().finest("In getEdits");
        final String resetStr = RUtil.getParamIgnoreCase("reset", rreq.getRequest());

        StaticResourceTemplate.Config cfg  = new StaticResourceTemplate.Config(rreq, null);
        cfg.supportedFormats(RFormat.JSON);

        // The format is checked here rather than left to the template, so non-JSON requests get
        // the admin error page.
        if (rreq.getFormat() != RFormat.JSON) {
            RView view = AdminUtil.newAdminView(RView.appFilePath("/admin/adminError.jsp"), "ArcGIS REST Admin");
            rreq.forward(view);
            return;
        }

        new StaticResourceTemplate(cfg) {
            protected Map<String, Object> requestAttributes(JSONObject json) {
                return RUtil.toMap("getEditsResponse", json);
            }

            protected JSONObject doResource() {
                RUtil.logger().finest("In getEdits->doResource()");
                // The snapshot is serialised before any reset, so the response still holds the
                // counts being cleared.
                JSONObject serializeJSON = FeatureServerMetricCollector.toJSON();

                // Only a case-insensitive "true" resets the counts. A missing parameter, an empty
                // value or any other value leaves them intact.
                if (resetStr != null && resetStr.length() > 0 && resetStr.equalsIgnoreCase("true")) {
                    FeatureServerMetricCollector.resetFeatureServiceEditMap();
                }

                return serializeJSON;
            }

            @Override
            protected void handleResponse(JSONObject jsonObj) throws IOException {
                rreq.jsonObjectResponse(jsonObj);
            }
        }.execute();
    }
}
