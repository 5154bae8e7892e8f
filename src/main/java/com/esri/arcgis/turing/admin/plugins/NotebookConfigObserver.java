/*
 * Makes sure the SSL keystore password file, the keystore and a self-signed certificate exist and
 * name this host, then updates the web server keystore with the configured key alias. The same
 * private routine runs in install and again in beforeStart, so a deleted keystore or a certificate
 * without the current hostname is rebuilt before start. The other lifecycle callbacks do nothing.
 * Any failure is logged and rethrown as NodeAgentException carrying only the message.
 */
package com.esri.arcgis.turing.admin.plugins;

import com.esri.arcgis.carbon.admin.CertificateManager;
import com.esri.arcgis.carbon.admin.SSLManager;
import com.esri.arcgis.carbon.admin.util.TomcatUtil;
import com.esri.arcgis.carbon.common.IPUtil;
import com.esri.arcgis.carbon.logging.Logger;
import com.esri.arcgis.carbon.logging.LoggerFactory;
import com.esri.arcgis.nodeagent.NodeAgentContext;
import com.esri.arcgis.nodeagent.NodeAgentException;
import com.esri.arcgis.nodeagent.NodeAgentObserver;
import com.esri.arcgis.turing.admin.util.PathFinder;

import java.io.File;
import java.util.List;
import java.util.Map;

public class NotebookConfigObserver implements NodeAgentObserver {
	private static final String NAME = NotebookConfigObserver.class.getSimpleName();
	/**
	 * Built at construction from PathFinder directories rather than from the plugin context, so it
	 * is set even though load does nothing.
	 */
	private Logger logger = LoggerFactory.getAdminLogger(PathFinder.getDefaultLogsDir(), PathFinder.getEtcDir(), PathFinder.getDefaultStatsDir());

	@Override
	public String getName() {
		return NAME;
	}
	public final static String NBSERVER_ALIAS = "nbserver";

	@Override
	public void load(Map<String, String> parameters, NodeAgentContext pluginContext) throws NodeAgentException {
	}


	@Override
	public void install() throws NodeAgentException {
		checkExistsAndCreateCertificates();
	}

	@Override
	public boolean beforeStart() throws NodeAgentException {
		checkExistsAndCreateCertificates();
		// Returns true only after the certificate check has completed; a failure throws instead.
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
	}

	@Override
	public void afterUninstall() throws NodeAgentException {
	}

	@Override
	public void upgrade() throws NodeAgentException {
	}

	/**
	 * There are three cases. With no password file, a password file and a default certificate are
	 * generated together. With a password file but no keystore, a default certificate is generated
	 * with the stored password. With both present, the certificate is regenerated only if the
	 * hostname is missing. In every case the resulting password then feeds the web server keystore
	 * update.
	 */
	private void checkExistsAndCreateCertificates() throws NodeAgentException {
		try {
			// If there is no keystore password file, create it along with the default certificate.
			String password = "";
			if (!new File(CertificateManager.getKeystorePasswordFile()).exists()) {
				logger.debug("Creating the Keystore");
				password = CertificateManager.generatePassFileAndDefaultSSLCertificateNoSync(SSLManager.getKeytoolExecutable());
			} else {
				// it does exist
				password = CertificateManager.getKeystorePassword();
				String keyStoreFilePath =  SSLManager.getCertificatesDirectory() + File.separator + "arcgis.keystore";
				if(new File(keyStoreFilePath).exists()) {
					// Lists the SelfSignedCertificate entry; each returned line is then searched
					// for the fully qualified local hostname.
					List<String> certInfo =CertificateManager.listSSLCertificateNoSync("SelfSignedCertificate", password);
					//check if it has an entry with "hostname", if it does not, then regenerate the certificate with the "hostname"
					String hostName = IPUtil.getFQLocalHost();
					boolean containsHostName = false;
					for(String info : certInfo) {
						// This is a substring match, so hostname nbhost also matches a line
						// containing nbhost2. An empty listing leaves containsHostName false,
						// which forces regeneration.
						if(info.contains(hostName)) {
							containsHostName = true;
							break;
						}
					}
					// The old SelfSignedCertificate entry is deleted, with the stored password
					// passed as both password arguments, and a default certificate is then
					// generated with that password.
					if(!containsHostName) {
						// Delete the existing self signed certificate
						CertificateManager.deleteSSLCertificateNoSync("SelfSignedCertificate", password, password);
						// Generate the certificate
						CertificateManager.generateDefaultSSLCertificateNoSync(password);
					}
				} else {
					// Generate the certificate
					CertificateManager.generateDefaultSSLCertificateNoSync(password);
				}
			}


			String webserverDir = PathFinder.getWebServerHomeDir();
			// Recomputed here because the earlier variable exists only inside the else branch.
			// Here server.xml is read from the web server conf directory.
			String keyStoreFilePath =  SSLManager.getCertificatesDirectory() + File.separator + "arcgis.keystore";
			String serverXmlPath = PathFinder.getWebServerConfDir() + File.separator
					+ "server.xml";

			Map<String, String> sslConfig = TomcatUtil.getSSLConfig(serverXmlPath);
			// Falls back to alias SelfSignedCertificate when server.xml yields no config, no
			// keyAlias key, or a whitespace-only value: for example, "  " trims to empty and takes
			// the fallback.
			if(sslConfig == null ||!sslConfig.containsKey("keyAlias") || sslConfig.get("keyAlias").trim().isEmpty()) {
				logger.debug("Defaulting keyAlias to selfsignedcertificate because keyAlias is blank.");
				TomcatUtil.updateKeyStore(keyStoreFilePath, password, "SelfSignedCertificate", webserverDir);
			} else {
				TomcatUtil.updateKeyStore(keyStoreFilePath, password, sslConfig.get("keyAlias"), webserverDir);
			}
		} catch (Exception e) {
        	logger.debug(e);
			// Only the message is carried into NodeAgentException; the stack trace goes only to
			// the debug log.
			throw new NodeAgentException(e.getMessage());
		}
	}
}
