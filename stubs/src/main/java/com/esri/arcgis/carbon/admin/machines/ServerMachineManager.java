// Stand-in for the platform's machine manager (not in this repo): the machines of the config store and their heartbeats.
package com.esri.arcgis.carbon.admin.machines;

import com.esri.arcgis.carbon.admin.AdminException;
import com.esri.arcgis.carbon.admin.AdminProperties;
import com.esri.arcgis.carbon.admin.SiteManager;
import com.esri.arcgis.carbon.admin.store.ConfigStore;
import com.esri.arcgis.carbon.admin.util.ServerIPUtil;

import java.util.ArrayList;

public class ServerMachineManager {
	private ConfigStore configStore;

	public void init(ConfigStore configStore, SiteManager siteManager) { this.configStore = configStore; }

	public ArrayList<ServerMachine> getAllServerMachines() { return configStore.getAllServerMachines(); }

	public ArrayList<String> getAllServerMachinesNames() {
		ArrayList<String> names = new ArrayList<>();
		for (ServerMachine m : getAllServerMachines()) names.add(m.getMachineName());
		return names;
	}

	public ServerMachine getServerMachine(String name) {
		ServerMachine m = configStore.getServerMachine(name);
		if (m == null) throw new AdminException("Machine '" + name + "' is not part of the site.");
		return m;
	}

	public void writeHeartBeat() {
		ServerMachine m = configStore.getServerMachine(com.esri.arcgis.carbon.common.IPUtil.getFQLocalHost());
		if (m == null) return;
		m.setLastHeartbeat(System.currentTimeMillis());
		configStore.putServerMachine(m);
	}

	/** Unregisters the machines whose last heartbeat is older than three heartbeat intervals. */
	public void processServerMachinesHeartbeatCheck() {
		long limit = 3 * 60000L * Long.parseLong(AdminProperties.get("MACHINE_HEARTBEAT_INTERVAL_MINS"));
		for (ServerMachine m : getAllServerMachines()) {
			if (!ServerIPUtil.isLocalHost(m.getMachineName()) && System.currentTimeMillis() - m.getLastHeartbeat() > limit)
				configStore.removeServerMachine(m.getMachineName());
		}
	}

	public void unregisterMachineLocal() { configStore.removeServerMachine(com.esri.arcgis.carbon.common.IPUtil.getFQLocalHost()); }
}
