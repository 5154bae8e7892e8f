/*
 * Shared names for request attributes, cookies and headers, plus the HTTP status codes for a
 * missing or invalid token.
 */
package com.esri.discovery.app.security;

/**
 * Constants used for security operations.
 * 
 */
@SuppressWarnings("nls")
public class SecurityConstants {
	/**
	 * A private constructor prevents instantiation.
	 */
	private SecurityConstants() {
	}

	public static final String USER_ROLES = "userRoles";
	public static final String ADMIN_USER_ROLES = "adminUserRoles";

	/**
	 * LoginHandler sets this cookie and LogoutHandler deletes it.
	 */
	public static final String TOKEN_COOKIE_NAME = "agstoken";
	public static final String REMOTE_USER_HEADER = "REMOTE_USER";

	// status codes
	public static final int TOKEN_REQUIRED = 499;
	public static final int INVALID_TOKEN = 498;

	// cookie name
	public static final String ADMIN_TOKEN_COOKIE_NAME = "agsadmin";
}
