/*
 * Holds the user name and password for one endpoint URL. The URL is fixed at construction, while
 * the name and password can change.
 */
package com.esri.arcgisws.runtime.auth;

/** User name and password for an endpoint address. */
public class UserCredentials {

	private final String url;
	private String userName;
	private String password;

	public UserCredentials(String url, String userName, String password) {
		this.url = url;
		this.userName = userName;
		this.password = password;
	}

	public String getUrl() {
		return url;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}
}
