/*
 * Serves the admin landing page. Requests asking for JSON run through a StaticResourceTemplate
 * bound to admin.jsp, and any other format is forwarded to adminError.jsp instead. The template
 * supplies no resource body and no extra request attributes, so the page content comes from the
 * view alone.
 */
package com.esri.discovery.app.admin;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.client.app.templates.StaticResourceTemplate;
import com.esri.rf.RFormat;
import com.esri.rf.RHandler;
import com.esri.rf.RRequest;
import com.esri.rf.RView;
import com.esri.rf.util.RUtil;

import java.io.IOException;
import java.util.Map;

import javax.servlet.ServletException;

public class AdminHandler implements RHandler {

    public void service(final RRequest rreq) throws IOException, ServletException {
        admin(rreq);
    }

    private void admin(final RRequest rreq) throws IOException, ServletException {
        RUtil.logger().finest("In admin");
        RView view = AdminUtil.newAdminView(RView.appFilePath("/admin/admin.jsp"), "ArcGIS REST Admin");
        StaticResourceTemplate.Config scfg = new StaticResourceTemplate.Config(rreq, view);
        scfg.supportedFormats(RFormat.JSON);

        // The Config above is built first but is only used on this JSON path; every other format
        // stops here.
        if (rreq.getFormat() != RFormat.JSON) {
            view = AdminUtil.newAdminView(RView.appFilePath("/admin/adminError.jsp"), "ArcGIS REST Admin");
            rreq.forward(view);
            return;
        }

        (new StaticResourceTemplate(scfg) {
            protected JSONObject doResource() {
                return null;
            }

            protected Map<String, Object> requestAttributes(final JSONObject response) {
                return null;
            }
        }).execute();
    }

}
