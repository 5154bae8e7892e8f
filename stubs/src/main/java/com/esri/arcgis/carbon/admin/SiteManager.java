// Stand-in for the platform's site manager (com.esri.arcgis.carbon.admin, not in this repo): the site life cycle
// (create, join, delete, upgrade) on a config store folder, this machine's connection file
// <etc>/config-store-connection.json, and the site's managers.
package com.esri.arcgis.carbon.admin;

import com.esri.arcgis.carbon.admin.client.AdminClient;
import com.esri.arcgis.carbon.admin.machines.ServerMachine;
import com.esri.arcgis.carbon.admin.machines.ServerMachineManager;
import com.esri.arcgis.carbon.admin.security.SiteSecurityManager;
import com.esri.arcgis.carbon.admin.security.User;
import com.esri.arcgis.carbon.admin.store.ConfigStore;
import com.esri.arcgis.carbon.admin.store.ConfigStoreConnection;
import com.esri.arcgis.carbon.admin.store.ConfigStoreFactory;
import com.esri.arcgis.carbon.admin.store.ConfigStoreImpl;
import com.esri.arcgis.carbon.admin.store.NotConnectedException;
import com.esri.arcgis.carbon.admin.system.AsyncJobsManager;
import com.esri.arcgis.carbon.admin.system.ServerDirectory;
import com.esri.arcgis.carbon.admin.system.SystemManager;
import com.esri.arcgis.carbon.admin.util.ServerIPUtil;
import com.esri.arcgis.carbon.common.FileUtil;
import com.esri.arcgis.carbon.logging.Level;
import com.esri.arcgis.carbon.persistence.impl.filesystem.FSConfigPersistence;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HexFormat;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

public class SiteManager {

	/** A step of a site operation that is undone when a later step fails. */
	public interface Module {
		void install();
		void uninstall();
	}

	public static class CreateNewSiteRequest {
		private final User iaa;
		private ConfigStoreConnection configStoreConn;
		private JSONObject logConfig;
		private ServerDirectory[] directories;

		public CreateNewSiteRequest(User iaa, ConfigStoreConnection configStoreConn, JSONObject logConfig, ServerDirectory[] directories) {
			this.iaa = iaa; this.configStoreConn = configStoreConn; this.logConfig = logConfig; this.directories = directories;
		}

		public User getIaa() { return iaa; }
		public ConfigStoreConnection getConfigStoreConn() { return configStoreConn; }
		public void setConfigStoreConn(ConfigStoreConnection c) { configStoreConn = c; }
		public JSONObject getLogConfig() { return logConfig; }
		public void setLogConfig(JSONObject c) { logConfig = c; }
		public ServerDirectory[] getDirectories() { return directories; }
		public void setDirectories(ServerDirectory[] d) { directories = d; }
	}

	public static class JoinSiteRequest {
		private final String adminUrl;
		private final String username;
		private final String password;

		public JoinSiteRequest(String adminUrl, String username, String password) { this.adminUrl = adminUrl; this.username = username; this.password = password; }

		public String getAdminUrl() { return adminUrl; }
		public String getUsername() { return username; }
		public String getPassword() { return password; }
	}

	/** Answer of a site operation: success and the time it took. */
	public static class SiteResponse {
		protected long elapsedTime;

		public JSONObject toJSON() { return new JSONObject().put("status", "success").put("elapsedTime", elapsedTime); }
	}

	public static class CreateNewSiteResponse extends SiteResponse {
		public CreateNewSiteResponse(SiteManager siteManager) {}
		public CreateNewSiteResponse setElapsedTime(long t) { elapsedTime = t; return this; }
	}

	public static class JoinSiteResponse extends SiteResponse {
		public JoinSiteResponse(SiteManager siteManager) {}
		public JoinSiteResponse setElapsedTime(long t) { elapsedTime = t; return this; }
	}

	public static class DeleteSiteResponse extends SiteResponse {
		public DeleteSiteResponse(SiteManager siteManager) {}
		public DeleteSiteResponse setElapsedTime(long t) { elapsedTime = t; return this; }
	}

