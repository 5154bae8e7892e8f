// Stand-in for the platform's server machine record (not in this repo): name, admin URL, last heartbeat.
package com.esri.arcgis.carbon.admin.machines;

import com.esri.arcgis.carbon.common.JSONSerializable;

import org.json.JSONObject;

public class ServerMachine implements JSONSerializable {
	private final String machineName;
	private final String adminURL;
	private long lastHeartbeat;

	public ServerMachine(String machineName, String adminURL) { this.machineName = machineName; this.adminURL = adminURL; }

	public static ServerMachine fromJSON(JSONObject o) {
		ServerMachine m = new ServerMachine(o.getString("machineName"), o.getString("adminURL"));
		m.lastHeartbeat = o.optLong("lastHeartbeat");
		return m;
	}

	public JSONObject toJSON() { return new JSONObject().put("machineName", machineName).put("adminURL", adminURL).put("lastHeartbeat", lastHeartbeat); }

	public String getMachineName() { return machineName; }
	public String getAdminURL() { return adminURL; }
	public long getLastHeartbeat() { return lastHeartbeat; }
	public void setLastHeartbeat(long lastHeartbeat) { this.lastHeartbeat = lastHeartbeat; }
}
