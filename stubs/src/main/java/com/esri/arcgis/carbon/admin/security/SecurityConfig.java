// Stand-in for the platform's site security configuration (not in this repo), kept as JSON in the config store.
package com.esri.arcgis.carbon.admin.security;

import org.json.JSONObject;

public class SecurityConfig {
	private ServerRole serverRole = ServerRole.STANDALONE;
	private String serverFunction = "";
	private String serverType = "";
	private AuthenticationMode authMode = AuthenticationMode.ARCGIS_TOKEN;
	private JSONObject portalProperties = new JSONObject();

	public static SecurityConfig fromJSON(JSONObject o) {
		SecurityConfig c = new SecurityConfig();
		c.serverRole = ServerRole.valueOf(o.optString("serverRole", "STANDALONE"));
		c.serverFunction = o.optString("serverFunction");
		c.serverType = o.optString("serverType");
		c.authMode = AuthenticationMode.valueOf(o.optString("authenticationMode", "ARCGIS_TOKEN"));
		c.portalProperties = o.optJSONObject("portalProperties", new JSONObject());
		return c;
	}

	public JSONObject toJSON() {
		return new JSONObject().put("serverRole", serverRole.name()).put("serverFunction", serverFunction).put("serverType", serverType)
				.put("authenticationMode", authMode.name()).put("portalProperties", portalProperties);
	}

	public ServerRole getServerRole() { return serverRole; }
	public void setServerRole(ServerRole serverRole) { this.serverRole = serverRole; }
	public void setServerFunction(String serverFunction) { this.serverFunction = serverFunction; }
	public void setServerType(String serverType) { this.serverType = serverType; }
	public AuthenticationMode getAuthMode() { return authMode; }
	public JSONObject getPortalProperties() { return portalProperties; }
}
