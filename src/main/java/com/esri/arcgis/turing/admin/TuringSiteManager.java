/*
 * Administers a notebook-server site as a SiteManager subclass: one shared instance caches the
 * site's notebook, container, security, machine and system managers, builds each against the
 * config store on first request, and clears them on cleanup. Create, join and upgrade first run
 * the base steps and then install Module steps. Create and join push each step onto a stack, so a
 * failure pops the steps and uninstalls them newest first. Creating and joining a site are gated
 * by license checks. On Windows, a workspace directory change is sent to every remote machine in
 * parallel as an editWorkspace operation. start readies the notebook executor and schedules the
 * periodic session cleanup and statistics tasks.
 */
package com.esri.arcgis.turing.admin;

import com.esri.arcgis.carbon.admin.AdminException;
import com.esri.arcgis.carbon.admin.AdminLogCode;
import com.esri.arcgis.carbon.admin.AdminOperationContext;
import com.esri.arcgis.carbon.admin.AdminOperationContextManager;
import com.esri.arcgis.carbon.admin.CreateNewSiteDefaults;
import com.esri.arcgis.carbon.admin.SiteManager;
import com.esri.arcgis.carbon.admin.client.AdminClient;
import com.esri.arcgis.carbon.admin.machines.ServerMachine;
import com.esri.arcgis.carbon.admin.security.SecurityUser;
import com.esri.arcgis.carbon.admin.store.ConfigStore;
import com.esri.arcgis.carbon.admin.store.ConfigStoreConnection;
import com.esri.arcgis.carbon.admin.store.ConfigStoreFactory;
import com.esri.arcgis.carbon.admin.store.NotConnectedException;
import com.esri.arcgis.carbon.admin.system.LicenseInfo;
import com.esri.arcgis.carbon.admin.system.LicenseManager;
import com.esri.arcgis.carbon.admin.system.ServerDirectory;
import com.esri.arcgis.carbon.admin.system.ServerDirectoryType;
import com.esri.arcgis.carbon.admin.system.SystemManager;
import com.esri.arcgis.carbon.admin.util.AdminTokenUtil;
import com.esri.arcgis.carbon.admin.util.ServerIPUtil;
import com.esri.arcgis.carbon.common.Args;
import com.esri.arcgis.carbon.common.CallableUtil;
import com.esri.arcgis.carbon.common.FileUtil;
import com.esri.arcgis.carbon.common.OSUtil;
import com.esri.arcgis.carbon.common.URLUtil;
import com.esri.arcgis.carbon.common.ZipUtil;
import com.esri.arcgis.carbon.logging.Level;
import com.esri.arcgis.carbon.logging.Logger;
import com.esri.arcgis.carbon.logging.LoggerFactory;
import com.esri.arcgis.turing.admin.machines.TuringMachineManager;
import com.esri.arcgis.turing.admin.notebooks.NotebookExecutorSingleton;
import com.esri.arcgis.turing.admin.notebooks.NotebookRuntime;
import com.esri.arcgis.turing.admin.notebooks.NotebookTimerCleanupSessions;
import com.esri.arcgis.turing.admin.notebooks.NotebooksManager;
import com.esri.arcgis.turing.admin.security.TuringSecurityManager;
import com.esri.arcgis.turing.admin.store.TuringConfigStore;
import com.esri.arcgis.turing.admin.store.TuringConfigStoreFactory;
import com.esri.arcgis.turing.admin.system.Container;
import com.esri.arcgis.turing.admin.system.ContainersManager;
import com.esri.arcgis.turing.admin.system.StatisticsWriter;
import com.esri.arcgis.turing.admin.system.TuringSystemConfig;
import com.esri.arcgis.turing.admin.system.TuringSystemManager;
import com.esri.arcgis.turing.admin.util.PathFinder;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Stack;
import java.util.Timer;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Exactly one instance exists, through the holder class below; each manager field is a cache that
 * stays null until its getter first succeeds and is nulled again by cleanup.
 */
public class TuringSiteManager extends SiteManager {

	/**
	 * Built in the constructor from the default logs, etc and statistics directories, so every
	 * later log call in this class writes there.
	 */
	private Logger _logger;
	private NotebooksManager _notebooksManager = null;
	private ContainersManager _containersManager = null;
	private TuringSecurityManager _securityManager = null;
	private TuringMachineManager _machineManager = null;
	private TuringSystemManager _systemMgr = null;
	/**
	 * Created once by the first start call; it stays null until then.
	 */
	private Timer _timer = null;
	
	public static final String ESRI_SAMPLES_DATA_ZIP_FILE = "arcgis_samplesdata.zip";
	public static final String ESRI_SAMPLES_DIR = "samplesdata";
	public static final String EDIT_WORKSPACE = "editWorkspace";
	public static final String UNSTAMP_WORKSPACE = "unstampWorkspace";
	public static final String FACTORY_DIR = "factory";
	public static final String FACTORY_RUNTIMES_DIR = "runtimes";
	
	/**
	 * Private so that the holder below is the only creator.
	 */
	private TuringSiteManager() {
		
		_logger = LoggerFactory.getAdminLogger(
				PathFinder.getDefaultLogsDir(), 
				PathFinder.getEtcDir(),
				PathFinder.getDefaultStatsDir());
	}

	// INSTANCE HOLDER
	private static class TuringSiteManagerHolder {
		/**
		 * The JVM initialises this nested class, and so builds the instance, once and
		 * thread-safely on the first getInstance call.
		 */
		public static TuringSiteManager INSTANCE = new TuringSiteManager();
	}

	public static TuringSiteManager getInstance() {
		return TuringSiteManagerHolder.INSTANCE;
	}

