// Stand-in for the platform's site security manager (not in this repo): security configuration of the config store.
package com.esri.arcgis.carbon.admin.security;

import com.esri.arcgis.carbon.admin.SiteManager;
import com.esri.arcgis.carbon.admin.machines.ServerMachine;
import com.esri.arcgis.carbon.admin.store.ConfigStore;
import com.esri.arcgis.carbon.admin.util.PathFinder;
import com.esri.arcgis.carbon.admin.util.ServerIPUtil;
import com.esri.arcgis.carbon.logging.Logger;
import com.esri.arcgis.carbon.logging.LoggerFactory;

public class SiteSecurityManager {
	protected Logger logger = LoggerFactory.getAdminLogger(PathFinder.getDefaultLogsDir(), PathFinder.getEtcDir(), PathFinder.getDefaultStatsDir());
	private ConfigStore configStore;

	public void init(ConfigStore configStore, SiteManager siteManager) { this.configStore = configStore; }

	public SecurityConfig getSecurityConfig() { return configStore.getSecurityConfig(); }

	public boolean isServerFederated() { return getSecurityConfig().getServerRole() != ServerRole.STANDALONE; }

	/** Stores the configuration; every other machine of the site reads it from the shared store. */
	public void notifyMachinesOfUpdatedSecurityConfig(SecurityConfig config) {
		configStore.putSecurityConfig(config);
		for (ServerMachine m : configStore.getAllServerMachines()) {
			if (!ServerIPUtil.isLocalHost(m.getMachineName())) logger.debug("Security configuration updated for " + m.getMachineName());
		}
	}
}
