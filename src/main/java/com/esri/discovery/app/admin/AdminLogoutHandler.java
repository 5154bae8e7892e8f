/*
 * Signs the admin out. For JSON requests the operation deletes the agsadmin cookie, and
 * handleResponse then forwards without naming a view of its own; other formats get adminError.jsp.
 */
package com.esri.discovery.app.admin;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.client.AGSResponse;
import com.esri.client.app.templates.OperationTemplate;
import com.esri.rf.RFormat;
import com.esri.rf.RHandler;
import com.esri.rf.RRequest;
import com.esri.rf.RView;
import com.esri.rf.util.RUtil;

import java.io.IOException;
import java.util.Map;

import javax.servlet.ServletException;

public class AdminLogoutHandler  implements RHandler {

    public void service(final RRequest rreq) throws IOException, ServletException {
        adminLogout(rreq);
    }
    
    private void adminLogout(final RRequest rreq) throws IOException, ServletException {
        RUtil.logger().finest("In adminLogout");
        RView view = AdminUtil.newAdminView(RView.appFilePath("/admin/adminLogout.jsp"), 
            "ArcGIS Server REST API Admin");

        OperationTemplate.Config ocfg = new OperationTemplate.Config(rreq, view);
        ocfg.supportedFormats(RFormat.JSON);

        if (rreq.getFormat() != RFormat.JSON) {
            view = AdminUtil.newAdminView(RView.appFilePath("/admin/adminError.jsp"), "ArcGIS REST Admin");
            rreq.forward(view);
            return;
        }
        // Lets the operation run even when the request carries no query string, since logout takes
        // no parameters.
        ocfg.emptyQueryStringAllowed(true);

        (new OperationTemplate(ocfg) {
            protected AGSResponse doOperation(final JSONObject params) {
                // Removing the cookie is the whole of the logout work done in this code.
                RUtil.deleteCookie("agsadmin", rreq);
                return null;
            }

            protected void handleResponse(final AGSResponse response) throws ServletException, IOException {
                rreq.forward(null);
            }

            protected Map<String, Object> requestAttributes(final AGSResponse response) {
                return null;
            }
        }).execute();
    }
    
}