	/**
	 * Start of the site manager in its admin host: the notebook executor gets ready for submitted jobs, and
	 * the idle-session cleanup and the statistics writer are scheduled, once.
	 */
	@Override
	public synchronized void start() {
		super.start();
		NotebookExecutorSingleton.getInstance().init(this);
		// Guards against a second start call scheduling each timer task twice.
		if (_timer == null) {
			// The second argument makes this a daemon timer, so its thread does not keep the JVM
			// alive on its own.
			_timer = new Timer("TuringSiteManagerTimer", true);
			long minute = 60000L;
			// The property is a count of minutes, converted to milliseconds; for example "15"
			// gives 15 × 60000 = 900000 ms. A non-numeric value makes parseLong throw before
			// either task is scheduled.
			long statsInterval = minute * Long.parseLong(TuringAdminProperties.get("STATISTICS_INTERVAL_MINS"));
			// Session cleanup first runs one minute after start and then every minute; statistics
			// use the configured interval for both the first delay and the period.
			_timer.schedule(new NotebookTimerCleanupSessions(), minute, minute);
			_timer.schedule(new StatisticsWriter(this), statsInterval, statsInterval);
		}
	}

	/**
	 * Clears every cached manager after the base cleanup, so the next getter call builds a fresh
	 * one against the current store; any failure comes back wrapped in AdminException.
	 */
	@Override
	public void cleanup() {
		try {
			super.cleanup();
			_securityManager = null;
			_containersManager = null;
			_notebooksManager = null;
			_machineManager = null;
			_systemMgr = null;
		} catch (Exception e) {
			throw new AdminException(e);
		}
	}

	/**
	 * Rebuilds the caches eagerly by calling each getter in turn. The first three getters throw
	 * when the site is not ready, and that exception stops the sequence, leaving the later caches
	 * empty.
	 */
	@Override
	public void reinitialize() {
		try {
			super.reinitialize();
			getSecurityManager();
			getContainersManager();
			getNotebooksManager();
			getServerMachineManager();
			getSystemManager();
		} catch (Exception e) {
			throw new AdminException(e);
		}		
	}

	/**
	 * Unlike the other getters, this one makes no site-state check, so it can be used before a
	 * site is ready.
	 */
	@Override
	public TuringSystemManager getSystemManager()
	throws AdminException {
		if (null != _systemMgr) {
			return _systemMgr;
		}
		try {
			TuringSystemManager systemManager = new TuringSystemManager();
			systemManager.init(getConfigStore(), this);
			_systemMgr = systemManager;
			return systemManager;
		} catch (NotConnectedException e) {
			// A disconnected store does not raise an error here: the cached field comes back
			// instead, which is null unless another call has set it meanwhile.
			return _systemMgr;
		}

	}

	@Override
	public TuringSecurityManager getSecurityManager() 
	throws NotConnectedException {
		
		// Requires a ready site, whereas getServerMachineManager only needs the site to be
		// connected.
		if (!isSiteReady())
			throw new AdminException(AdminLogCode.ERROR_SITE_IS_NOT_CONFIGURED.message());

		if (null != _securityManager) {
			return _securityManager;
		}
		
		try {
			TuringSecurityManager securityManager = new TuringSecurityManager();
			securityManager.init(getTuringConfigStore(), this);
			_securityManager = securityManager;
			return securityManager;
		} catch (Exception e) {
			_logger.log(Level.SEVERE, AdminLogCode.FAILED_TO_GET_SYSTEM_MANAGER, e);
			throw new AdminException(TuringAdminLogCode.FAILED_TO_GET_NOTEBOOKS_MANAGER.message(), e);
		}
	
	}

	@Override
	public TuringMachineManager getServerMachineManager() 
	throws NotConnectedException {
				
		// A connected site suffices here, so machines can be managed before the site is marked
		// ready.
		if (!isSiteConnected())
			throw new AdminException(AdminLogCode.ERROR_SITE_IS_NOT_CONFIGURED.message());

		if (null != _machineManager) {
			return _machineManager;
		}
		
		try {
			TuringMachineManager machineManager = new TuringMachineManager();
			machineManager.init(getTuringConfigStore(), this);
			_machineManager = machineManager;
			return machineManager;
		} catch (Exception e) {
			_logger.log(Level.SEVERE, TuringAdminLogCode.FAILED_TO_GET_MACHINE_MANAGER, e);
			throw new AdminException(TuringAdminLogCode.FAILED_TO_GET_MACHINE_MANAGER.message(), e);
		}
	
	}

	public ConfigStore getConfigStore() 
	throws NotConnectedException {
		return getTuringConfigStore();
	}

	public String getProductVersion() {
		return TuringAdminProperties.get("CURRENT_VERSION");
	}

	public int getLicenseVersion() {
		return Integer.parseInt(TuringAdminProperties.get("LICENSE_VERSION_NUMBER"));
	}

	public String getProductInstallDir() {
		return PathFinder.getArcGISHomeDir();
	}

	/**
	 * No caching at this level: every call asks the factory, and the factory decides whether the
	 * store is shared.
	 */
	public TuringConfigStore getTuringConfigStore()
	throws NotConnectedException, AdminException {
		return TuringConfigStoreFactory.getTuringConfigStore();
	}

	/**
	 * Builds a store for the given connection and creates and tests access to its base containers
	 * before returning, so an unreachable location fails here rather than later.
	 */
	public ConfigStore newConfigStore(ConfigStoreConnection tempConfigStoreConn) throws AdminException {		
		TuringConfigStore tmpConfigStore = TuringConfigStoreFactory.getConfigStore(tempConfigStoreConn);		
		tmpConfigStore.createAndTestAccessForBaseContainers(tempConfigStoreConn);
		return tmpConfigStore;
	}
		

	/**
	 * Get the notebooks manager for the site.
	 *
	 * @throws NotConnectedException
	 * @throws AdminException
	 */
	public NotebooksManager getNotebooksManager() 
	throws NotConnectedException, AdminException {		
		
		if (!isSiteReady())
			throw new AdminException(AdminLogCode.ERROR_SITE_IS_NOT_CONFIGURED.message());

		if (null != _notebooksManager) {
			return _notebooksManager;
		}		
		try {
			NotebooksManager notebooksManager = new NotebooksManager();
			notebooksManager.init(getTuringConfigStore(), this);
			_notebooksManager = notebooksManager;
			return _notebooksManager;
		} catch (Exception e) {
			_logger.log(Level.SEVERE, TuringAdminLogCode.FAILED_TO_GET_NOTEBOOKS_MANAGER, e);
			throw new AdminException(TuringAdminLogCode.FAILED_TO_GET_NOTEBOOKS_MANAGER.message(), e);
		}
	}

