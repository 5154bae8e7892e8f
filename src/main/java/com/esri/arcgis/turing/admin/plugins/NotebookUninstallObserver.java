/*
 * Cleans up a notebook server machine on uninstall and finishes keystore setup on upgrade.
 * beforeUninstall terminates containers and, when etc/upgrade.txt exists and the site is ready,
 * unregisters the machine. afterUninstall removes runtime files, but keeps the config-store
 * connection file while upgrade.txt is present. upgrade reapplies the key alias from the
 * server.xml in the etc directory, deletes that file and always writes a completion marker. The
 * uninstall steps swallow their errors, while upgrade rethrows them as NodeAgentException.
 */
package com.esri.arcgis.turing.admin.plugins;

import com.esri.arcgis.carbon.admin.CertificateManager;
import com.esri.arcgis.carbon.admin.SSLManager;
import com.esri.arcgis.carbon.admin.SiteManager;
import com.esri.arcgis.carbon.admin.machines.ServerMachineManager;
import com.esri.arcgis.carbon.admin.util.TomcatUtil;
import com.esri.arcgis.carbon.common.FileUtil;
import com.esri.arcgis.carbon.logging.Logger;
import com.esri.arcgis.carbon.logging.LoggerFactory;
import com.esri.arcgis.nodeagent.NodeAgentContext;
import com.esri.arcgis.nodeagent.NodeAgentException;
import com.esri.arcgis.nodeagent.NodeAgentObserver;
import com.esri.arcgis.nodeagent.impl.NodeAgent;
import com.esri.arcgis.nodeagent.impl.StartupLogger;
import com.esri.arcgis.turing.admin.TuringSiteManager;
import com.esri.arcgis.turing.admin.util.PathFinder;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.List;
import java.util.Map;

public class NotebookUninstallObserver implements NodeAgentObserver {
	private String machineName;
	/**
	 * Built at construction from PathFinder directories, since load does nothing here.
	 */
	private Logger logger = LoggerFactory.getAdminLogger(PathFinder.getDefaultLogsDir(), PathFinder.getEtcDir(), PathFinder.getDefaultStatsDir());

	@Override
	public String getName() {
		return this.getClass().getSimpleName();
	}

	@Override
	public void load(Map<String, String> parameters, NodeAgentContext pluginContext) throws NodeAgentException {

	}

	@Override
	public void install() throws NodeAgentException {

	}

	@Override
	public boolean beforeStart() throws NodeAgentException {
		return true;
	}

	@Override
	public void afterStart() throws NodeAgentException {

	}

	@Override
	public void beforeStop() throws NodeAgentException {
	}

	@Override
	public void afterStop() throws NodeAgentException {
	}

	@Override
	public void beforeUninstall() throws NodeAgentException {
		// Terminate all containers, then unregister the machine if upgrade.txt is present.
		try {
			logger.debug("beforeUninstall attempting to terminate all Containers.");
			StartupLogger.sysout("beforeUninstall attempting to terminate all Containers.");
			// Runs first and unconditionally. If it throws, the catch below ends the method and
			// unregistration is skipped.
			TuringSiteManager.getInstance().terminateDockerContainers(false);

			String upgradeFilePath = PathFinder.getEtcDir() + File.separator + "upgrade.txt";
			// Unregistration happens only when etc/upgrade.txt exists and the site reports ready.
			// Otherwise the method ends after the containers are terminated.
			if (new File(upgradeFilePath).exists()) {
				SiteManager siteMgr = TuringSiteManager.getInstance();
				if (siteMgr.isSiteReady()) {
					logger.debug("Unregistering server machine.");
					StartupLogger.sysout("Unregistering server machine.");
					ServerMachineManager machineMgr = siteMgr.getServerMachineManager();
					machineMgr.unregisterMachineLocal();
					StartupLogger.sysout("Unregistered server machine successfully.");
					logger.debug("Unregistered server machine successfully.");
				}
			}

		} catch (Exception e) {
			// Errors are logged here but not rethrown, so this callback does not fail its caller.
			logger.debug("Exception caught while unregistering server machine.");
			StartupLogger.sysout("Exception caught while unregistering server machine.");
			logger.debug(e.getLocalizedMessage());
		}
	}

	@Override
	public void afterUninstall() throws NodeAgentException {
		this.machineName = null;
		// Deleting runtime files and folders
		try {
			logger.debug("Deleting runtime files and directories");
			StartupLogger.sysout("Deleting runtime files and directories");
			// The helper swallows its own errors, so this try mostly guards the logging around it.
			// afterUninstall finishes even if files remain.
			deleteRuntimeFilesAndDirs();
			logger.debug("Successfully deleted runtime files and directories");
			StartupLogger.sysout("Successfully deleted runtime files and directories");
		} catch (Exception ex) {
			StartupLogger.sysout("Exception caught deleting runtime files and directories");
			logger.debug("Exception caught while deleting runtime files and directories");
			logger.debug(ex.getLocalizedMessage());
		}
	}

