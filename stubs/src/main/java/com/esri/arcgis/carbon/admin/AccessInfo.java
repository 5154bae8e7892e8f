// Stand-in for the platform's request credentials (not in this repo).
package com.esri.arcgis.carbon.admin;

public class AccessInfo {
	private final String username;
	private final String token;
	private final String referer;

	public AccessInfo(String username, String token, String referer) { this.username = username; this.token = token; this.referer = referer; }

	public String getUsername() { return username; }
	public String getToken() { return token; }
	public String getReferer() { return referer; }
}
