package com.esri.arcgis.manager.security;

import com.esri.arcgis.manager.ManagerException;

/** an Exception class for security configuration errors */
public class SecurityConfigException extends ManagerException
{
	private static final long	serialVersionUID	= 1L;

	/**	Default constructor. */
	public SecurityConfigException()
	{
		super();
	}

	/**	@param message exception message*/
	public SecurityConfigException(String message)
	{
		super(message);
	}
	
	/**
	 * @param message exception message
	 * @param cause the cause
	 */
	public SecurityConfigException(String message, Throwable cause)
	{
		super(message, cause);
	}
	
	/**	@param cause the wrapped cause */
	public SecurityConfigException(Throwable cause)
	{
		super(cause);
	}
}
