// Stand-in for the platform's new-site defaults (not in this repo): config store and server directories under
// <home>/usr, log settings.
package com.esri.arcgis.carbon.admin;

import com.esri.arcgis.carbon.admin.store.ConfigStoreConnection;
import com.esri.arcgis.carbon.admin.system.ServerDirectory;
import com.esri.arcgis.carbon.admin.system.ServerDirectoryType;
import com.esri.arcgis.carbon.admin.util.PathFinder;
import com.esri.arcgis.carbon.persistence.impl.filesystem.FSConfigPersistence;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

public class CreateNewSiteDefaults {

	public ConfigStoreConnection getConfigStoreConnection() {
		ConfigStoreConnection c = new ConfigStoreConnection();
		c.setClassName(FSConfigPersistence.class.getName());
		c.setConnectionString(PathFinder.getDefaultRootDir() + File.separator + "config-store");
		return c;
	}

	public JSONObject getLogConfig() {
		return new JSONObject().put("logDir", PathFinder.getDefaultLogsDir()).put("logLevel", "WARNING").put("maxLogFileAge", 90);
	}

	public ServerDirectory[] getDirectories() {
		String root = PathFinder.getDefaultRootDir() + File.separator + "directories" + File.separator;
		return new ServerDirectory[] { new ServerDirectory("arcgisworkspace", root + "arcgisworkspace", ServerDirectoryType.WORKSPACE),
				new ServerDirectory("arcgisjobs", root + "arcgisjobs", ServerDirectoryType.JOBS),
				new ServerDirectory("arcgissystem", root + "arcgissystem", ServerDirectoryType.SYSTEM),
				new ServerDirectory("arcgisoutput", root + "arcgisoutput", ServerDirectoryType.OUTPUT) };
	}

	public JSONObject toJSON() {
		JSONArray dirs = new JSONArray();
		for (ServerDirectory d : getDirectories()) dirs.put(new JSONObject().put("name", d.getName()).put("path", d.getPath()).put("type", d.getType().name()));
		return new JSONObject().put("configStoreConnection", getConfigStoreConnection().toJSON()).put("directories", dirs).put("logSettings", getLogConfig());
	}
}
