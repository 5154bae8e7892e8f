/*
 * Creates config store instances and manages config-store-connection.json in the etc directory,
 * which holds a serialized connection with a status field. The file merely existing counts as
 * being connected. getConfigStoreConnection reads and parses the file, and
 * markSiteStatusInConnection reads it, sets the status and writes it back. The default connections
 * point filesystem persistence at a config-store folder under a root directory.
 */
package com.esri.arcgis.turing.admin.store;

import com.esri.arcgis.carbon.admin.AdminLogCode;
import com.esri.arcgis.carbon.admin.store.ConfigStoreConnection;
import com.esri.arcgis.carbon.admin.store.NotConnectedException;
import com.esri.arcgis.carbon.common.FileUtil;
import com.esri.arcgis.carbon.persistence.ConfigPersistenceType;
import com.esri.arcgis.carbon.persistence.impl.filesystem.FSConfigPersistence;
import com.esri.arcgis.turing.admin.util.PathFinder;

import java.io.File;
import java.nio.file.Paths;

public class TuringConfigStoreFactory {

	public static TuringConfigStore getTuringConfigStore() throws NotConnectedException {
		TuringConfigStore configStore = new TuringConfigStoreImpl();
		// The store connects using the connection file, so this throws NotConnectedException when
		// the file is absent.
		configStore.connect(TuringConfigStoreFactory.getConfigStoreConnection());
		return configStore;
	}

	public static TuringConfigStore getNewTuringConfigStore(ConfigStoreConnection conn) {
		// The conn argument is ignored, and the returned store is left unconnected, unlike the
		// store from getConfigStore.
		return new TuringConfigStoreImpl();
	}

	public static ConfigStoreConnection getConfigStoreConnection() throws NotConnectedException {
		if(!isConnected()){
			throw new NotConnectedException();
		}
		try {
			// Any failure to read or parse the file is wrapped in an unchecked RuntimeException.
			String connectionJson = FileUtil.readFileAsString(Paths.get(PathFinder.getEtcDir(), "config-store-connection.json").toString());
			return ConfigStoreConnection.fromJSONString(connectionJson);
		}catch(Exception e){
			throw new RuntimeException(e);
		}
	}

	public static ConfigStoreConnection getDefaultConfigStoreConnection(String defaultRootDir){
		ConfigStoreConnection conn = new ConfigStoreConnection();
		conn.setClassName(FSConfigPersistence.class.getName());
		// For example, the root "/data/turing" gives the absolute path
		// "/data/turing/config-store".
		conn.setConnectionString(Paths.get(defaultRootDir, "config-store").toFile().getAbsolutePath());
		conn.setConfigPersistenceType(ConfigPersistenceType.FILESYSTEM);
		return conn;
	}

	public static TuringConfigStore getConfigStore(ConfigStoreConnection conn){
		TuringConfigStore configStore = new TuringConfigStoreImpl();
		configStore.connect(conn);
		return configStore;
	}

	/**
	 * Unlike the one-argument form, this uses PathFinder's default root and leaves the persistence
	 * type unset.
	 */
	public static ConfigStoreConnection getDefaultConfigStoreConnection() {
		ConfigStoreConnection conn = new ConfigStoreConnection();
		conn.setClassName(FSConfigPersistence.class.getName());
		conn.setConnectionString(Paths.get(PathFinder.getDefaultRootDir(), "config-store").toFile().getAbsolutePath());
		return conn;
	}

	public static boolean isConnected() {
		return Paths.get(PathFinder.getEtcDir(), "config-store-connection.json").toFile().exists();
	}

	public static boolean isConnectionReady(){
		ConfigStoreConnection conn = TuringConfigStoreFactory.getConfigStoreConnection();
		// The comparison ignores case, so "READY" counts, and a null status gives false.
		return "ready".equalsIgnoreCase(conn.getStatus());
	}

	public static void writeConnectionToDisk(ConfigStoreConnection conn){
		try{
			File connectionFile = Paths.get(PathFinder.getEtcDir(), "config-store-connection.json").toFile();
			if(!connectionFile.exists()){
				connectionFile.createNewFile();
			}
			FileUtil.writeStringToFile(Paths.get(PathFinder.getEtcDir(), "config-store-connection.json").toString(), conn.toString(), true);
		}catch(Exception e){
			throw new RuntimeException(e);
		}
	}

	public static void deleteConnectionFromDisk(){
		try{
			File connectionFile = Paths.get(PathFinder.getEtcDir(), "config-store-connection.json").toFile();
			if(connectionFile.exists()){
				// A missing file is not an error. A failed delete is thrown here and then wrapped
				// again by the catch below.
				if(!connectionFile.delete()){
					throw new RuntimeException(AdminLogCode.ERROR_DELETING_CONFIG_STORE_CONN_FILE.message());
				}
			}
		}catch(Exception e){
			throw new RuntimeException(e);
		}
	}

	public static void markSiteStatusInConnection(String status) {
		// This throws NotConnectedException when the file is missing. The new status only takes
		// effect through the file rewrite that follows.
		ConfigStoreConnection conn = TuringConfigStoreFactory.getConfigStoreConnection();
		conn.setStatus(status);
		TuringConfigStoreFactory.writeConnectionToDisk(conn);
	}

	public static void reconnectConfigStore() {
		// The connection file is read twice: once to build a connected store and once for this
		// connect call. Either read throws NotConnectedException without the file, and the store
		// is not returned.
		TuringConfigStoreFactory.getTuringConfigStore().connect(TuringConfigStoreFactory.getConfigStoreConnection());
    }
}
