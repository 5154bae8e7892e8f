/*
 * Logs an administrator out: the operation template accepts an empty query string, doOperation
 * deletes the agsadmin cookie that the login handler sets, and the overridden handleResponse
 * forwards to the logout view instead of the template's own response handling.
 */
package com.esri.arcgis.rest.handler.root.admin;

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

public class AdminLogoutHandler implements RHandler
{

	@Override
	public void service(final RRequest rreq) throws IOException, ServletException
	{
		adminLogout(rreq);

	}

	private void adminLogout(final RRequest rreq) throws IOException, ServletException
	{
		RUtil.logger().finest("In adminLogout");
		RView view = AdminUtil.newAdminView(RView.appFilePath("/admin/adminLogout.jsp"), "ArcGIS Server REST API Admin");
		OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
		cfg.supportedFormats(RFormat.JSON, RFormat.HTML);
		cfg.emptyQueryStringAllowed(true);
		new OperationTemplate(cfg)
		{

			@Override
			protected Map<String, Object> requestAttributes(AGSResponse response)
			{
				return null;
			}

			@Override
			protected AGSResponse doOperation(JSONObject params)
			{
				RUtil.deleteCookie("agsadmin", rreq);
				return null;
			}

			@Override
			protected void handleResponse(AGSResponse response) throws ServletException, IOException
			{
				// doOperation always returns null, so this forwards to the logout view built above
				// without reading the response.
				rreq.forward(view);
			}
		}.execute();
	}
}