	/**
	 * Admin tokens of the site: user and expiry, signed with the site's key (kept in the config store), so every
	 * machine of the site accepts them.
	 */
	public static class TokenManager {
		private final ConfigStore store;

		TokenManager(ConfigStore store) { this.store = store; }

		private synchronized byte[] key() {
			String k = store.getStringObject("/security", "token.key");
			if (k == null) {
				byte[] b = new byte[32];
				new SecureRandom().nextBytes(b);
				k = HexFormat.of().formatHex(b);
				store.putStringObject("/security", "token.key", k);
			}
			return HexFormat.of().parseHex(k);
		}

		private String sign(String payload) {
			try {
				Mac mac = Mac.getInstance("HmacSHA256");
				mac.init(new SecretKeySpec(key(), "HmacSHA256"));
				return HexFormat.of().formatHex(mac.doFinal(payload.getBytes(StandardCharsets.UTF_8)));
			} catch (Exception e) {
				throw new AdminException(e);
			}
		}

		public String generateToken(String username, int minutes) {
			String payload = Base64.getUrlEncoder().withoutPadding().encodeToString(
					(username + "\n" + (System.currentTimeMillis() + minutes * 60000L)).getBytes(StandardCharsets.UTF_8));
			return payload + "." + sign(payload);
		}

		/** The user of a valid, unexpired token, or null. */
		public String validateToken(String token) {
			int dot = token == null ? -1 : token.indexOf('.');
			if (dot < 0 || !sign(token.substring(0, dot)).equals(token.substring(dot + 1))) return null;
			String[] t = new String(Base64.getUrlDecoder().decode(token.substring(0, dot)), StandardCharsets.UTF_8).split("\n");
			return Long.parseLong(t[1]) > System.currentTimeMillis() ? t[0] : null;
		}
	}

	public static class LogManager {
		private final ConfigStore store;

		LogManager(ConfigStore store) { this.store = store; }

		public LogManager getLogConfiguration() { return this; }

		public Level getLogLevel() { return Level.valueOf(store.getSystemPropertiesConfig().optString("logLevel", "WARNING")); }
	}

	public boolean isSiteConnected() { return ConfigStoreFactory.isConnected(); }

	public boolean isSiteReady() { return isSiteConnected() && "ready".equalsIgnoreCase(ConfigStoreFactory.getConfigStoreConnection().getStatus()); }

	public ConfigStore getConfigStore() throws NotConnectedException {
		ConfigStore store = new ConfigStoreImpl();
		store.connect(ConfigStoreFactory.getConfigStoreConnection());
		return store;
	}

	public ConfigStore newConfigStore(ConfigStoreConnection conn) {
		ConfigStore store = new ConfigStoreImpl();
		store.createAndTestAccessForBaseContainers(conn);
		return store;
	}

	/** The software's version; the site records the version it was created or last upgraded with. */
	public String getProductVersion() { return "0"; }

	private static final String SITE_VERSION = "version.json";

	private void recordSiteVersion(ConfigStore store) {
		store.putStringObject("/system", SITE_VERSION, new JSONObject().put("version", getProductVersion()).toString());
	}

	/** True when the site was made by an older version of the software and waits for upgradeSite. */
	public boolean isUpgradeRequired() {
		String v = getConfigStore().getStringObject("/system", SITE_VERSION);
		return v == null || !new JSONObject(v).optString("version").equals(getProductVersion());
	}

	/** Called once by the admin host when it starts. */
	public void start() {}

	public CreateNewSiteDefaults getDefaultsForCreatingNewSite() { return new CreateNewSiteDefaults(); }

