/*
 * Holds the names and codes shared by the REST security handlers. These cover request attribute
 * keys, the user and admin token cookie names, a user header name, and custom status codes for a
 * missing token (499) and an invalid token (498).
 */
package com.esri.arcgis.rest.handler.root.security;

public class SecurityConstants 
{
	public static final String USER_ROLES               = "userRoles";
	public static final String ADMIN_USER_ROLES         = "adminUserRoles";
	public static final String TOKEN_COOKIE_NAME        = "agstoken";
	public static final String REMOTE_USER_HEADER       = "REMOTE-USER";
	
	public static final int TOKEN_REQUIRED              = 499;
	public static final int INVALID_TOKEN               = 498;
	
    public static final String ADMIN_TOKEN_COOKIE_NAME = "agsadmin";

	/**
	 * The private constructor keeps the class as a holder of constants only.
	 */
	private SecurityConstants(){}
}
