// Stand-in for the platform's user account (not in this repo).
package com.esri.arcgis.carbon.admin.security;

public class User {
	private String username;
	private String password;

	public String getUsername() { return username; }
	public void setUsername(String username) { this.username = username; }
	public String getPassword() { return password; }
	public void setPassword(String password) { this.password = password; }
}