	public CreateNewSiteResponse createNewSite(CreateNewSiteRequest request) {
		if (isSiteConnected()) throw new AdminException(AdminLogCode.SITE_ALREADY_EXISTS);
		ConfigStoreConnection conn = request.getConfigStoreConn();
		if (conn.getClassName() == null) conn.setClassName(FSConfigPersistence.class.getName());
		ConfigStore store = newConfigStore(conn);
		store.putInitialAdminUser(request.getIaa(), true);
		recordSiteVersion(store);
		for (ServerDirectory d : request.getDirectories()) store.putServerDir(d);
		if (request.getLogConfig() != null) {
			store.putSystemPropertiesConfig(new com.esri.arcgis.carbon.admin.system.SystemPropertiesConfig(
					new JSONObject().put("logLevel", request.getLogConfig().optString("logLevel", "WARNING")).toString()));
		}
		conn.setStatus("initializing");
		ConfigStoreFactory.writeConnectionToDisk(conn);
		getSystemManager().stampServerDirectories(request.getDirectories());
		registerLocalMachine(store);
		cleanup();
		return new CreateNewSiteResponse(this);
	}

	/** Joins the site whose admin URL is given: asks it for its config store connection, then joins that. */
	public JoinSiteResponse joinSite(JoinSiteRequest request) {
		try {
			String token = AdminClient.getToken(request.getAdminUrl(), request.getUsername(), request.getPassword());
			JSONObject r = new AdminClient(request.getAdminUrl(), token, null).doLocalOperation("configStoreConnection", null);
			return joinSite(ConfigStoreConnection.fromJSONString(r.getJSONObject("configStoreConnection").toString()));
		} catch (AdminException e) {
			throw e;
		} catch (Exception e) {
			throw new AdminException(e);
		}
	}

	public JoinSiteResponse joinSite(ConfigStoreConnection conn) {
		if (isSiteConnected()) throw new AdminException(AdminLogCode.SITE_ALREADY_EXISTS);
		ConfigStore store = newConfigStore(conn);
		if (store.getInitialAdminUser() == null) throw new AdminException("No site uses the configuration store " + conn.getConnectionString() + ".");
		conn.setStatus("ready");
		ConfigStoreFactory.writeConnectionToDisk(conn);
		registerLocalMachine(store);
		cleanup();
		return new JoinSiteResponse(this);
	}

	private void registerLocalMachine(ConfigStore store) {
		String host = com.esri.arcgis.carbon.common.IPUtil.getFQLocalHost();
		ServerMachine m = new ServerMachine(host, "https://" + host + ":" + ServerIPUtil.getProductHTTPSPort() + "/arcgis/admin");
		m.setLastHeartbeat(System.currentTimeMillis());
		store.putServerMachine(m);
	}

	/** Removes the site's config store; the caller removes the connection file. */
	public DeleteSiteResponse deleteSite() {
		ConfigStoreConnection conn = ConfigStoreFactory.getConfigStoreConnection();
		FileUtil.deleteDir(new FSConfigPersistence(conn.getConnectionString()).getRoot().getPath());
		cleanup();
		return new DeleteSiteResponse(this);
	}

	/** The base upgrade: the site must be ready; it then records the software's version. */
	public boolean upgradeSite() {
		if (!isSiteReady()) return false;
		recordSiteVersion(getConfigStore());
		return true;
	}

	public void editServerDirectory(ServerDirectory dir) {
		getConfigStore().putServerDir(dir);
		getSystemManager().stampServerDirectories(new ServerDirectory[] { dir });
	}

	public void cleanup() {}

	public void reinitialize() {}

	/** The web server of this machine is a host program; here the managers are rebuilt instead of a restart. */
	public void restartTomcatLocal() {
		cleanup();
	}

	public SystemManager getSystemManager() {
		SystemManager m = new SystemManager();
		m.init(getConfigStore(), this);
		return m;
	}

	public SiteSecurityManager getSecurityManager() {
		SiteSecurityManager m = new SiteSecurityManager();
		m.init(getConfigStore(), this);
		return m;
	}

	public ServerMachineManager getServerMachineManager() {
		ServerMachineManager m = new ServerMachineManager();
		m.init(getConfigStore(), this);
		return m;
	}

	public TokenManager getTokenManager() { return new TokenManager(getConfigStore()); }

	public AsyncJobsManager getAsyncJobsManager() { return new AsyncJobsManager(getConfigStore()); }

	public CertificateManager getCertificateManager() { return new CertificateManager(); }

	public LogManager getLogManager() { return new LogManager(getConfigStore()); }
}
