package com.esri.arcgis.manager;

import com.esri.arcgis.manager.applications.GisServer;

/**
 * Define ArcGIS VERSION, BUILD, RELEASE_VERSION Versioning Infomation.
 */
public class Version
{
	/** Labels the current ArcGIS major version number as an integer. */
	public static final int   MAJOR_VERSION	= 0;
	
	/** Labels the current ArcGIS minor version number as an integer. */
	public static final int   MINOR_VERSION	= 0;
	
	/** Labels the current ArcGIS maintenance version number as an integer. */
	public static final int   REVISION     	= 0;
	
	/** The build number of each ArcGIS release. */
	public static final int   BUILD_NUMBER  = 0;
	
	/** The version of ArcGIS software powering this application. */
	public static final String VERSION    	= String.valueOf(MAJOR_VERSION) + 
									 		"" + 
									 		String.valueOf(MINOR_VERSION) + 
									 		"" + 
									 		String.valueOf(REVISION);
	
	/** The build of ArcGIS software powering this application. */
	public static final String BUILD 		= String.valueOf(BUILD_NUMBER);
	
	/** The Release version of ArcGIS software powering this application. */
	public static final String RELEASE_VERSION	= VERSION;
	
	private static final String[] strings = new String[2];

	static
	{
		crypt1(new String[]{"","",}, 22, 11, 31, 63, 38);
	}

	/**
	 * Decodes the two obfuscated strings into {@link #strings}
	 * by XOR-ing each character with a key chosen by its position.
	 */
	private static void crypt1(String [] args, int d1, int d2, int d3, int d4, int d5)
	{
		char[] charArray = args[0].toCharArray();
		int arrayLength = charArray.length;
		for(int i=0; i<arrayLength; i++)
		{
			int dk;
			switch (i % 5)
			{
				case 0:  dk = d5; break;
				case 1:  dk = d2; break;
				case 2:  dk = d3; break;
				case 3:  dk = d4; break;
				default: dk = d1; break;
			}
			charArray[i] = (char)(charArray[i] ^ dk);
		}
		String newStr = new String(charArray).intern();
		strings[0] = newStr;charArray = args[1].toCharArray();		arrayLength = charArray.length;
		for(int i=0; i<arrayLength; i++)
		{
			int dk;
			switch (i % 5)
			{
				case 0:  dk = d5; break;
				case 1:  dk = d2; break;
				case 2:  dk = d3; break;
				case 3:  dk = d4; break;
				default: dk = d1; break;
			}
			charArray[i] = (char)(charArray[i] ^ dk);
		}
		newStr = new String(charArray).intern();
		strings[1] = newStr;
	}

	/**
	 * Print the Version and the Build of ArcGIS to the console.
	 * @param args program paramaters	
	 */
	public static void main(String[] args)
	{
		boolean debugEnabled = ManagerException.debugEnabled;
		
		System.out.println(strings[1] + RELEASE_VERSION);
		System.out.println(strings[0] + BUILD);
		if(debugEnabled)
		{
			GisServer.sharedCounter++;
		}
	}
}
