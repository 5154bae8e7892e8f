/*
 * Holds the connection, credential and backup settings that every component shares, and the logic
 * that uses them. baseJSON writes these fields to the config JSON and readBaseJSON reads them
 * back, so the keys and value forms of the two must stay in step. copyTo carries every instance
 * field into another component. generateToken posts the admin credentials, plus optional web-tier
 * basic authentication, to the component's token endpoint. The shared key is a static field, so
 * one value serves every component in the process.
 */
package com.esri.arcgis.webgis.component;

import com.esri.arcgis.webgis.BackupRestoreMode;
import com.esri.arcgis.webgis.WebAuthConfiguration;
import com.esri.arcgis.webgis.WebGISComponent;
import com.esri.arcgis.webgis.WebGISConstants;
import com.esri.arcgis.webgis.WebGISRequestType;
import com.esri.arcgis.webgis.storageservice.StorageService;
import com.esri.arcgis.webgis.util.HttpUtil;
import com.esri.arcgis.webgis.util.WebGISUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public abstract class BaseComponent implements WebGISComponent
{
	protected String adminUrl;

	protected String publicUrl;

	protected String adminUser;

	protected String password;

	/**
	 * Sent as the expiration form field by generateToken; copied by copyTo but not written to the
	 * config JSON.
	 */
	protected int expiration = 60;

	protected String version;

	protected String backupLocation;

	protected BackupRestoreMode backupRestoreMode;

	/**
	 * Written to the config JSON as a number and read back as 0 when absent; setBackupRestoreMode
	 * sets it together with the mode.
	 */
	protected long baseBackupTimeStamp;

	/** How to pass a web tier in front of the component, or null. */
	protected WebAuthConfiguration webAuth;

	private String workLocationName;

	private String locationConfig;

	private StorageService backupStorageService;

	/**
	 * Static, so all components see the same value, and copyTo does not touch it.
	 */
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
		// locationConfig stays null until setLocationConfig is called, and is passed on as is.
		return WebGISUtil.isFileLocationConfig(this.locationConfig);
	}

	public static void setSharedKey(String sharedKey)
	{
		BaseComponent.sharedKey = sharedKey;
	}

	public static String getSharedKey()
	{
		return BaseComponent.sharedKey;
	}

	@Override
	public String getAdminUrl()
	{
		return adminUrl;
	}

	@Override
	public String getPublicUrl()
	{
		return publicUrl;
	}

	/**
	 * The URL that pairs a live component with the one in a backup: the public URL, else the
	 * admin URL.
	 */
	@Override
	public String getMappingUrl()
	{
		return publicUrl != null && !publicUrl.isEmpty() ? publicUrl : adminUrl;
	}

	@Override
	public String getAdminUser()
	{
		return adminUser;
	}

	@Override
	public String getPassword()
	{
		return password;
	}

	@Override
	public String getBackupLocation()
	{
		return backupLocation;
	}

	@Override
	public BackupRestoreMode getBackupRestoreMode()
	{
		return backupRestoreMode;
	}

	@Override
	public long getBaseBackupTimeStamp()
	{
		return baseBackupTimeStamp;
	}

	@Override
	public long getBaseBackupTimeStamp(WebGISRequestType type)
	{
		// The request type does not change the result here; it returns the same stamp as the
		// no-argument form.
		return baseBackupTimeStamp;
	}

	@Override
	public boolean isReadOnly()
	{
		// Every component is writable unless a subclass overrides this.
		return false;
	}

	@Override
	public String toString()
	{
		// Uses getMappingUrl, so the public URL shows when it is set.
		return getProductName() + " " + getMappingUrl();
	}

	/**
	 * Asks the component's token service (adminUrl/generateToken) for a token with the admin user
	 * and password; the referer goes along as client and header.
	 */
	@Override
	public String generateToken(String referer) throws Exception
	{
		// Null credentials and referer become "", so no form value is ever null.
		Map<String, String> form = new HashMap<String, String>();
		form.put("username", adminUser == null ? "" : adminUser);
		form.put("password", password == null ? "" : password);
		form.put("client", "referer");
		form.put("referer", referer == null ? "" : referer);
		form.put("expiration", String.valueOf(expiration));
		form.put("f", "json");
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("Referer", referer == null ? "" : referer);
		headers.put(WebGISConstants.X_ESRI_REQUEST_ID, WebGISConstants.RANDOM_REQUEST_ID);
		if (webAuth != null && webAuth.getUsername() != null)
		{
			// a web tier with basic authentication in front of the component
			String account = (webAuth.getDomain() == null ? "" : webAuth.getDomain() + "\\") + webAuth.getUsername();
			headers.put("Authorization", "Basic " + java.util.Base64.getEncoder().encodeToString(
					(account + ":" + webAuth.getPassword()).getBytes(java.nio.charset.StandardCharsets.UTF_8)));
		}
		JSONObject reply = HttpUtil.httpPost(adminUrl + "/generateToken", form, headers);
		// Gives null both when no reply comes back and when the reply has no token field.
		return reply == null ? null : reply.optString("token", null);
	}

	/** The fields every component writes into the config JSON. */
	protected JSONObject baseJSON()
	{
		JSONObject json = new JSONObject();
		// putOpt is used only for optional fields, so version and backup location are left out
		// when null.
		json.put(WebGISConstants.WEBGIS_ADMINURL, adminUrl);
		json.put(WebGISConstants.WEBGIS_URL, publicUrl);
		// getComponentType() must not return null, or this throws.
		json.put(WebGISConstants.WEBGIS_COMPONENT_TYPE, getComponentType().getName());
		json.putOpt(WebGISConstants.WEBGIS_VERSION, version);
		json.putOpt(WebGISConstants.WEBGIS_BACKUP_LOCATION, backupLocation);
		if (backupRestoreMode != null)
		{
			// Stored by enum name so readBaseJSON can rebuild it with valueOf.
			json.put(WebGISConstants.WEBGIS_BACKUP_RESTORE_MODE, backupRestoreMode.name());
		}
		json.put(WebGISConstants.WEBGIS_TIMESTAMP, baseBackupTimeStamp);
		return json;
	}

	/** Reads the fields of {@link #baseJSON()}. */
	protected void readBaseJSON(JSONObject json)
	{
		// The URLs keep their current values when the keys are missing, while version and backup
		// location are reset to null.
		adminUrl = json.optString(WebGISConstants.WEBGIS_ADMINURL, adminUrl);
		publicUrl = json.optString(WebGISConstants.WEBGIS_URL, publicUrl);
		version = json.optString(WebGISConstants.WEBGIS_VERSION, null);
		backupLocation = json.optString(WebGISConstants.WEBGIS_BACKUP_LOCATION, null);
		String mode = json.optString(WebGISConstants.WEBGIS_BACKUP_RESTORE_MODE, "");
		// Missing or empty gives null; any other text must match a constant name exactly, or
		// valueOf throws IllegalArgumentException.
		backupRestoreMode = mode.isEmpty() ? null : BackupRestoreMode.valueOf(mode);
		baseBackupTimeStamp = json.optLong(WebGISConstants.WEBGIS_TIMESTAMP, 0L);
	}

	/** Copies the shared fields into another component (used by the update methods). */
	protected <T extends BaseComponent> T copyTo(T other)
	{
		// Fields are assigned by reference, so both components share the same webAuth and storage
		// service objects.
		other.adminUrl = adminUrl;
		other.publicUrl = publicUrl;
		other.adminUser = adminUser;
		other.password = password;
		other.expiration = expiration;
		other.version = version;
		other.backupLocation = backupLocation;
		other.backupRestoreMode = backupRestoreMode;
		other.baseBackupTimeStamp = baseBackupTimeStamp;
		other.webAuth = webAuth;
		// Private fields are not reachable through the type variable T, so they go through the
		// setters.
		other.setWorkLocationName(workLocationName);
		other.setLocationConfig(locationConfig);
		other.setBackupStorageService(backupStorageService);
		return other;
	}

	/** Sets the mode and base time stamp of a run (the front controller calls it). */
	public void setBackupRestoreMode(BackupRestoreMode mode, long baseTimeStamp)
	{
		// Mode and time stamp are set together so a run never has one without the other.
		this.backupRestoreMode = mode;
		this.baseBackupTimeStamp = baseTimeStamp;
	}
}