	@Override
	public void upgrade() throws NodeAgentException {
		try {
			logger.debug("Upgrading NotebookServer");
			StartupLogger.sysout("Upgrading NotebookServer");
			String password = CertificateManager.getKeystorePassword();
			String webserverDir = PathFinder.getWebServerHomeDir();

			// NotebookConfigObserver reads server.xml from the web server conf directory, but this
			// method reads the copy in the etc directory and deletes it afterwards.
			String serverXmlPath = PathFinder.getEtcDir() + File.separator
					+ "server.xml";
			logger.debug("Fetching KeyAlias from server.xml");
			StartupLogger.sysout("Fetching KeyAlias from server.xml");
			Map<String, String> sslConfig = TomcatUtil.getSSLConfig(serverXmlPath);
			String keyStoreFilePath =  SSLManager.getCertificatesDirectory() + File.separator + "arcgis.keystore";
			// Uses the same fallback as NotebookConfigObserver: a missing config or a blank
			// keyAlias selects SelfSignedCertificate.
			if(sslConfig == null ||!sslConfig.containsKey("keyAlias") || sslConfig.get("keyAlias").trim().isEmpty()) {
				TomcatUtil.updateKeyStore(keyStoreFilePath, password, "SelfSignedCertificate", webserverDir);
			} else {
				TomcatUtil.updateKeyStore(keyStoreFilePath, password, sslConfig.get("keyAlias"), webserverDir);
			}
			logger.debug("Deleting server.xml");
			StartupLogger.sysout("Deleting server.xml");
			File serverXmlFile = new File(serverXmlPath);
			// The existence check keeps an absent file from being passed to FileUtil.deleteFiles.
			if (serverXmlFile.exists()) {
				FileUtil.deleteFiles(new String[]{serverXmlFile.getAbsolutePath()});
			}
		} catch (Exception e) {
			StartupLogger.sysout("Exception while upgrading.");
			logger.debug(e);
			// Rethrown with the message only, and the finally block still runs before it
			// propagates.
			throw new NodeAgentException(e.getMessage());
		}finally {
			//create a file nodeagent_upgrade_complete.txt
        	logger.debug("Creating nodeagent_upgrade_complete.txt");
			StartupLogger.sysout("Creating nodeagent_upgrade_complete.txt");
			// The marker is created whether the upgrade succeeded or failed. createNewFile returns
			// false, rather than throwing, when the file already exists.
			File nodeAgentUpgradeComplete = new File(PathFinder.getEtcDir() + File.separator + "nodeagent_upgrade_complete.txt");
			try {
				nodeAgentUpgradeComplete.createNewFile();
			} catch (IOException e) {
				logger.debug(e);
				// An IOException here propagates out of finally and replaces any
				// NodeAgentException thrown by the catch above.
				throw new NodeAgentException(e);
			}
        }
	}

	/**
	 * Every step runs in order inside one try, so an exception in an earlier step skips the later
	 * ones and is only logged.
	 */
	private void deleteRuntimeFilesAndDirs() {

		try {
			String runtime = PathFinder.getRuntimeDir() + File.separator;

			// Delete *.log files in runtime\jre\bin directory
			List<File> logFiles = FileUtil.findFiles(new File(runtime + "jre" + File.separator + "bin"),
					new FileFilter() {
						@Override
						public boolean accept(File file) {
							// The suffix match is case-sensitive, so server.log is removed but
							// server.LOG is not.
							return file.getName().endsWith(".log");
						}
					});
			for (File f : logFiles) {
				NodeAgent.removeFileAt(f.getAbsolutePath(), logger);
			}

			String upgradeFilePath = PathFinder.getEtcDir() + File.separator + "upgrade.txt";
			// The config-store connection file is kept when upgrade.txt exists, following the same
			// rule as unregistration in beforeUninstall. Otherwise it is deleted with FileUtil's
			// retry helper.
			if (!new File(upgradeFilePath).exists()) {
				FileUtil.deleteFileWithRetries(new File(PathFinder.getEtcDir() + File.separator + "config-store-connection.json"), 5, 5);
			}
			// Last, removes whatever UninstallFiles.txt lists, using NodeAgent's helper with this
			// logger.
			NodeAgent.deleteContentListedInFile("UninstallFiles.txt", logger);
		} catch (Exception e) {
			logger.debug(e);
		}
	}
}
