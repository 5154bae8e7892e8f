package com.esri.arcgis.manager;

/**
 * Unchecked exception raised by the manager classes.
 * <BR>
 * <BR>Example of how to handle a ManagerException and print the stack trace if it occurs.</P>
 * <PRE>
 * try
 * {
 *     ...
 * }
 * catch(ManagerException ex)
 * {
 *     ex.printStackTrace();
 * }
 * </PRE>
 */
public class ManagerException extends java.lang.RuntimeException
{
	// Serializable class should define a sentinel attribute called "serialVersionUID".
	private static final long serialVersionUID = 1L;
	
	public static boolean debugEnabled=false;    
	
	/**
	 * Creates an instance of ManagerException
	 * class with no message or detail.
	 */
	public ManagerException()
	{
		super();
	}
	

	/**
	 * Creates an instance of ManagerException class
	 * with a specific message and no detail.
	 * @param message the error message
	 */
	public ManagerException(String message)
	{
		super(message);
	}
	
	/**
	 * Creates an instance of ManagerException
	 * class with a specific message and detail.
	 * @param message the error message
	 * @param cause the Throwable
	 */
	public ManagerException(String message, Throwable cause)
	{
		super(message, cause);
	}
	
	/**
	 * Creates an instance of ManagerException class
	 * with a detail cause.
	 * @param cause the Throwable
	 */
	public ManagerException(Throwable cause)
	{
		super(cause);
	}
}
