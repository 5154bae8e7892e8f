/*
 * Logs the user out by deleting the agstoken cookie in doOperation and then forwarding to the
 * logout page in handleResponse. emptyQueryStringAllowed lets a bare request with no parameters
 * run the operation.
 */
package com.esri.arcgis.rest.handler.root.security;

import com.esri.arcgis.rest.framework.RFormat;
import com.esri.arcgis.rest.framework.RHandler;
import com.esri.arcgis.rest.framework.RRequest;
import com.esri.arcgis.rest.framework.RView;
import com.esri.arcgis.rest.framework.util.RUtil;
import com.esri.arcgis.rest.handler.templates.OperationTemplate;
import com.esri.arcgis.rest.server.AGSResponse;

import jakarta.servlet.ServletException;

import java.io.IOException;
import java.util.Map;

import org.json.JSONObject;

public class LogoutHandler implements RHandler {

	public LogoutHandler() {
		super();
	}

	public void service(final RRequest rreq) throws IOException, ServletException
    {
	    logout(rreq);
    }

	private void logout(final RRequest rreq)
			throws IOException, ServletException
	{
		RUtil.logger().finest("In logout");
		RView view = RView.newInstance(RView.appFilePath("/security/logout.jsp"),
		"ArcGIS Server REST API");
		OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
		cfg.supportedFormats(RFormat.HTML);
		cfg.emptyQueryStringAllowed(true);
		new OperationTemplate(cfg) {

			@Override
			protected Map<String, Object> requestAttributes(final AGSResponse response) {
				return null;
			}

			@Override
			protected AGSResponse doOperation(final JSONObject params) {
				// Only the token cookie named by SecurityConstants is removed; the operation
				// returns no response object.
				RUtil.deleteAgsTokenCookie(SecurityConstants.TOKEN_COOKIE_NAME, rreq);
	            return null;
			}

			@Override
			protected void handleResponse(final AGSResponse response) throws ServletException, IOException 
			{
				rreq.forward(view);
			}
		}.execute();
	}
}
