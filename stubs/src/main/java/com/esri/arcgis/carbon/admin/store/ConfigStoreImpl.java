// Stand-in for the platform's config store (not in this repo), on a folder: one sub-folder a container
// (security, machines, serverdirs, system, asyncjobs and the notebook server's own), one JSON file a record.
package com.esri.arcgis.carbon.admin.store;

import com.esri.arcgis.carbon.admin.machines.ServerMachine;
import com.esri.arcgis.carbon.admin.security.SecurityConfig;
import com.esri.arcgis.carbon.admin.security.User;
import com.esri.arcgis.carbon.admin.system.AsyncJobStatus;
import com.esri.arcgis.carbon.admin.system.ServerDirectory;
import com.esri.arcgis.carbon.admin.system.ServerDirectoryType;
import com.esri.arcgis.carbon.admin.system.SystemPropertiesConfig;
import com.esri.arcgis.carbon.persistence.PersistenceUtil;
import com.esri.arcgis.carbon.persistence.impl.filesystem.FSConfigPersistence;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ConfigStoreImpl implements ConfigStore {
	protected static final String SECURITY = "/security";
	protected static final String MACHINES = "/machines";
	protected static final String SERVER_DIRS = "/serverdirs";
	protected static final String SYSTEM = "/system";
	protected static final String ASYNC_JOBS = "/asyncjobs";
	private static final String[] BASE_CONTAINERS = { SECURITY, MACHINES, SERVER_DIRS, SYSTEM, ASYNC_JOBS };

	protected FSConfigPersistence _blobStore;

	public void connect(ConfigStoreConnection conn) {
		_blobStore = new FSConfigPersistence(conn.getConnectionString());
		if (!_blobStore.getRoot().isDirectory()) throw new NotConnectedException("No configuration store at " + _blobStore.getRoot());
	}

	public void createAndTestAccessForBaseContainers(ConfigStoreConnection conn) {
		FSConfigPersistence store = new FSConfigPersistence(conn.getConnectionString());
		for (String c : BASE_CONTAINERS) {
			store.put(c, ".access", new byte[0]);
			store.remove(c, ".access");
		}
		_blobStore = store;
	}

	public void copy(ConfigStore target, Boolean importSite) {
		for (String c : BASE_CONTAINERS) {
			for (String name : _blobStore.list(c)) target.putStringObject(c, name, getStringObject(c, name));
		}
	}

	// security

	public User getInitialAdminUser() {
		JSONObject o = getJSON(SECURITY, "initialadmin.json");
		if (o == null) return null;
		User u = new User();
		u.setUsername(o.getString("username"));
		return u;
	}

	/** The password is kept as a salted SHA-256 hash; with encryptPassword false it is taken as hashed already. */
	public void putInitialAdminUser(User user, boolean encryptPassword) {
		JSONObject o = new JSONObject().put("username", user.getUsername());
		if (encryptPassword) {
			byte[] salt = new byte[8];
			new SecureRandom().nextBytes(salt);
			o.put("salt", HexFormat.of().formatHex(salt)).put("passwordHash", hash(salt, user.getPassword()));
		} else {
			JSONObject old = getJSON(SECURITY, "initialadmin.json");
			o.put("salt", old == null ? "" : old.optString("salt")).put("passwordHash", user.getPassword());
		}
		putStringObject(SECURITY, "initialadmin.json", o.toString(2));
	}

	/** True when the name and password are those of the initial administrator. */
	public boolean checkInitialAdminUser(String username, String password) {
		JSONObject o = getJSON(SECURITY, "initialadmin.json");
		return o != null && o.getString("username").equals(username) && password != null
				&& o.getString("passwordHash").equals(hash(HexFormat.of().parseHex(o.getString("salt")), password));
	}

	private static String hash(byte[] salt, String password) {
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			md.update(salt);
			return HexFormat.of().formatHex(md.digest(password.getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public SecurityConfig getSecurityConfig() {
		JSONObject o = getJSON(SECURITY, "config.json");
		return o == null ? new SecurityConfig() : SecurityConfig.fromJSON(o);
	}

	public void putSecurityConfig(SecurityConfig config) { putStringObject(SECURITY, "config.json", config.toJSON().toString(2)); }

	// machines

	public ServerMachine getServerMachine(String name) {
		JSONObject o = getJSON(MACHINES, name + ".json");
		return o == null ? null : ServerMachine.fromJSON(o);
	}

	public ArrayList<ServerMachine> getAllServerMachines() {
		ArrayList<ServerMachine> list = new ArrayList<>();
		for (JSONObject o : getAllJSONObjects(MACHINES)) list.add(ServerMachine.fromJSON(o));
		return list;
	}

	public void putServerMachine(ServerMachine machine) {
		putStringObject(MACHINES, machine.getMachineName() + ".json", machine.toJSON().toString(2));
	}

	public void removeServerMachine(String name) { _blobStore.remove(MACHINES, name + ".json"); }

	// server directories

	public ServerDirectory getServerDirByName(String name) {
		JSONObject o = getJSON(SERVER_DIRS, name + ".json");
		return o == null ? null : ServerDirectory.fromJSON(o);
	}

	public ServerDirectory[] getAllServerDirs(ServerDirectoryType type) {
		List<ServerDirectory> dirs = new ArrayList<>();
		for (JSONObject o : getAllJSONObjects(SERVER_DIRS)) {
			ServerDirectory d = ServerDirectory.fromJSON(o);
			if (type == null || d.getType() == type) dirs.add(d);
		}
		return dirs.toArray(new ServerDirectory[0]);
	}

	public void putServerDir(ServerDirectory dir) { putStringObject(SERVER_DIRS, dir.getName() + ".json", dir.toJSON().toString(2)); }

	// system properties

	public SystemPropertiesConfig getSystemPropertiesConfig() {
		String s = getStringObject(SYSTEM, "properties.json");
		return new SystemPropertiesConfig(s == null ? "{}" : s);
	}

	public void putSystemPropertiesConfig(SystemPropertiesConfig config) {
		putStringObject(SYSTEM, "properties.json", config.toJSON().toString(2));
	}

	// plain records

	public void putStringObject(String container, String name, String content) {
		PersistenceUtil.putConfigItemAsString(container, name, content, _blobStore);
	}

	public String getStringObject(String container, String name) {
		return PersistenceUtil.getConfigItemContentAsString(container, name, _blobStore);
	}

	public JSONObject[] getAllJSONObjects(String container) {
		List<JSONObject> list = new ArrayList<>();
		for (String name : _blobStore.list(container)) {
			if (name.endsWith(".json")) list.add(new JSONObject(getStringObject(container, name)));
		}
		return list.toArray(new JSONObject[0]);
	}

	private JSONObject getJSON(String container, String name) {
		String s = getStringObject(container, name);
		return s == null || s.isEmpty() ? null : new JSONObject(s);
	}

	// asynchronous jobs: one record a job

	private JSONObject job(String jobId) {
		JSONObject o = getJSON(ASYNC_JOBS, jobId + ".json");
		return o != null ? o : new JSONObject().put("jobId", jobId).put("attrs", new JSONObject()).put("messages", new JSONArray());
	}

	private synchronized void update(String jobId, java.util.function.Consumer<JSONObject> change) {
		JSONObject o = job(jobId);
		change.accept(o);
		putStringObject(ASYNC_JOBS, jobId + ".json", o.toString(2));
	}

	public String[] getAllAsyncJobs() {
		return _blobStore.list(ASYNC_JOBS).stream().filter(n -> n.endsWith(".json")).map(n -> n.substring(0, n.length() - 5)).toArray(String[]::new);
	}

	public void removeAsyncJob(String jobId) { _blobStore.remove(ASYNC_JOBS, jobId + ".json"); }

	public void putAsyncJobStatus(String jobId, AsyncJobStatus status) { update(jobId, o -> o.put("status", status.name())); }

	public AsyncJobStatus getAsyncJobStatus(String jobId) {
		String s = job(jobId).optString("status", null);
		return s == null ? null : AsyncJobStatus.valueOf(s);
	}

	public void putAsyncJobType(String jobId, String type) { update(jobId, o -> o.put("type", type)); }

	public String getAsyncJobType(String jobId) { return job(jobId).optString("type", null); }

	public void putAsyncJobInputs(String jobId, JSONObject inputs) { update(jobId, o -> o.put("inputs", inputs)); }

	public JSONObject getAsyncJobInputs(String jobId) { return job(jobId).optJSONObject("inputs", new JSONObject()); }

	public void putAsyncJobResults(String jobId, JSONObject results) { update(jobId, o -> o.put("results", results)); }

	public JSONObject getAsyncJobResults(String jobId) { return job(jobId).optJSONObject("results", new JSONObject()); }

	public void putAsyncJobError(String jobId, JSONObject error, JSONArray messages) {
		update(jobId, o -> o.put("error", error == null ? new JSONObject() : error).put("messages", messages));
	}

	public void putAsyncJobMessage(String jobId, String message, boolean append) {
		update(jobId, o -> {
			JSONArray m = append ? o.optJSONArray("messages", new JSONArray()) : new JSONArray();
			o.put("messages", m.put(message));
		});
	}

	public void putAsyncJobAttr(String jobId, String name, Object value) {
		update(jobId, o -> o.getJSONObject("attrs").put(name, value instanceof java.util.Date ? ((java.util.Date) value).getTime() : value));
	}

	public Object getAsyncJobAttr(String jobId, String name) { return job(jobId).getJSONObject("attrs").opt(name); }

	public Map<String, Object> getAsyncJobAttrs(String jobId) { return job(jobId).getJSONObject("attrs").toMap(); }
}
