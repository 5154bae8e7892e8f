// Stand-in for the platform's config-store connection (not in this repo): kind, class, location and site status,
// read from and written as JSON (the connection file <etc>/config-store-connection.json).
package com.esri.arcgis.carbon.admin.store;

import com.esri.arcgis.carbon.common.JSONSerializable;
import com.esri.arcgis.carbon.persistence.ConfigPersistenceType;

import org.json.JSONObject;

public class ConfigStoreConnection implements JSONSerializable {
	private ConfigPersistenceType type = ConfigPersistenceType.FILESYSTEM;
	private String className;
	private String connectionString;
	private String localRepositoryPath;
	private String status;

	public static ConfigStoreConnection fromJSONString(String json) {
		if (json == null) throw new NotConnectedException("No configuration store connection was given.");
		JSONObject o = new JSONObject(json);
		ConfigStoreConnection c = new ConfigStoreConnection();
		c.type = ConfigPersistenceType.valueOf(o.optString("type", "FILESYSTEM"));
		c.className = o.optString("className", null);
		c.connectionString = o.getString("connectionString");
		c.localRepositoryPath = o.optString("localRepositoryPath", null);
		c.status = o.optString("status", null);
		return c;
	}

	public JSONObject toJSON() {
		return new JSONObject().put("type", type.name()).putOpt("className", className).put("connectionString", connectionString)
				.putOpt("localRepositoryPath", localRepositoryPath).putOpt("status", status);
	}

	@Override
	public String toString() { return toJSON().toString(2); }

	public void setConfigPersistenceType(ConfigPersistenceType type) { this.type = type; }
	public ConfigPersistenceType getConfigPersistenceType() { return type; }
	public void setClassName(String className) { this.className = className; }
	public String getClassName() { return className; }
	public void setConnectionString(String connectionString) { this.connectionString = connectionString; }
	public String getConnectionString() { return connectionString; }
	public void setStatus(String status) { this.status = status; }
	public String getStatus() { return status; }
}