	/**
	 * Takes its store straight from the factory, which is the same source getTuringConfigStore
	 * uses.
	 */
	public ContainersManager getContainersManager()
	throws NotConnectedException, AdminException {
		
		if (!isSiteReady())
			throw new AdminException(AdminLogCode.ERROR_SITE_IS_NOT_CONFIGURED.message());

		if (null != _containersManager) {
			return _containersManager;
		}

		try {
			ContainersManager containersManager = new ContainersManager();
			containersManager.init(
					TuringConfigStoreFactory.getTuringConfigStore(), this);
			_containersManager = containersManager;
			return _containersManager;		
		} catch (Exception e) {
			_logger.log(Level.SEVERE, TuringAdminLogCode.FAILED_TO_GET_CONTAINERS_MANAGER, e);
			throw new AdminException(TuringAdminLogCode.FAILED_TO_GET_CONTAINERS_MANAGER.message(), e);
		}
	
	}

	/**
	 * Returns true only when PERFORM_LICENSE_CHECK parses as true and the license info reports the
	 * standard or the advanced notebook feature as valid. A disabled check, a null info, or
	 * neither feature gives false. Any failure of the lookup itself is thrown as AdminException.
	 */
	public boolean assertNotebookServerIsLicensed()
	throws AdminException {
		
		// license check
		if (Boolean.parseBoolean(TuringAdminProperties.get("PERFORM_LICENSE_CHECK"))) {
			
			String productVersion = getProductVersion();
			int licenseVersion = getLicenseVersion(); 
			String installDir = getProductInstallDir();
			
			// check if the server is licensed
			LicenseInfo li = null;
			try {
				li = LicenseManager.getInstance()
					.getLicenseInfo(productVersion, licenseVersion, installDir);
			} catch (Exception e) {
				throw new AdminException(e);
			}
			
			 if (null != li &&
					(	 li.isFeatureValid(TuringAdminProperties.get("NOTEBOOK_STD_LIC"))
					  || li.isFeatureValid(TuringAdminProperties.get("NOTEBOOK_ADV_LIC"))
					  ))
				return true;
			else return false;
			
		} else {
			return false;
		}
	}

	
	/**
	 * Check if the user attempting the operation has advanced privileges. 
	 * Advanced privileges grant access to ArcPy imports in a notebook.
	 */
	public boolean isUserAdvancedPrivilege() {
		
		// Outside an admin request there is no context, and the answer is then false.
		AdminOperationContext adminCtx = AdminOperationContextManager.getContext();
		boolean advancedPrivilegeUser = false;
		if (null != adminCtx) {
			SecurityUser requestingUser = adminCtx.getSecurityUser();
			// The answer depends solely on whether the requesting user's privilege set contains
			// the notebook privilege named by TuringPrivileges.ALLOW_ARCPY_NOTEBOOK.
			if (requestingUser.getPrivileges().contains(TuringPrivileges.ALLOW_ARCPY_NOTEBOOK.getPrivilege())) {
					advancedPrivilegeUser = true;
			}	
		} 
		
		return advancedPrivilegeUser;
	}
	
	/**
	 * Extract default runtimes & configure default notebook for new sites. Fails
	 * if the server is not licensed.
	 */
	@Override
	public CreateNewSiteResponse createNewSite(CreateNewSiteRequest createNewSiteRequest) {
		
		// Records each installed step so that the catch block below can uninstall them in reverse
		// order.
		Stack<Module> modules = new Stack<Module>();
		long createSiteStart = System.currentTimeMillis();
		CreateNewSiteDefaults defaults = getDefaultsForCreatingNewSite();

		try {	

			// Initial administrator credentials are the one field with no default; the other
			// missing fields are filled in from getDefaultsForCreatingNewSite.
			if (null == createNewSiteRequest.getIaa()) {
				throw new Exception("Missing initial administrator account credentials to create site.");
			}

			if (null == createNewSiteRequest.getConfigStoreConn()) {
				createNewSiteRequest.setConfigStoreConn(defaults.getConfigStoreConnection());
			}

			if (null == createNewSiteRequest.getLogConfig()) {
				createNewSiteRequest.setLogConfig(defaults.getLogConfig());
			}

			if (null == createNewSiteRequest.getDirectories())
				createNewSiteRequest.setDirectories(defaults.getDirectories());

			// The license is checked before the base site is created, so an unlicensed server
			// creates nothing.
			if (!assertNotebookServerIsLicensed()) {
				_logger.log(Level.SEVERE, TuringAdminLogCode.SOFTWARE_NOT_AUTHORIZED, new String[]{});
				throw new AdminException(TuringAdminLogCode.SOFTWARE_NOT_AUTHORIZED);
			}

			super.createNewSite(createNewSiteRequest);

			// default runtimes
			Module defaultNotebookRuntimes = new NotebookRuntimesModule();
			// Each module is pushed before install, so a module whose own install throws is still
			// uninstalled during rollback.
			modules.push(defaultNotebookRuntimes);
			defaultNotebookRuntimes.install();

			// The container settings come from admin properties. A non-numeric value makes
			// Integer.parseInt throw, which aborts creation through the catch block.
			TuringSystemConfig csc = new TuringSystemConfig();
			csc.setContainerStartPort(
					Integer.parseInt(TuringAdminProperties.get("CONTAINER_START_PORT")));
			csc.setContainerStopPort(
					Integer.parseInt(TuringAdminProperties.get("CONTAINER_STOP_PORT")));
			csc.setDockerConnectionPort(
					Integer.parseInt(TuringAdminProperties.get("DOCKER_CONNECTION_PORT")));
			csc.setDockerConnectionHost(
					TuringAdminProperties.get("DOCKER_CONNECTION_HOST"));
			csc.setMaxContainersPerNode(
					Integer.parseInt(TuringAdminProperties.get("MAX_CONTAINERS_PER_NODE")));
			csc.setIdleNotebookThreshold(
					Integer.parseInt(TuringAdminProperties.get("NOTEBOOK_SESSION_IDLE_THRESHOLD")));
			csc.setContainerCreatedThreshold(
					Integer.parseInt(TuringAdminProperties.get("CONTAINER_IDLE_THRESHOLD")));
			csc.setWebSocketSize(
					Integer.parseInt(TuringAdminProperties.get("DEFAULT_WEBSOCKET_MAX_PACKET_SIZE_MB")));
			// These two settings have no typed setter and are stored as plain keys on the config.
			csc.put("diskSpaceThresholdGB",
					Integer.parseInt(TuringAdminProperties.get("DISKSPACE_THRESHOLD_GB")));
			csc.put("maxExecuteNotebookContainersPerNode",
					Integer.parseInt(TuringAdminProperties.get("MAX_EXECUTENB_CONTAINERS_PER_NODE")));

			Module containerConfigModule = new ContainersConfigModule(csc);
			// Stack.add appends to the end of the vector, which is the top of the stack, so this
			// has the same effect as push.
			modules.add(containerConfigModule);
			containerConfigModule.install();

			// extract esri samples
			extractEsriSampleData(modules);

			// default notebook template
			Module defaultNotebookTemplate = new DefaultNotebookConfigModule();
			modules.push(defaultNotebookTemplate);
			defaultNotebookTemplate.install();

			// update the connections file with the new site flag
			ConfigStoreFactory.markSiteStatusInConnection("ready");

			// ensure NotebookExecutor is ready to receive notebook requests
			NotebookExecutorSingleton.getInstance().init(this);
			// The elapsed time covers the whole call, from the timestamp taken at entry through
			// every module and the executor init.
			return new CreateNewSiteResponse(this).setElapsedTime(System.currentTimeMillis()-createSiteStart);		
		} catch (Exception e) {			
			// Each module's uninstall is attempted even when an earlier one throws, because those
			// errors are only printed. The original failure is then rethrown as a
			// RuntimeException. The modules in this class all have empty uninstall methods.
			while (!modules.empty()) {
				try {
					modules.pop().uninstall();
				} catch (Exception e1) {
					e1.printStackTrace();					
				}
			}
			throw new RuntimeException(e);
		}
	}

