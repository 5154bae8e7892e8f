/*
 * Logs an administrator in. adminLogin forwards any non-JSON request to an error page. Otherwise
 * it runs an operation template: paramsCheck requires username and password, doOperation checks
 * the credentials and stores a generated admin token on the request, and handleResponse reads that
 * token back. With a token it sets an agsadmin cookie and redirects; without one it shows the
 * login page again with an error. The "admin.token" request attribute carries the result from
 * doOperation to handleResponse, so the template must call them in that order.
 */
package com.esri.arcgis.rest.handler.root.admin;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.security.TokenParams;
import com.esri.arcgis.discovery.admin.util.CookieFactory;
import com.esri.arcgis.rest.framework.RFormat;
import com.esri.arcgis.rest.framework.RHandler;
import com.esri.arcgis.rest.framework.RRequest;
import com.esri.arcgis.rest.framework.RView;
import com.esri.arcgis.rest.framework.util.DiscoveryAdminUtil;
import com.esri.arcgis.rest.framework.util.DiscoveryUrlUtil;
import com.esri.arcgis.rest.framework.util.RUtil;
import com.esri.arcgis.rest.handler.root.security.SecurityContext;
import com.esri.arcgis.rest.handler.templates.OperationTemplate;
import com.esri.arcgis.rest.server.AGSResponse;
import com.esri.arcgis.rest.service.DiscoveryException;
import com.esri.arcgis.rest.service.DiscoverySecurity;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.Cookie;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;
import java.util.logging.Level;

import org.json.JSONObject;

public class AdminLoginHandler implements RHandler
{

	@Override
	public void service(RRequest rreq) throws IOException, ServletException
	{
		adminLogin(rreq);

	}

	private void adminLogin(RRequest rreq) throws IOException, ServletException
	{
		RUtil.logger().finest("In admin login");
		RView view = AdminUtil.newAdminView(RView.appFilePath("/admin/adminLogin.jsp"), "ArcGIS Server REST Admin Login");

		// Runs before the format check, so the login context is prepared even for requests then
		// forwarded to the error page.
		DiscoveryAdminUtil.prepareLoginContext(rreq);
		OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
		cfg.supportedFormats(RFormat.JSON, RFormat.HTML);
		// The config lists HTML, but only JSON requests reach the template; any other format is
		// forwarded to adminError.jsp.
		if (rreq.getFormat() != RFormat.JSON)
		{
			view = AdminUtil.newAdminView(RView.appFilePath("/admin/adminError.jsp"), "ArcGIS REST Admin");
			rreq.forward(view);
			return;
		}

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
				// optString gives an empty string for an absent field, so a missing value reaches
				// validateUser as "" rather than null.
				String username = params.optString("username");
				String password = params.optString("password");
				TokenParams tokenParams = new TokenParams();
				tokenParams.setUsername(username);
				tokenParams.setPassword(password);
				DiscoverySecurity securityContext = SecurityContext.getSecurityContext();

				try
				{
					// A failed check and a DiscoveryException both leave admin.token unset, which
					// handleResponse treats as an invalid login; the exception is logged only at
					// FINEST.
					boolean isValidUser = securityContext.validateUser(username, password, rreq.getRequest());
					if (isValidUser)
					{
						String token = securityContext.generateAdminToken(tokenParams);
						rreq.set("admin.token", token);
					}

				}
				catch (DiscoveryException e)
				{
					RUtil.logger().log(Level.FINEST, "Invalid credentials", e);
				}
				return null;

			}

			@Override
			protected void paramsCheck(JSONObject params)
			{
				if (!params.has("username") || !params.has("password"))
					rreq.addErrorMessage("username | password required.");
			}

			@Override
			protected void handleResponse(AGSResponse response) throws ServletException, IOException
			{
				String token = (String) rreq.get("admin.token");
				String requested = rreq.param("redirect");
				// Uses the absolute admin URL when the redirect parameter is empty or fails
				// isSameHostRedirect, such as a URL naming a different host.
				String redirect = RUtil.isEmptyString(requested) || !isSameHostRedirect(requested, rreq)
						? RUtil.absoluteBaseUrl(rreq) + DiscoveryUrlUtil.admin(rreq) : requested;
				if (token != null)
				{
					Cookie cookie = null;
					try
					{
						cookie = CookieFactory.createNewCookie("agsadmin", token);
					}
					catch (AdminException e)
					{
						RUtil.logger().log(Level.FINEST, e.getMessage());
						cookie = new Cookie("agsadmin", token);
					}

					cookie.setPath(RUtil.baseUrl(rreq));

					// Defaults to one hour in seconds; shortTimeout is in minutes, so "30" gives
					// 1800 and an empty value gives 3600. A non-numeric value or any lookup
					// failure is swallowed and the default stays.
					int sTimeout = 60 * 60;
					try
					{
						String shortTimeout = SiteManager.getInstance().getConfigStore().getTokenManagerConfig()
								.getProperty("shortTimeout");
						sTimeout = (RUtil.isEmptyString(shortTimeout) == false ? Integer.parseInt(shortTimeout) : 60)
								* 60;
					}
					catch (Exception e)
					{
					}
					cookie.setMaxAge(sTimeout);
					cookie.setHttpOnly(true);
					rreq.getResponse().addCookie(cookie);
					rreq.getResponse().sendRedirect(redirect);
				}
				else
				{
					// No token means the credentials did not validate, so the login page is shown
					// again with the error instead of redirecting.
					rreq.set("error", "invalid login");
					rreq.addErrorMessage("Invalid Username or Password");
					RView view = AdminUtil.newAdminView(RView.appFilePath("/admin/adminLogin.jsp"),
							"ArcGIS Server REST Admin Login");
					rreq.forward(view);
				}
			}
		}.execute();
	}

	/**
	 * Accepts a target with neither scheme nor authority, such as "/admin". Otherwise it must be
	 * an http or https URL whose host equals the request's server name, ignoring case, so
	 * "//other/path" has an authority but no scheme and is refused. Targets with a backslash, or
	 * that URI cannot parse, are refused.
	 */
	private static boolean isSameHostRedirect(String target, RRequest rreq)
	{
		if (target.indexOf('\\') >= 0)
			return false;
		try
		{
			URI uri = new URI(target);
			if (uri.getScheme() == null && uri.getRawAuthority() == null)
				return true;
			String scheme = uri.getScheme();
			return ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) && uri.getHost() != null
					&& uri.getHost().equalsIgnoreCase(rreq.getRequest().getServerName());
		}
		catch (URISyntaxException e)
		{
			return false;
		}
	}
}
