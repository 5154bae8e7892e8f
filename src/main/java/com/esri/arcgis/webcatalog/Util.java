package com.esri.arcgis.webcatalog;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * <p>
 * This class holds utily fuctions.
 */
public class Util
{
	/**
	 * <p>
	 * Loads a Properties schema from a specified file.
	 * @param propFile: The location of a properties file.
	 */
	public static Properties getProperties(File propFile)
	{
		// If loading throws, the error is printed and an empty or partly loaded Properties is
		// returned rather than null.
		Properties prop = new Properties();
		FileInputStream fi = null;
		try
		{
			fi = new FileInputStream(propFile);
			prop.load(fi);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (fi != null)
			{
				try
				{
					fi.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
		return prop;
	}


}
