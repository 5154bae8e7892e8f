/*
 * Serves one read-only page for editing a service's data model. service runs the owner-role check,
 * renders editDataModel.jsp when the request names no operation, and rejects any operation with an
 * invalid-URL error. The page accepts HTML or JSON, and its template hooks build no resource JSON
 * or request attributes here.
 */
package com.esri.arcgis.rest.handler.knowledgeserver;

import com.esri.arcgis.rest.framework.RFormat;
import com.esri.arcgis.rest.framework.RHandler;
import com.esri.arcgis.rest.framework.RRequest;
import com.esri.arcgis.rest.framework.RView;
import com.esri.arcgis.rest.framework.util.RUtil;
import com.esri.arcgis.rest.handler.templates.StaticResourceTemplate;
import com.esri.arcgis.rest.handler.util.ClientAppUtil;
import com.esri.kgs.util.Utils;

import jakarta.servlet.ServletException;

import java.io.IOException;
import java.util.Map;

import org.json.JSONObject;

public final class EditDataModelHandler implements RHandler {
	private static final String baseDirectory = "/knowledgeserver/datamodel";
	
	@Override
    public void service(final RRequest rreq)  throws IOException, ServletException {
        final String serviceName = rreq.getNamedToken("serviceName");
        ClientAppUtil.verifyAndAddOwnerRole(rreq);
        // This handler defines no operations, so any non-empty operation token, whatever its name,
        // reaches the invalid-URL branch.
        if (Utils.isNullOrEmpty(rreq.getNamedToken(RRequest.OPERATION_TOKEN))) {
            editDataModelResource(rreq, serviceName);
        }
        else {
            rreq.throwInvalidUrlHE(true);
        }
    }
	
	private void editDataModelResource(final RRequest rreq, final String serviceName) throws IOException, ServletException {
		RUtil.logger().finest("In KGS DataModel Edit Data Model");
		// Title includes the service name, e.g. service "kg1" gives "Edit Data Model : (kg1)".
		final RView view = RView.newInstance(ClientAppUtil.clientFilePath(baseDirectory + "/editDataModel.jsp"), "Edit Data Model : (" + serviceName + ")");
		final StaticResourceTemplate.Config cfg = new StaticResourceTemplate.Config(rreq,view);
		cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
		
		new StaticResourceTemplate(cfg) {
			@Override
			protected JSONObject doResource() {
				return null;
			}
			@Override
			protected Map<String, Object> requestAttributes(final JSONObject resourceJSON) {
				return null;
			}
		}.execute();
	}
}
