/*
 * Shows and toggles whether the services directory is disabled. The enable and disable operations
 * call DiscoveryContextListener.disableServicesDirectory with false or true and reply with a
 * success JSON. Any other request renders the status page, in HTML or JSON. The disabled flag
 * shown in both cases is read from RFactory when the view attributes are built.
 */
package com.esri.arcgis.rest.handler.root.admin;

import com.esri.arcgis.rest.framework.DiscoveryContextListener;
import com.esri.arcgis.rest.framework.RFactory;
import com.esri.arcgis.rest.framework.RFormat;
import com.esri.arcgis.rest.framework.RHandler;
import com.esri.arcgis.rest.framework.RRequest;
import com.esri.arcgis.rest.framework.RView;
import com.esri.arcgis.rest.framework.util.RUtil;
import com.esri.arcgis.rest.handler.templates.StaticResourceTemplate;

import jakarta.servlet.ServletException;

import java.io.IOException;
import java.util.Map;

import org.json.JSONObject;

public class ServicesDirectoryHandler implements RHandler {

    @Override
    public void service(RRequest rreq) throws IOException, ServletException {
       // Note the inversion: "enable" passes false and "disable" passes true, because the argument
       // means "disabled".
       if (rreq.isOperation("enable")) {
            servicesDirectory(rreq, false);
        } else if (rreq.isOperation("disable")) {
            servicesDirectory(rreq, true);
        } else {
            servicesDirectory(rreq);
        }
    }

    /**
     * The status page has no JSON resource of its own, so doResource returns null. The view gets
     * only the current disabled flag.
     */
    private void servicesDirectory(final RRequest rreq) throws IOException, ServletException {
        RUtil.logger().finest("In ServicesDirectory");
        RView view = AdminUtil.newAdminView(RView.appFilePath("/admin/servicesDirectory.jsp"), "Services Directory");
        StaticResourceTemplate.Config cfg  = new StaticResourceTemplate.Config(rreq, view);
        cfg.supportedFormats(RFormat.JSON, RFormat.HTML);
        new StaticResourceTemplate(cfg) {
            protected Map<String, Object> requestAttributes(JSONObject json) {
                boolean disabled = RFactory.isServicesDirectoryDisabled();
                return RUtil.toMap("disabled", Boolean.valueOf(disabled));
            }

            protected JSONObject doResource() {
                return null;
           }
        }.execute();
    }

    /**
     * The flag is named for the disabled state, so true turns the directory off.
     */
    private void servicesDirectory (final RRequest rreq, final boolean servicesDirectoryDisabled) throws IOException, ServletException {
        RUtil.logger().finest("In ServicesDirectory enable/disable resource");
        RView view = AdminUtil.newAdminView(RView.appFilePath("/admin/servicesDirectory.jsp"), "Services Directory");
        StaticResourceTemplate.Config cfg  = new StaticResourceTemplate.Config(rreq, view);
        cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
        new StaticResourceTemplate(cfg) {
            protected Map<String, Object> requestAttributes(JSONObject json) {
                boolean disabled = RFactory.isServicesDirectoryDisabled();
                // These attributes are built from the JSON that doResource produced. The disabled
                // flag passed to the view is read after the change has been applied.
                return RUtil.toMap("servicesDirectoryResponse", json, "disabled", Boolean.valueOf(disabled));
            }

            protected JSONObject doResource() {
                DiscoveryContextListener.disableServicesDirectory(servicesDirectoryDisabled);
                return RUtil.successJson(true);
            }
        }.execute();
    }
}
