/*
 * Handles logout by deleting the token cookie that login sets and then rendering the logout.jsp
 * view. It uses the same OperationTemplate hooks as login but has no parameters to check.
 */
package com.esri.discovery.app.security;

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

/**
 * Implementation of RHandler.
 * 
 */
@SuppressWarnings("nls")
public class LogoutHandler implements RHandler {

	/* (non-Javadoc)
	 * 
	 * @see com.esri.rf.RHandler#service(com.esri.rf.RRequest) */
	@Override
	public void service(RRequest rreq) throws IOException, ServletException {
		logout(rreq);
	}

	private void logout(final RRequest rreq) throws IOException, ServletException {
		RUtil.logger().finest("In logout");

		final RView view = RView.newInstance(RView.appFilePath("/security/logout.jsp"), "ArcGIS Server REST API");

		final OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
		cfg.supportedFormats(RFormat.HTML);
		// Allows a bare logout URL with no query string.
		cfg.emptyQueryStringAllowed(true);

		new OperationTemplate(cfg) {

			@Override
			protected Map<String, Object> requestAttributes(AGSResponse response) {
				return null;
			}

			@Override
			protected AGSResponse doOperation(JSONObject params) {
				// Deletes the cookie by the same name LoginHandler uses when it stores the token;
				// no response object is produced.
				RUtil.deleteCookie(SecurityConstants.TOKEN_COOKIE_NAME, rreq);
				return null;
			}

			@Override
			protected void handleResponse(AGSResponse response) throws ServletException, IOException {
				// Forwards to the logout view whatever doOperation did.
				rreq.forward(view);
			}
		}.execute();
	}
}
