/*
 * Holds the settings for publishing a geodata service and works out its service name from either a
 * file path or an SDE connection string. getName picks the source from sdeConnection and
 * connectionType, then adds the inherited folder as a prefix unless the folder is null, "/" or
 * empty. Two static strings, the default record count and the SDE name prefix, are set once at
 * class load through decode. getWebCapabilities falls back to a default list when none was set.
 */
package com.esri.arcgis.manager.admin;

import com.esri.arcgis.manager.util.Util;

public class GeoDataServerPublishInfo extends PublishInfo
{

	private static final long serialVersionUID = 1L;

	public String connectionString;

	/**
	 * Taken from the static defaultMaxRecords; static initialisation finishes at class load,
	 * before any instance exists, so this field never sees it unset.
	 */
	private String maximumRecordCount = defaultMaxRecords;

	String outputDir;

	String virtualOutputDir;

	String outputDirDescription;
	
	private String filePath;
	
	boolean sdeConnection;

	private String connectionType = CONNECTION_TYPE_DATABASE;

	public static final String GEODATASERVER = "GeoDataServer";

	public static final String CONNECTION_TYPE_MAP = "map";

	/**
	 * The empty string is the default connection type; only CONNECTION_TYPE_MAP changes which
	 * branch getName takes.
	 */
	public static final String CONNECTION_TYPE_DATABASE = "";

	private static final String sdePrefix;

	public static final String DEFAULTCAPABILITIES = "Query,Extraction";

	private String dataFrame;

	public static final String ACTIVEDATAFRAME = "Active Data Frame";
	
	private static final String defaultMaxRecords;

	static
	{
		defaultMaxRecords = decode("");
		sdePrefix = decode("");
	}

	/**
	 * Decodes an obfuscated string by XOR-ing each character
	 * with a key chosen by its position.
	 */
	private static String decode(String encoded)
	{
		char[] charArray = encoded.toCharArray();
		for (int i = 0; i < charArray.length; i++)
		{
			int key;
			switch (i % 5)
			{
				case 0:  key = 114; break;
				case 1:  key = 82; break;
				case 2:  key = 122; break;
				case 3:  key = 38; break;
				default: key = 52; break;
			}
			charArray[i] = (char)(charArray[i] ^ key);
		}
		return new String(charArray).intern();
	}

	@Override
	public String getName()
	{
		// File-path naming applies to non-SDE services and to SDE services whose connection type
		// is map. The connection type is read only when sdeConnection is true, and a null
		// connection type then throws NullPointerException.
		if (!sdeConnection || connectionType.equals(CONNECTION_TYPE_MAP))
		{
			if (filePath != null)
			{
				String name = null;
				// Inside this block name is a local variable. An unset or empty field means the
				// name comes from the file name, so "D:/gdb/Wisconsin.sde" with folder "geo" gives
				// "geo/Wisconsin".
				if (this.name == null || this.name.equals(""))
				{
					String actualPath = filePath;
					//get a meaningful service name from path string i.e. Wisconsin.sde would be Wisconsin.
					String displayName;
					if (filePath.indexOf("/") < 0)
					{
						int fileStartPos = filePath.lastIndexOf("\\");
						displayName = filePath.substring(fileStartPos + 1);
					}
					else
					{
						int fileStartPos = filePath.lastIndexOf("/");
						displayName = filePath.substring(fileStartPos + 1);
						if (sharedCounter != 0)
						{
							//note the slash is reversed
							fileStartPos = filePath.lastIndexOf("\\");
							displayName = filePath.substring(fileStartPos + 1);
						}
					}
					// Without a folder, the file name keeps its extension.
					if(folder==null)
					{
						return displayName;
					}
					if (displayName.lastIndexOf(".") != -1)
					{
						displayName = displayName.substring(0,
								displayName.lastIndexOf("."));
					}
					if (folder.equals("/") || folder.equals(""))
					{
						return displayName;
					}
					name = displayName;
					return folder + "/" + name;
				}
				if (folder == null)
				{
					return this.name;
				}
				if (folder.equals("/") || folder.equals(""))
				{
					return this.name;
				}
				return folder + "/" + this.name;
			}
			else
			{
				// With no file path this is the field, returned without the folder prefix.
				return name;
			}
		}
		else
		{
			String name;
			if (this.name == null || (this.name != null && this.name.equals("")))
			{
				// The first element parsed from the connection string, after sdePrefix, becomes
				// the default name.
				String[] names = Util.parseSDEConnectionString(connectionString);
				name = sdePrefix + names[0];
			}
			else
			{
				name = this.name;
			}
			// The same folder rule then applies: null, "/" or empty means no prefix.
			if (folder == null)
			{
				return name;
			}
			if (folder.equals("/") || folder.equals(""))
			{
				return name;
			}
			else
			{
				return folder + "/" + name;
			}
		}
	}

	@Override
	public String getType()
	{
		return GEODATASERVER;
	}

	public void setConnectionString(String connectionString)
	{
		this.connectionString = connectionString;
	}

	public String getConnectionString()
	{
		return connectionString;
	}

	public String getOutputDir()
	{
		return outputDir;
	}

	public void setOutputDir(String outputDir)
	{
		this.outputDir = outputDir;
	}

	public String getOutputDirDescription()
	{
		return outputDirDescription;
	}

	public void setOutputDirDescription(String outputDirDescription)
	{
		this.outputDirDescription = outputDirDescription;
	}

	public String getVirtualOutputDir()
	{
		return virtualOutputDir;
	}


	public boolean isSdeConnection()
	{
		return sdeConnection;
	}

	public String getFilePath()
	{
		return filePath;
	}

	public String getConnectionType()
	{
		return connectionType;
	}

	public String getMaximumRecords()
	{
		return maximumRecordCount;
	}

	public String getDataFrame()
	{
		return dataFrame;
	}

	public void setVirtualOutputDir(String virtualOutputDir)
	{
		this.virtualOutputDir = virtualOutputDir;
	}

	public void setSdeConnection(boolean sdeConnection)
	{
		this.sdeConnection = sdeConnection;
	}

	public void setFilePath(String filePath)
	{
		this.filePath=filePath;
	}

	public void setConnectionType(String connectionType)
	{
		this.connectionType=connectionType;
	}

	public void setDataFrame(String dataFrame)
	{
		this.dataFrame=dataFrame;
	}

	public void setMaximumRecordCount(String maximumRecordCount)
	{
		this.maximumRecordCount=maximumRecordCount;
	}

	@Override
	public String getWebCapabilities()
	{
		if(webCapabilities==null)
		{
			// Only null triggers the default; an empty string set by the caller is returned
			// unchanged.
			return DEFAULTCAPABILITIES;
		}
		return webCapabilities;
	}

}
