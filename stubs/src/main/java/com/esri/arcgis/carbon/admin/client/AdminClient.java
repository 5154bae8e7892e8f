// Stand-in for the platform's admin API client (not in this repo): calls another machine's (or site's) admin URL
// over HTTPS: generateToken, system/licenses and the local operations <adminURL>/local/<operation>.
package com.esri.arcgis.carbon.admin.client;

import com.esri.arcgis.carbon.admin.AdminException;
import com.esri.arcgis.turing.admin.util.TuringHTTPUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Wraps one admin URL. getToken posts the credentials to generateToken and throws when no token
 * comes back. The instance calls add f=json plus any token and referer, and doLocalOperation also
 * checks the answer for success.
 */
public class AdminClient {
	private final String adminURL;
	private final String token;
	private final String referer;

	public AdminClient(String adminURL, String token, String referer) { this.adminURL = adminURL; this.token = token; this.referer = referer; }

	public static String getToken(String adminURL, String username, String password) throws Exception {
		Map<String, String> p = new HashMap<>();
		p.put("username", username);
		p.put("password", password);
		p.put("client", "requestip");
		p.put("f", "json");
		JSONObject r = TuringHTTPUtil.postPropsToURL(adminURL + "/generateToken", p, null);
		if (r == null || !r.has("token")) throw new AdminException("Could not get a token from " + adminURL + ": " + r);
		return r.getString("token");
	}

	private Map<String, String> params() {
		Map<String, String> p = new HashMap<>();
		p.put("f", "json");
		if (token != null) p.put("token", token);
		return p;
	}

	private Map<String, String> headers() {
		Map<String, String> h = new HashMap<>();
		if (referer != null) h.put("referer", referer);
		return h;
	}

	public JSONObject getLicenses() throws Exception {
		return TuringHTTPUtil.getFromURL(adminURL + "/system/licenses", params(), headers());
	}

	public JSONObject doLocalOperation(String operation, String argument) throws Exception {
		Map<String, String> p = params();
		if (argument != null) p.put("argument", argument);
		JSONObject r = TuringHTTPUtil.postPropsToURL(adminURL + "/local/" + operation, p, headers());
		TuringHTTPUtil.assertResponseSuccess(r, adminURL + "/local/" + operation);
		return r;
	}
}
