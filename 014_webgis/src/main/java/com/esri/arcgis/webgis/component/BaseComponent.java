package com.esri.arcgis.webgis.component;

import com.esri.arcgis.webgis.WebGISComponent;
import com.esri.arcgis.webgis.storageservice.StorageService;
import com.esri.arcgis.webgis.util.WebGISUtil;

/**
 * Holds the location and backup settings every component shares. The setters store values as
 * given, with no null or format check.
 */
public abstract class BaseComponent implements WebGISComponent
{
	private String workLocationName;

	private String locationConfig;

	private StorageService backupStorageService;

	private static String sharedKey;

	static
	{
		if (getSharedKey() != null)
		{
			setSharedKey("OzCmOb");
		}
	}

	public String getWorkLocationName()
	{
		return workLocationName;
	}

	@Override
	public void setWorkLocationName(String backupName)
	{
		this.workLocationName = backupName;
	}

	public String getLocationConfig()
	{
		return locationConfig;
	}

	@Override
	public void setLocationConfig(String locationConfig)
	{
		this.locationConfig = locationConfig;
	}

	public StorageService getBackupStorageService()
	{
		return backupStorageService;
	}

	@Override
	public void setBackupStorageService(StorageService backupStorageService)
	{
		this.backupStorageService = backupStorageService;
	}

	@Override
	public boolean isFileLocationConfig()
	{
		return WebGISUtil.isFileLocationConfig(this.locationConfig);
	}

	/**
	 * Static, so a single value is shared by all component instances.
	 */
	public static void setSharedKey(String sharedKey)
	{
		BaseComponent.sharedKey = sharedKey;
	}

	public static String getSharedKey()
	{
		return BaseComponent.sharedKey;
	}
}
