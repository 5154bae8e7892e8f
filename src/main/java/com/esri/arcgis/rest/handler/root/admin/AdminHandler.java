/*
 * Serves the admin root page: service delegates to admin, which runs a static-resource template on
 * an admin view of admin.jsp that accepts JSON or HTML. Both template hooks return null, so this
 * class gives the template no resource JSON and no request attributes.
 */
package com.esri.arcgis.rest.handler.root.admin;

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

public class AdminHandler implements RHandler
{

	@Override
	public void service(RRequest rreq) throws IOException, ServletException
	{
		admin(rreq);

	}

	private void admin(RRequest rreq) throws IOException, ServletException
	{
		RUtil.logger().finest("In admin");
		RView view = AdminUtil.newAdminView(RView.appFilePath("/admin/admin.jsp"), "ArcGIS REST Admin");

		StaticResourceTemplate.Config cfg = new StaticResourceTemplate.Config(rreq, view);
		cfg.supportedFormats(RFormat.JSON, RFormat.HTML);

		new StaticResourceTemplate(cfg)
		{

			@Override
			protected Map<String, Object> requestAttributes(JSONObject response)
			{
				return null;
			}

			@Override
			protected JSONObject doResource()
			{
				return null;
			}
		}.execute();
	}

}
