/*
 * Holds a user's name, full name and role list, with chainable setters for name and roles.
 * `handleRequest` forwards it to the request builder.
 */
package com.esri.arcgis.rest.server;

import java.util.Arrays;

public class UserRoles 
{
	private String username;
	private String [] roles;
	private String fullUsername;

	public String getUserName() 
	{
		return username;
	}

	public String[] getRoles() 
	{
		return roles;
	}

	public UserRoles setUserName(String username) 
	{
		this.username = username;
		return this;
	}

	public UserRoles setRoles(String[] roles) 
	{
		this.roles = roles;
		return this;
	}

	@Override
	public String toString() 
	{
		// Concatenates name and roles. For example, "u" with ["a","b"] gives "u[a, b]", and null
		// roles give "unull".
		return username+Arrays.toString(roles);
	}

	public String getFullUsername() 
	{
		return fullUsername;
	}

	public void setFullUsername(String fullUsername) 
	{
		this.fullUsername = fullUsername;
	}
	
	
}
