// Stand-in for the platform's config-store factory (not in this repo): the connection file <etc>/config-store-connection.json.
package com.esri.arcgis.carbon.admin.store;

import com.esri.arcgis.carbon.admin.AdminLogCode;
import com.esri.arcgis.carbon.admin.util.PathFinder;
import com.esri.arcgis.carbon.common.FileUtil;

import java.io.File;

public class ConfigStoreFactory {

	public static File getConnectionFile() { return new File(PathFinder.getEtcDir(), "config-store-connection.json"); }

	public static boolean isConnected() { return getConnectionFile().exists(); }

	public static ConfigStoreConnection getConfigStoreConnection() {
		if (!isConnected()) throw new NotConnectedException();
		try {
			return ConfigStoreConnection.fromJSONString(FileUtil.readFileAsString(getConnectionFile().getPath()));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static void writeConnectionToDisk(ConfigStoreConnection conn) {
		try {
			FileUtil.writeStringToFile(getConnectionFile().getPath(), conn.toString(), true);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static void markSiteStatusInConnection(String status) {
		ConfigStoreConnection conn = getConfigStoreConnection();
		conn.setStatus(status);
		writeConnectionToDisk(conn);
	}

	public static void deleteConnectionFromDisk() {
		File f = getConnectionFile();
		if (f.exists() && !f.delete()) throw new RuntimeException(AdminLogCode.ERROR_DELETING_CONFIG_STORE_CONN_FILE.message());
	}
}
