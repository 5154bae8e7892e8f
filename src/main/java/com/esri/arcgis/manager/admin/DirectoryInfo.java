package com.esri.arcgis.manager.admin;

import java.io.Serializable;

/**
* Provides directory information about an ArcGIS Server. 
**/
public class DirectoryInfo implements Serializable
{

	private static final long serialVersionUID = 1L;

	String path;

	String description;

	String url;

	int cleaningMode = -1;

	int maxFileAge;

	private int type;

	final public static int esriSDCAbsolute = 1;

	final public static int esriSDCNone = 2;

	final public static int esriSDCSliding = 3;

	/**
	* The directory is a cache directory.
	**/
	final public static int esriSDTypeCache = 1;

	/**
	* The directory is a jobs directory.
	**/
	final public static int esriSDTypeJobs = 2;

	/**
	* The directory is an output directory.
	**/
	final public static int esriSDTypeOutput = 0;

	/**
	* The directory is an input directory.
	**/
	final public static int esriSDTypeinput = 4;

	/**
	* The directory is an index directory.
	**/
	final public static int esriSDTypeIndex = 3;

	/**
	 * Sets cleaning mode for cached items stored in the cache.
	 * @see #esriSDCAbsolute
	 * @see #esriSDCNone
	 * @see #esriSDCSliding
	 */
	public void setCleaningMode(int cleaningMode)
	{
		this.cleaningMode = cleaningMode;
	}
	
	/**
	 * Gets cleaning mode for cached items stored in the cache.
	 * @return the cleaning mode
	 * @see #esriSDCAbsolute
	 * @see #esriSDCNone
	 * @see #esriSDCSliding
	 */
	public int getCleaningMode()
	{
		return cleaningMode;
	}

	/**
	 * Sets age for timed out cached items.
	 * @param maxFileAge the maxFileAge to set
	 */
	public void setMaxFileAge(int maxFileAge)
	{
		this.maxFileAge = maxFileAge;
	}

	/**
	 * Gets age for timed out cached items.
	 * @return the maxFileAge
	 */
	public int getMaxFileAge()
	{
		return maxFileAge;
	}

	/**
	 * Gets path to directory item.
	 * @return the path
	 */
	public String getPath()
	{
		return path;
	}

	/**
	 * Sets path to directory item.
	 * @param path the path to set
	 */
	public void setPath(String path)
	{
		this.path = path;
	}

	/**
	 * Gets description of directory item.
	 * @return the description
	 */
	public String getDescription()
	{
		return description;
	}

	/**
	 * Gets type of directory item.
	 * @return the item type
	 * @see #esriSDTypeCache
	 * @see #esriSDTypeinput
	 * @see #esriSDTypeJobs
	 * @see #esriSDTypeIndex
	 * @see #esriSDTypeOutput
	 */
	public int getType()
	{
		return type;
	}

	/**
	 * Sets description of directory item.
	 * @param description the description to set
	 */
	public void setDescription(String description)
	{
		this.description = description;
	}

	/**
	 * Sets type of directory item.
	 * @param type the item type to set
	 * @see #esriSDTypeCache
	 * @see #esriSDTypeinput
	 * @see #esriSDTypeJobs
	 * @see #esriSDTypeIndex
	 * @see #esriSDTypeOutput
	 */
	public void setType(int type)
	{
		this.type = type;
	}

	/**
	 * Gets URL of the directory.
	 * @return the URL
	 */
	public String getURL()
	{
		return url;
	}

	/**
	 * Sets URL of the directory.
	 * @param url the URL to set
	 */
	public void setURL(String url)
	{
		this.url = url;
	}

}
