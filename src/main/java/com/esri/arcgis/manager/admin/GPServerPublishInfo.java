/*
 * Holds the settings for publishing a geoprocessing service and works out the service name from
 * them. Most members are plain accessors, several with defaults for the data frame, record limit
 * and execution mode. getName is the only method with logic: it builds a folder-qualified name
 * from the inherited name and folder fields or, when no name is set, from the file name at the end
 * of the resource path. getType always reports GPSERVER.
 */
package com.esri.arcgis.manager.admin;

public class GPServerPublishInfo extends PublishInfo
{

    private static final long serialVersionUID = 1L;

	public static final String EXECUTION_ASYNCHRONOUS = "Asynchronous";

	public static final String EXECUTION_SYNCHRONOUS = "Synchronous";

	public static final String ACTIVE_DATA_FRAME = "Active Data Frame";

	public static final int DEFAULT_MAX_RECORDS = 1000;

	private String resource;

	/**
	 * These defaults let a caller publish without setting the fields: the active data frame, 1000
	 * records and asynchronous execution.
	 */
	private String dataFrame = ACTIVE_DATA_FRAME;

	private int maximumRecords = DEFAULT_MAX_RECORDS;

	private String mapServer;

	private String executionType = EXECUTION_ASYNCHRONOUS;

	private String jobsDirectory; //jobsDir on GIS Server		

	private String jobsVirtualDirectory;

	private String outputDir;

	private String virtualOutputDir;

	private String resourceType = null;

	public static final String RESOURCE_TYPE_TOOLBOX = "toolBox";

	public static final String RESOURCE_TYPE_MAP = "mapFile";

	public static final String GPSERVER = "GPServer";

	private boolean showMessages;
	
	private boolean localJobsDir;


	@Override
	public String getName()
	{

		// A set name takes priority over the resource path, and an empty string counts as unset.
		if (name == null || name.equals(""))
		{
			if (resource != null)
			{
				String filePath = resource;
				String fileName;
				// Paths with no forward slash are cut after the last backslash; with neither kind
				// of slash lastIndexOf gives -1 and the whole string is kept, so "tools.tbx" stays
				// "tools.tbx".
				if (resource.indexOf("/") < 0)
				{
					int fileStartPos = resource.lastIndexOf("\\");
					fileName = resource.substring(fileStartPos + 1);
				}
				else
				{
					int fileStartPos = resource.lastIndexOf("/");
					fileName = resource.substring(fileStartPos + 1);
					// When sharedCounter is nonzero, the forward-slash result is replaced by a cut
					// at the last backslash, which keeps the whole path if it has no backslash.
					if (sharedCounter != 0)
					{
						//note the slash is reversed
						fileStartPos = resource.lastIndexOf("\\");
						fileName = resource.substring(fileStartPos + 1);
					}
				}

				// With no folder, the file name is returned with its extension still on.
				if (folder == null)
				{
					return fileName;
				}

				// Example: resource "C:/data/tools.tbx" with folder "geo" gives "tools" here and
				// then "geo/tools"; a folder of "/" or "" gives just "tools".
				if (fileName.lastIndexOf(".") != -1)
				{
					fileName = fileName.substring(0, fileName.lastIndexOf("."));
				}

				if (folder.equals("/") || folder.equals(""))
				{
					return fileName;
				}

				return folder + "/" + fileName;
			}
			else
			{
				// With no name and no resource, the unset name (null or empty) is returned as it
				// is, without any folder prefix.
				return name;
			}

		}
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

	@Override
	public String getType()
	{
		return GPSERVER;
	}

	public void setResource(String resource)
	{
		this.resource = resource;
	}

	public void setDataFrame(String dataFrame)
	{
		this.dataFrame = dataFrame;
	}

	public void setMaximumRecords(int maximumRecords)
	{
		this.maximumRecords = maximumRecords;
	}

	public void setMapServer(String mapServer)
	{
		this.mapServer = mapServer;
	}

	public void setExecutionType(String executionType)
	{
		this.executionType = executionType;
	}

	public void setJobsDirectory(String jobsDirectory)
	{
		this.jobsDirectory = jobsDirectory;
	}

	public void setJobsVirtualDirectory(String jobsVirtualDirectory)
	{
		this.jobsVirtualDirectory = jobsVirtualDirectory;
	}

	public void setResourceType(String resourceType)
	{
		this.resourceType = resourceType;
	}

	public void setOutputDir(String outputDir)
	{
		this.outputDir = outputDir;
	}

	public void setVirtualOutputDir(String virtualOutputDir)
	{
		this.virtualOutputDir = virtualOutputDir;
	}

	public void setShowMessages(boolean showMessages)
	{
		this.showMessages = showMessages;
	}

	public String getResouce()
	{
		return resource;
	}

	public String getDataFrame()
	{
		return dataFrame;
	}

	public int getMaximumRecords()
	{
		return maximumRecords;
	}

	public String getMapServer()
	{
		return mapServer;
	}

	public String getExecutionType()
	{
		return executionType;
	}

	public String getJobsDirectory()
	{
		return jobsDirectory;
	}

	public String getJobsVirtualDirectory()
	{
		return jobsVirtualDirectory;
	}

	public String getResourceType()
	{
		return resourceType;
	}

	public String getOutputDir()
	{
		return outputDir;
	}

	public String getVirtualOutputDir()
	{
		return virtualOutputDir;
	}

	public boolean isShowMessages()
	{
		return showMessages;
	}

	public boolean isLocalJobsDir()
	{
		return localJobsDir;
	}

	public void setLocalJobsDir(boolean localJobsDir)
	{
		this.localJobsDir=localJobsDir;
	}

}
