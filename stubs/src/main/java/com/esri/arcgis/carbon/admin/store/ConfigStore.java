// Stand-in for the platform's config store (not in this repo): the site's records, kept in a folder.
package com.esri.arcgis.carbon.admin.store;

import com.esri.arcgis.carbon.admin.machines.ServerMachine;
import com.esri.arcgis.carbon.admin.security.SecurityConfig;
import com.esri.arcgis.carbon.admin.security.User;
import com.esri.arcgis.carbon.admin.system.AsyncJobStatus;
import com.esri.arcgis.carbon.admin.system.ServerDirectory;
import com.esri.arcgis.carbon.admin.system.ServerDirectoryType;
import com.esri.arcgis.carbon.admin.system.SystemPropertiesConfig;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public interface ConfigStore {
	void connect(ConfigStoreConnection conn);
	void createAndTestAccessForBaseContainers(ConfigStoreConnection conn);
	void copy(ConfigStore target, Boolean importSite);

	User getInitialAdminUser();
	void putInitialAdminUser(User user, boolean encryptPassword);
	SecurityConfig getSecurityConfig();
	void putSecurityConfig(SecurityConfig config);

	ServerMachine getServerMachine(String name);
	ArrayList<ServerMachine> getAllServerMachines();
	void putServerMachine(ServerMachine machine);
	void removeServerMachine(String name);

	ServerDirectory getServerDirByName(String name);
	ServerDirectory[] getAllServerDirs(ServerDirectoryType type);
	void putServerDir(ServerDirectory dir);

	SystemPropertiesConfig getSystemPropertiesConfig();
	void putSystemPropertiesConfig(SystemPropertiesConfig config);

	void putStringObject(String container, String name, String content);
	String getStringObject(String container, String name);
	JSONObject[] getAllJSONObjects(String container);

	String[] getAllAsyncJobs();
	void removeAsyncJob(String jobId);
	void putAsyncJobStatus(String jobId, AsyncJobStatus status);
	AsyncJobStatus getAsyncJobStatus(String jobId);
	void putAsyncJobType(String jobId, String type);
	String getAsyncJobType(String jobId);
	void putAsyncJobInputs(String jobId, JSONObject inputs);
	JSONObject getAsyncJobInputs(String jobId);
	void putAsyncJobResults(String jobId, JSONObject results);
	JSONObject getAsyncJobResults(String jobId);
	void putAsyncJobError(String jobId, JSONObject error, JSONArray messages);
	void putAsyncJobMessage(String jobId, String message, boolean append);
	void putAsyncJobAttr(String jobId, String name, Object value);
	Object getAsyncJobAttr(String jobId, String name);
	Map<String, Object> getAsyncJobAttrs(String jobId);
}
