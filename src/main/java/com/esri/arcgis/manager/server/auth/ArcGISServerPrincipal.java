package com.esri.arcgis.manager.server.auth;

import java.io.Serializable;
import java.security.Principal;

/**
 * The login of the manager's caller: the account and host of the server object manager the admin beans connect to.
 * The JMX authenticator puts it into the caller's Subject.
 */
public class ArcGISServerPrincipal implements Principal, Serializable {
	private final String username;
	private final String password;
	private final String domain;
	private final String hostname;

	public ArcGISServerPrincipal(String username, String password, String domain, String hostname) {
		this.username = username;
		this.password = password;
		this.domain = domain;
		this.hostname = hostname;
	}

	public String getName() {
		return domain == null || domain.length() == 0 ? username : domain + "\\" + username;
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}

	public String getDomain() {
		return domain;
	}

	public String getHostname() {
		return hostname;
	}

	public String toString() {
		return getName() + "@" + hostname;
	}
}