	@Override
	public JoinSiteResponse joinSite(JoinSiteRequest joinSiteRequest) {
		
		long joinSiteStart = System.currentTimeMillis();
		Stack<Module> modules = new Stack<Module>();
		
		try {

			try {
				// The admin URL must be HTTPS; a URL that cannot be parsed is reported as
				// INVALID_URL_STRUCTURE instead.
				if (!URLUtil.isHttps(joinSiteRequest.getAdminUrl())) {
					_logger.log(Level.DEBUG, AdminLogCode.ADMIN_URL_SHOULD_BE_HTTPS);
					throw new AdminException(AdminLogCode.ADMIN_URL_SHOULD_BE_HTTPS);
				}
			} catch (MalformedURLException m) {
				_logger.log(Level.DEBUG, AdminLogCode.INVALID_URL_STRUCTURE);
				throw new AdminException(AdminLogCode.INVALID_URL_STRUCTURE);
			}			
			
			// log request to join a site
			_logger.log(Level.INFO, 
					TuringAdminLogCode.ADDING_MACHINE_TO_SITE.params(ServerIPUtil.getFQLocalHost()));
			
			// The license level on this machine must match the notebook license of the target site
			// before the base join runs.
			if (!licenseCheck(joinSiteRequest)) {
				_logger.log(Level.SEVERE, TuringAdminLogCode.LICENSES_DONT_MATCH_JOIN_SITE);
				throw new AdminException(TuringAdminLogCode.LICENSES_DONT_MATCH_JOIN_SITE.message());
			}
			
			super.joinSite(joinSiteRequest); 
			
			// extract esri samples
			extractEsriSampleData(modules);

			JoinSiteResponse response = new JoinSiteResponse(this);
			response.setElapsedTime(System.currentTimeMillis()-joinSiteStart);
			
			// log success
			_logger.log(Level.INFO, 
					TuringAdminLogCode.SUCCESSFULLY_ADDED_MACHINE_TO_SITE.params(ServerIPUtil.getFQLocalHost()));
			
			return response;
			
		} catch (Exception e) {
			// Same rollback as in createNewSite, but the failure is rethrown as AdminException.
			while (!modules.empty()) {
				try {
					modules.pop().uninstall();
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}
			throw new AdminException(e);
		}
	}
	

	/**
	 * Joins through a store connection alone, with no URL or license checks: the base join runs,
	 * then the samples are deployed.
	 */
	@Override
	public JoinSiteResponse joinSite(ConfigStoreConnection configStoreConnection) {

		final long joinSiteStart = System.currentTimeMillis();
		Stack<Module> modules = new Stack<Module>();

		try {
			super.joinSite(configStoreConnection);

			// extract esri samples
			extractEsriSampleData(modules);

			JoinSiteResponse response = new JoinSiteResponse(this);
			response.setElapsedTime(System.currentTimeMillis()-joinSiteStart);
			return response;
		} catch (Exception e) {
			while (!modules.empty()) {
				try {
					modules.pop().uninstall();
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Works out this machine's level: an advanced keycode gives the advanced license, otherwise a
	 * standard keycode gives the standard license, and with neither it throws
	 * SOFTWARE_NOT_AUTHORIZED. It then reads the site's license features and compares the two
	 * levels ignoring case. For example, a local standard key against a site listing both features
	 * returns false.
	 */
	private Boolean licenseCheck(JoinSiteRequest joinSiteRequest) {
		try {

			// look for the current keycode information on the server
			String productVersion = TuringAdminProperties.get("CURRENT_MAJOR_LICENSE_VERSION");
			String installDir = getProductInstallDir();
			
			String[] keycodes_adv =  LicenseManager.getInstance()
					.getKeyCodesLicenseStrings(productVersion, installDir, 
							Arrays.asList(TuringAdminProperties.get("LICENSE_KEYCODE_ADVFEATURE_NAME")));
			
			String licenseLevel;
			
			if (keycodes_adv.length == 0) {				
				String[] keycodes_std =  LicenseManager.getInstance()
						.getKeyCodesLicenseStrings(productVersion, installDir, 
								Arrays.asList(TuringAdminProperties.get("LICENSE_KEYCODE_FEATURE_NAME")));
				if (keycodes_std.length > 0) {
					licenseLevel = TuringAdminProperties.get("NOTEBOOK_STD_LIC");
				} else {
					throw new AdminException(TuringAdminLogCode.SOFTWARE_NOT_AUTHORIZED);
				}
			} else {
				licenseLevel = TuringAdminProperties.get("NOTEBOOK_ADV_LIC");
			}
			
			// check the license against the joined site
			String adminUrl = joinSiteRequest.getAdminUrl();
			
			//make sure that the adminUrl uses an HTTPS url.
			if (!URLUtil.isHttps(adminUrl)) {
				_logger.log(Level.DEBUG, AdminLogCode.ADMIN_URL_SHOULD_BE_HTTPS);
				throw new AdminException(AdminLogCode.ADMIN_URL_SHOULD_BE_HTTPS);
			}
			
			// The same admin URL is read a second time here; it has already passed the HTTPS check
			// above.
			String adminURL = joinSiteRequest.getAdminUrl();
			// Signs in with the request's credentials to get a token, then reads the site's
			// licenses through AdminClient.
			String token = 
					AdminClient.getToken(adminURL, 
							joinSiteRequest.getUsername(),
							joinSiteRequest.getPassword());
			AdminClient adminClient = new AdminClient(adminURL, token, null);
			
			JSONObject licenses = adminClient.getLicenses();
			String nblicense = "";
			
			if (null != licenses && licenses.has("features")) {
				JSONArray features = licenses.getJSONArray("features");
				// An advanced match anywhere in the list wins and ends the loop, even when a
				// standard match was seen earlier; a standard match only applies when no advanced
				// match follows.
				for(int i=0; i<(features.length());i++) {
					JSONObject lic = features.getJSONObject(i);
					if (lic.getString("name").equalsIgnoreCase(TuringAdminProperties.get("NOTEBOOK_ADV_LIC"))) {
						nblicense = TuringAdminProperties.get("NOTEBOOK_ADV_LIC");
						break;
					} else {
						if (lic.getString("name").equalsIgnoreCase(TuringAdminProperties.get("NOTEBOOK_STD_LIC"))) {
							nblicense = TuringAdminProperties.get("NOTEBOOK_STD_LIC");							
						}
					}
				}				
			}
			
			return nblicense.equalsIgnoreCase(licenseLevel);			
			
		} catch (Exception e) {
			// Every failure, including the unlicensed case above, comes back wrapped in
			// AdminException.
			throw new AdminException(e);
		}
	}

	@Override
	public DeleteSiteResponse deleteSite() {
		
		long startDelete = System.currentTimeMillis();
		try {			
			// Containers across the whole site are terminated before the base delete removes the
			// site; this needs a ready site for getContainersManager.
			terminateDockerContainers(true);
			AdminOperationContext adminCtx = AdminOperationContextManager.getContext();
			// Reads the requesting user from the admin context so the deletion can be logged under
			// that user name.
			SecurityUser requestingUser = adminCtx.getSecurityUser();	
			_logger.log(Level.INFO, TuringAdminLogCode.DELETING_SITE.params(requestingUser.getUsername()), requestingUser.getUsername(), 0.0, null);
			
			super.deleteSite();
			// The stored connection file is removed only after the base delete returns, so a
			// failed delete leaves it in place.
			ConfigStoreFactory.deleteConnectionFromDisk();
			
			return new DeleteSiteResponse(this).
					setElapsedTime(System.currentTimeMillis()-startDelete);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Does nothing in this site type.
	 */
	public void unregisterMachineOnExtendingServers() {
		// no-op
	}
	
	/**
	 * With allSite true, every container in the store is terminated through the containers
	 * manager. With false, only containers whose machine name is the local host are terminated,
	 * using the local call. When the container environment cannot be reached, a warning is logged
	 * and nothing is terminated.
	 */
	public void terminateDockerContainers(Boolean allSite) {
		
		try {
			
			ContainersManager cm = getContainersManager();
			if (cm.canConnectToDockerEnv()) {
				
				Container[] cns = getTuringConfigStore().getAllContainers();
				
				for (Container cn : cns) {
					
					if (allSite) {
						// site wide delete operation
						cm.terminateContainer(cn.getId());
						continue;
					} else {
						// local delete operation - take out local container assets
						if (ServerIPUtil.isLocalHost(cn.getMachineName())) {
							cm.terminateContainerLocal(cn.getId());
						}
					}					
				}
			} else {
				_logger.log(Level.WARNING, TuringAdminLogCode.UNABLE_TO_CONNECT_TO_DOCKER);
			}

		} catch (Exception e) {
			_logger.debug(e);
			throw new AdminException(e);
		}
	}
	
	@Override
	public void editServerDirectory(ServerDirectory newDir) throws AdminException {
		
		// Stamping a workspace on a network share is not allowed on Windows
		if (newDir.getType() == ServerDirectoryType.WORKSPACE) {
			if (OSUtil.isWindows() && FileUtil.isPathShared(newDir.getPath()))
				throw new AdminException(TuringAdminLogCode.WORKSPACE_SHOULD_BE_LOCAL.message());
		}

		ServerDirectory currDir = getSystemManager().getServerDirectory(newDir.getId());
		// Paths are compared ignoring case, so changing "C:\ws" to "c:\WS" makes the whole method
		// do nothing.
		boolean updatePath = !currDir.getDirectoryPath().equalsIgnoreCase(newDir.getDirectoryPath());
		
		if (updatePath) {
			
			// The base edit runs first; the workspace-specific steps below run only after it
			// returns.
			super.editServerDirectory(newDir);
			
			try {
				if (newDir.getType() == ServerDirectoryType.WORKSPACE) {

					// All containers on the site are terminated before remote machines are told to
					// switch workspaces.
					terminateDockerContainers(true);
					
					// Only Windows propagates the change to other machines; on other systems the
					// base edit and the container termination are the whole change.
					if (OSUtil.isWindows()) {

						List<Callable<Void>> callables = new ArrayList<Callable<Void>>();

						// One admin token is generated and shared by every remote call.
						String adminToken = AdminTokenUtil.generateAdminToken(getTokenManager(), getConfigStore());
						
						for (ServerMachine machine : getServerMachineManager().getAllServerMachines()) {

							// The local machine is skipped; only remote machines receive an
							// editWorkspace operation.
							if(!ServerIPUtil.isLocalHost(machine.getMachineName())){
								WorkspaceServerDirectoryEdit editWorkspace = new WorkspaceServerDirectoryEdit(machine, adminToken, newDir, currDir);
								callables.add(editWorkspace);
							}
						}
				
						if (callables.size() > 0) {
							
							// The calls run through CallableUtil with a three-minute limit. The
							// first future that fails throws WORKSPACE_EDIT_FAILED_ON_MACHINE, and
							// the remaining results are not examined.
							List<Future<Void>> results = CallableUtil.execute(callables, 3, TimeUnit.MINUTES);

							for (Future<Void> result : results) {
								try {
									result.get();			
								} catch (Exception e) {	
									_logger.log(Level.WARNING, 
											TuringAdminLogCode.WORKSPACE_EDIT_FAILED_ON_MACHINE);
									throw new AdminException(TuringAdminLogCode.WORKSPACE_EDIT_FAILED_ON_MACHINE.message());									
								}
							}
						}

					}
				}
			} catch (Exception e) {
				throw new AdminException(e);
			}

		}
	}

	/**
	 * Sends the editWorkspace local operation to one machine's admin URL, carrying the new and the
	 * old directory.
	 */
	public class WorkspaceServerDirectoryEdit implements Callable<Void> {

		private ServerMachine machine = null;
		private String adminToken = null;
		private ServerDirectory newDir = null;
		private ServerDirectory oldDir = null;

		public WorkspaceServerDirectoryEdit(ServerMachine machine, String adminToken, ServerDirectory dir, ServerDirectory oldDir) { 
			// Only the machine and the token go through Args.checkForNull. A null directory would
			// instead fail in call, on toJSON().
			Args.checkForNull(machine, adminToken);

			this.machine = machine;
			this.adminToken = adminToken;
			this.newDir = dir;
			this.oldDir = oldDir;
		}

		@Override
		public Void call() throws Exception {

			AdminClient adminClient = new AdminClient(machine.getAdminURL(), adminToken, null);
			JSONObject jsonObject = new JSONObject();
			// Both directories are sent as JSON text strings rather than as nested objects.
			jsonObject.putOpt("newDir", newDir.toJSON().toString());
			jsonObject.putOpt("oldDir", oldDir.toJSON().toString());

			adminClient.doLocalOperation(EDIT_WORKSPACE, jsonObject.toString());

			return null;
		}
	}

	/**
	 * Local operation. Stamps the new directory and unstamps the old
	 * directory.
	 */
	public void editWorkspaceServerDirLocal(ServerDirectory newDir, ServerDirectory oldDir) throws Exception {
		// The new directory is stamped before the old one is unstamped. If stamping throws, the
		// old directory stays stamped, and the failure comes back as AdminException.
		try {

			SystemManager systemManager = getSystemManager();

			systemManager.stampServerDirectories(new ServerDirectory[] { newDir });
			
			systemManager.unstampServerDirectories(new ServerDirectory[] { oldDir });

		} catch (Exception e) {
			throw new AdminException(e);
		}

	}
	
	// Configure a new workspace samples directory
	private class SamplesDeploymentModule implements Module {

		/**
		 * Target folder for the samples; install appends a trailing separator to it.
		 */
		private String samplesWorkspaceDirectory = null;
		
		public SamplesDeploymentModule(String samplesWorkspaceDirectory) {
			this.samplesWorkspaceDirectory = samplesWorkspaceDirectory;
		}

		@Override
		public void install() {

			File samplesZipFile = new File(
					PathFinder.getFactorySamplesDir() + File.separator + ESRI_SAMPLES_DATA_ZIP_FILE);
			try {
				
				// existing samples in the workspace directory are replaced with the zip contents
				File dir = new File(samplesWorkspaceDirectory);
				// listFiles returns null when the path is not a readable directory, and the null
				// check below covers that.
				File[] files = dir.listFiles();
				
				// An existing non-empty samples folder is deleted whole, including any files added
				// to it, and then refilled from the zip.
				if (dir.exists() && files != null && files.length > 0){
					_logger.debug("The samples directory was already found in the workspace directory. Samples will be replaced with zip.");
					FileUtil.deleteDir(dir.getAbsolutePath());
				}				
				
				
				if (!samplesWorkspaceDirectory.endsWith(File.separator)) {
					samplesWorkspaceDirectory += File.separator;
				}

				// A missing zip is only logged, and install still completes normally.
				if (samplesZipFile.exists() && samplesZipFile.isFile()) {
					ZipUtil.unzip(samplesZipFile.getAbsolutePath(), samplesWorkspaceDirectory);
				} else {
					_logger.debug("Missing samples data in location: " + samplesZipFile.getAbsolutePath());
				}
				
			} catch (Exception e) {
				_logger.log(Level.SEVERE, 
						TuringAdminLogCode.FAILED_TO_COPY_SAMPLE_DATA
						.params(samplesZipFile.getAbsolutePath(), samplesWorkspaceDirectory));
				throw new AdminException(e);
			}
		}

		/**
		 * Rollback therefore leaves deployed samples in place.
		 */
		@Override
		public void uninstall() {	
			//noop
		}					
	}

	/**
	 * Applies the default notebook runtimes through the notebooks manager, which requires the site
	 * to be ready.
	 */
	private class NotebookRuntimesModule implements Module {

		@Override
		public void install() {
			
			NotebooksManager notebooksManager =
					getNotebooksManager();
			notebooksManager.applyDefaultNotebookRuntimes(false);
		}

		@Override
		public void uninstall() {
			//noop
		}
	}

	private class DefaultNotebookConfigModule implements Module {

		public DefaultNotebookConfigModule() {
			//noop
		}

		@Override
		public void install() {
			InputStream is=null;
			try {
				// Writes the template only when the store holds no default notebook, so an
				// existing one is kept, for example across upgrades.
				JSONObject defaultExist = getTuringConfigStore().getDefaultNotebook();
				
				if(defaultExist == null){
					// The template file is etc/ipynb_defaults/ followed by the file named in the
					// DEFAULT_JUPYTER_NEW_NOTEBOOK property, read as UTF-8 JSON.
					File nb = new File(PathFinder.getEtcDir() + File.separator + "ipynb_defaults" + File.separator + TuringAdminProperties.get("DEFAULT_JUPYTER_NEW_NOTEBOOK"));
			 		is = new FileInputStream(nb);
					String jsonTxt = IOUtils.toString(is, "UTF-8");
					JSONObject nbJSON = new JSONObject(jsonTxt);					
					getTuringConfigStore().putDefaultNotebook(nbJSON);
					// The stream is closed again in finally; a second close on a FileInputStream
					// has no effect.
					is.close();
				}
			} catch (Exception e) {
				throw new RuntimeException(e);
			} finally{
				if (is != null){
					try {
						is.close();	} catch (Exception e) {}
				}
			}
		}

		@Override
		public void uninstall() {
			//noop
		}
	}

	/**
	 * Writes the prepared container system config to the store; any failure comes back as a
	 * RuntimeException.
	 */
	private class ContainersConfigModule implements Module {
		private TuringSystemConfig _containerSystemConfig;

		public ContainersConfigModule(TuringSystemConfig containerSystemConfig) {
			this._containerSystemConfig = containerSystemConfig;
		}

		@Override
		public void install() {
			try {
				getTuringConfigStore().putSystemPropertiesConfig(_containerSystemConfig);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}			
		}

		@Override
		public void uninstall() {
			//noop
		}
	}

	private void extractEsriSampleData(Stack<Module> modules)
	throws IOException {

		// default esri sample data into the workspace directory for site
		ServerDirectory[] workspacesDir = getSystemManager().
				getServerDirectoriesByType(ServerDirectoryType.WORKSPACE);

		// Only the first workspace directory receives samples; with no workspace directory,
		// nothing happens.
		if (null != workspacesDir && workspacesDir.length > 0) {

			ServerDirectory workspaceDir = workspacesDir[0];
			File sampleWorkspaceDir = new File(
					workspaceDir.getDirectoryPath() + File.separator + ESRI_SAMPLES_DIR);

			if (!sampleWorkspaceDir.exists()) {
				// The samples folder is created under the workspace if it does not exist yet.
				sampleWorkspaceDir.mkdirs();
			} 

			SamplesDeploymentModule module = new SamplesDeploymentModule(
					sampleWorkspaceDir.getAbsolutePath());

			// Pushed before install so that the caller's rollback covers it.
			modules.push(module);
			module.install();

			//set permissions after defaulting data in the workspace dir.
			if (!OSUtil.isWindows()) {

				// These permissions equal mode 755 (rwxr-xr-x) and are applied to the folder and
				// to everything under it, plain files included.
				Set<PosixFilePermission> perms = new HashSet<PosixFilePermission>();
				perms.add(java.nio.file.attribute.PosixFilePermission.OWNER_READ);
				perms.add(java.nio.file.attribute.PosixFilePermission.OWNER_WRITE);
				perms.add(java.nio.file.attribute.PosixFilePermission.OWNER_EXECUTE);
				perms.add(java.nio.file.attribute.PosixFilePermission.GROUP_READ);
				perms.add(java.nio.file.attribute.PosixFilePermission.GROUP_EXECUTE);
				perms.add(java.nio.file.attribute.PosixFilePermission.OTHERS_READ);
				perms.add(java.nio.file.attribute.PosixFilePermission.OTHERS_EXECUTE);

				try {
					_logger.debug("Setting permissions on every file in the workspace samplesdata directory.");
					List<Path> allFiles = FileUtil.findAllPaths(sampleWorkspaceDir);
					// A null result from FileUtil.findAllPaths is treated as empty, and the root
					// folder is added in every case.
					if (allFiles == null) allFiles = new ArrayList<Path>();
					allFiles.add(sampleWorkspaceDir.toPath());

					for (Path path : allFiles) {
						Files.setPosixFilePermissions(path, perms);
					}
				} catch (IOException e) {
					_logger.debug(e);
					throw e;
				}			
			}
		}
	}

	//upgrades a site after the software install.
	@Override
	public boolean upgradeSite() throws AdminException {
		
		// Runs in this order: base upgrade, default runtimes, samples, runtime upgrades, default
		// notebook, marker-file removal, executor init, local container termination, async job
		// cleanup.
		try {

			// run the basic site upgrade steps
			boolean baseSuccess = super.upgradeSite();
			Stack<Module> modules = new Stack<Module>();

			// A false result from the base upgrade is turned into a failure here.
			if (!baseSuccess) {
				_logger.log(Level.SEVERE, TuringAdminLogCode.FAILED_SITE_UPGRADE);
				throw new AdminException(TuringAdminLogCode.FAILED_SITE_UPGRADE);
			}

			// carry out tasks specific to turing
			// default runtimes
			Module defaultNotebookRuntimes = new NotebookRuntimesModule();
			modules.push(defaultNotebookRuntimes);
			defaultNotebookRuntimes.install();

			// extract esri samples
			extractEsriSampleData(modules);

			//do any actions to update NotebookRuntimes, upgrade them,
			// and update the turing metastore with the updated definitions.
			upgradeNotebookRuntimes(); 

			// default notebook template
			Module defaultNotebookTemplate = new DefaultNotebookConfigModule();
			modules.push(defaultNotebookTemplate);
			defaultNotebookTemplate.install();

			// clean up the upgrade complete file, ONLY if available
			File upgradeFile = new File(PathFinder.getEtcDir() + File.separator + "nodeagent_upgrade_complete.txt");
			// The marker file is deleted only when it exists.
			if (upgradeFile.exists()) {
				FileUtil.deleteFiles(new String[] { upgradeFile.getAbsolutePath() });
			}
			
			// ensure NotebookExecutor is ready to receive notebook requests
			NotebookExecutorSingleton.getInstance().init(this);

			// stop running containers
			terminateDockerContainers(false);

			//clear out old async job data from last version
			TuringConfigStore tcfg = getTuringConfigStore();
			// Removes every stored async job. A failure in any removal is logged at debug level
			// and ends the loop, and the info log is written either way.
			String[] allAsyncJobs = tcfg.getAllAsyncJobs();

			if (null != allAsyncJobs) {
				try {
					for (String jobId : allAsyncJobs) {
						tcfg.removeAsyncJob(jobId);
					}
				} catch (Exception e) {
					_logger.debug("Failed to delete a AsyncJob during the upgrade process.  Skipped and moved on to other jobs.");
					_logger.debug(e);
				}
				_logger.log(Level.INFO, AdminLogCode.CLEANED_ASYNC_JOBS);
			}

			_logger.log(Level.INFO, TuringAdminLogCode.SITE_SUCCESSFULLY_UPGRADED);

			return true;

		} catch (Exception e) {				
			// Every failure, including the base-upgrade failure above, ends here and is rethrown
			// as FAILED_SITE_UPGRADE without its cause; the cause is logged only at debug level.
			_logger.log(Level.SEVERE, TuringAdminLogCode.FAILED_SITE_UPGRADE);
			_logger.debug(e);
			throw new AdminException(TuringAdminLogCode.FAILED_SITE_UPGRADE);
		}		
	}


	/**
	 * Utilized when upgrading a Notebook Server - applies upgrades that apply to site.
	 * 
	 * All runtime specifics are assumed to happen within the turing config store.
	 */
	public void upgradeNotebookRuntimes() {

		try {

			// Both updates are computed for each runtime before the test, so neither is skipped,
			// and the runtime is written back only when at least one of them changed it.
			TuringConfigStore configStore = getTuringConfigStore();
			NotebookRuntime[] notebookRuntimes =
					configStore.getAllNotebookRuntimes();

			for (NotebookRuntime nbr : notebookRuntimes) {
				boolean isEsriRuntimeUpdated = updateEsriProvidedRuntime(nbr);
				boolean isNotebookRuntimeVersionUpdated = upgradeNotebookRuntimeVersion(nbr);			
				if (isEsriRuntimeUpdated || isNotebookRuntimeVersionUpdated) {
					configStore.putNotebookRuntime(nbr);
				}
			}

		} catch (Exception e) {
			_logger.debug(e);
			throw new AdminException(e);
		}		
	}

	/**
	 * Marks the runtime as provided by the product when its image id equals either configured
	 * runtime id, ignoring case. It returns true on a match even when the flag was already set, so
	 * such runtimes are rewritten on every upgrade.
	 */
	public boolean updateEsriProvidedRuntime(NotebookRuntime nbr) {
		//If the runtime ID is the same as the one for esri-provided runtimes, set ESRIprovidedRuntime=true
		if (nbr.getImageId().equalsIgnoreCase(
				TuringAdminProperties.get("NOTEBOOK_107_STANDARD_RUNTIME_ID")) 
				|| nbr.getImageId().equalsIgnoreCase(
						TuringAdminProperties.get("NOTEBOOK_107_ADVANCED_RUNTIME_ID"))) {			
			nbr.setEsriProvidedRuntime(true);
			return true;
		}
		return false;
	}

	/**
	 * Maps exact version strings: "10.7" becomes "1.0" and "10.7.1" becomes "2.0". Any other
	 * value, such as "10.7.0", is left unchanged and gives false. A null version makes
	 * equalsIgnoreCase throw.
	 */
	public boolean upgradeNotebookRuntimeVersion(NotebookRuntime nbr) {
		//upgrade the NBR version field in the object model.
		String nbrVersion = nbr.getVersion();

		//set to normalized number, upgrade for SemVer
		if (nbrVersion.equalsIgnoreCase("10.7")) {
			nbr.setVersion("1.0");
			return true;
		}
		else if (nbrVersion.equalsIgnoreCase("10.7.1")) {
			nbr.setVersion("2.0");
			return true;
		}
		return false;
	}
	
	/**
	 * A local machine is checked through the containers manager, and a remote one through the
	 * notebooks manager. Both fields are read directly rather than through their getters, so a
	 * field still null raises an exception, which is logged at debug level and gives false.
	 */
	public boolean adminHealthCheck(String machineName) {
		boolean status = false;
		try {
			if(ServerIPUtil.isLocalHost(machineName))
				status = _containersManager.localHealthCheck();
			else
				status = _notebooksManager.remoteMachineAvailable(machineName);
		}
		catch(Exception e) {
			_logger.debug(e.getLocalizedMessage());
		}
		return status;
	}

	
	/**
	 * Resolves to the etc directory plus "factory"; the runtimes folder below adds "runtimes", as
	 * in etc/factory/runtimes.
	 */
	public static String getFactoryDir() {
		return PathFinder.getEtcDir() + File.separator + FACTORY_DIR;
	}

	public static String getFactoryRuntimesDir() {
		return getFactoryDir() + File.separator + FACTORY_RUNTIMES_DIR;
	}
	
}
