/*
 * Starts the REST web application when the servlet context comes up, and stops parts of it when
 * the context goes down. contextInitialized reads settings from the admin site's
 * services-directory properties. If those are not available, it reads a classpath properties file
 * named in web.xml. It then installs a shared JUL logger and pushes origins, callback and XSS
 * flags, client properties, help links and service-properties JSON into static factories. If
 * web.xml names a remote server file, it swaps in a remote admin client. Only after that does it
 * build the connector, pre-handlers, server directories, cache and OpenEJB retry setting. The
 * order matters: the logger must be installed before setLogLevel reads it through RUtil.logger(),
 * and the admin client must be final before the connector is created with it.
 */
package com.esri.arcgis.rest.framework;

import com.esri.arcgis.discovery.admin.client.AdminClient;
import com.esri.arcgis.discovery.admin.client.AdminClientException;
import com.esri.arcgis.discovery.admin.security.SecurityConfig;
import com.esri.arcgis.discovery.admin.security.SecurityFactory;
import com.esri.arcgis.discovery.admin.system.ServerDirectory;
import com.esri.arcgis.discovery.admin.system.ServerDirectoryType;
import com.esri.arcgis.discovery.admin.system.SystemProperties;
import com.esri.arcgis.discovery.util.StringUtil;
import com.esri.arcgis.rest.framework.logging.DiscoveryRestJulLogger;
import com.esri.arcgis.rest.framework.multipart.DefaultMultipartRequestHandler;
import com.esri.arcgis.rest.framework.util.DirectoryFileHandler;
import com.esri.arcgis.rest.framework.util.RUtil;
import com.esri.arcgis.rest.handler.root.admin.AdminSecurityPreHandler;
import com.esri.arcgis.rest.handler.root.security.SecurityPreHandler;
import com.esri.arcgis.rest.handler.statistics.BandWidthUsageTracker;
import com.esri.arcgis.rest.handler.util.FileCleanupUtil;
import com.esri.arcgis.rest.server.AGSConnectorFactory;
import com.esri.arcgis.rest.server.ClientFactory;
import com.esri.arcgis.rest.server.ClientProperties;
import com.esri.arcgis.rest.server.cache.Cache;
import com.esri.arcgis.rest.server.cache.CacheFactory;
import com.esri.arcgis.rest.server.cache.InMemoryCache;
import com.esri.arcgis.rest.server.util.ClientUtil;
import com.esri.arcgis.rest.service.DiscoveryAGSConnector;
import com.esri.arcgis.rest.service.DiscoveryConnectorProperties;
import com.esri.arcgis.rest.service.DiscoveryException;

import jakarta.servlet.ServletContext;
import jakarta.servlet.ServletContextEvent;
import jakarta.servlet.ServletContextListener;

import java.io.File;
import java.io.InputStream;
import java.rmi.RemoteException;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.logging.ConsoleHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.IOUtils;
import org.apache.openejb.client.Client;
import org.json.JSONObject;

/**
 * Context listener implementation which is invoked when the REST web
 * application context is initialized.
 */
public class DiscoveryContextListener implements ServletContextListener {

	// Context initialization params
	private static final String CONFIG_FILE_PARAM = "CONFIG_FILE";
	/**
	 * Optional init parameter. When it is set, it names a classpath properties file whose
	 * adminUrl, adminUsername and adminPassword replace the local admin client with a remote one.
	 */
	private static final String REMOTE_SERVER_FILE_PARAM = "REMOTE_SERVER_FILE";

	// Config property names
	private static final String LOG_LEVEL_PROPERTY = "logLevel";
	/**
	 * Keys looked up in the config Properties, whichever source it came from. consoleLogging falls
	 * back to false and enableSecurity falls back to true through the defaults passed to
	 * RUtil.bool.
	 */
	private static final String CONSOLE_LOGGING = "consoleLogging";
	private static final String ENABLE_SECURITY = "enableSecurity";
	private static final String CURRENT_VERSION_PROPERTY = "currentVersion";
	private static final String CURRENT_FULL_VERSION_PROPERTY = "currentFullVersion";
	private static final String ALLOWED_ORIGINS_PROPERTY = "allowedOrigins";
    public static final String CALLBACK_FNS_ENABLED = "callbackFunctionsEnabled";

	// remote server property names
	private static final String ADMIN_URL_PROPERTY = "adminUrl";
	/**
	 * These keys are read from the remote server file, not from the main config.
	 */
	private static final String ADMIN_USERNAME_PROPERTY = "adminUsername";
	private static final String ADMIN_PASSWORD_PROPERTY = "adminPassword";

	// client help links config file 
	private static final String CLIENT_HELPLINKS_CONFIG_FILE_PARAM = "HELPLINKS_CONFIG_FILE";

	// config file path 
	private static String configFilePath = null;

	// config property naming the service properties JSON file
	final String SERVICE_PROPERTIES_JSON_FILE = "SERVICE_PROPERTIES_JSON_FILE";

	/**
	 * Called when Context is initialized.
	 */

	public void contextInitialized(ServletContextEvent event) {

		ServletContext ctx = event.getServletContext();

		// A failure to build the local admin client is fatal: it is logged at SEVERE and rethrown
		// as DiscoveryException, which aborts initialization.
		AdminClient adminClient = null;
		try {
			adminClient = new AdminClient();
		} catch (AdminClientException ae) {
			String message =
				 "9010$ERROR_INIT_ADMIN_CLIENT";
			RUtil.logger().log(Level.SEVERE, message, ae);
			throw new DiscoveryException(message, ae);
		}
		// Directory security and bandwidth tracking are set up only for a configured site;
		// otherwise the state is just logged at FINE.
		if (adminClient != null && AdminClient.isSiteConfigured()) {
			try {
				SecurityConfig sConfig = SecurityFactory.getSecurityConfig();
				if (sConfig.isVirtualDirsSecurityEnabled()) {
					RFactory.enableDirectoriesSecurity(true);
				}
				// The inner try keeps a bandwidth-tracking failure from reaching the outer catch.
				// Such a failure is logged at CONFIG, and directory security stays enabled if the
				// step above enabled it.
				try {
					SystemProperties systemProperties = adminClient.getSystemProperties();
					if (systemProperties != null && systemProperties.has("bandWidthTracking")) {
						JSONObject bandWidthTracking = RUtil.convertArcgisJSONToOrgJSON(systemProperties.optJSONObject("bandWidthTracking"));
						if (bandWidthTracking != null) {
							String enabled = bandWidthTracking.optString("enabled", "false");
							RUtil.logger().config("'bandWidthTracking.enabled' property: " + enabled);
							if (Boolean.parseBoolean(enabled)) {
								int scheduledInterval = bandWidthTracking.optInt("scheduledInterval", 0);
								RUtil.logger().config("'bandWidthTracking.scheduledInterval' property: " + scheduledInterval);
								if (scheduledInterval > 0) {
									BandWidthUsageTracker.setScheduledInterval(scheduledInterval);
								}
								int threadPoolSize = bandWidthTracking.optInt("threadPoolSize", 0);
								RUtil.logger().config("'bandWidthTracking.threadPoolSize' property: " + threadPoolSize);
								if (threadPoolSize > 0) {
									BandWidthUsageTracker.setThreadPoolSize(threadPoolSize);
								}
								BandWidthUsageTracker.startTracking();
							}
						}
					}
				} catch (Exception ignore) {
					RUtil.logger().config("Error getting 'bandWidthTrackingEnabled' property" + ignore.getMessage());
				}
			} catch (Exception e) {
				String message = "9028$ERROR_GETTING_DIRECTORIES_SECURITY_PROP";
				RUtil.logger().log(Level.WARNING, message);
			}
		} else {
			String message = "9017$SITE_NOT_INITIALIZED";
			RUtil.logger().log(Level.FINE, message);
		}
		// Read config properties either from admin site or config file
		Properties config = null;
		try {
			// A map holding only the enabled entry (size 1) leaves config null, so the file
			// fallback below is used. The enabled flag is still applied: a missing or non-"true"
			// value disables the services directory, because Boolean.parseBoolean(null) is false.
			// For example, {enabled=false, foo=bar} becomes the config and also disables the
			// directory.
			Map<String, String> adminSDProp = AdminClient.getServicesDirectoryProperties();
			if (adminSDProp != null) {
				if (adminSDProp.size() > 1) { //there's more props besides the enabled flag
					config = RUtil.convertMapToProperties(adminSDProp);
				}
				String enabled = adminSDProp.get("enabled");
				if (!Boolean.parseBoolean(enabled)) {
					RFactory.disableServicesDirectory(true);
				}
			}
		} catch (Exception e) { //the props are not available
			String message = "9030$ERROR_GETTING_SERVICES_DIRECTORIES_PROP";
			RUtil.logger().log(Level.WARNING, message);
		}
		if (config == null) {
			// configFilePath is assigned only on this fallback path, so getConfigFilePath returns
			// null when the admin site supplied the config.
			configFilePath = ctx.getInitParameter(CONFIG_FILE_PARAM);
			if (RUtil.isEmptyString(configFilePath)) {
				throw new Error("The parameter '" + CONFIG_FILE_PARAM +
									"' must be specified in web.xml");
			}
			config = new Properties();
			// If the resource is not found, getResourceAsStream yields null and Properties.load
			// then throws. That exception, like any read error, is turned into an Error that stops
			// deployment.
			try (InputStream configStream = Thread.currentThread().getContextClassLoader()
					.getResourceAsStream(configFilePath)) {
				config.load(configStream);
			} catch (Exception e) {
				throw new Error("Error loading config file: " + configFilePath, e);
			}
		}
		// Verify current version and build version info
		double currentVersion;
		try {
			currentVersion =
				Double.parseDouble("12.00");
		} catch (Exception e) {
			throw new Error("Current version not specified or " +
				"incorrectly specified", e);
		}
		String currentFullVersion = "12.0.0";
		DiscoveryConnectorProperties.Builder builder =
			new DiscoveryConnectorProperties.Builder();
		// The connector properties carry the version values fixed just above, 12.00 and "12.0.0",
		// into the DiscoveryAGSConnector built later.
		DiscoveryConnectorProperties properties =
			builder.currentVersion(currentVersion)
				   .currentFullVersion(currentFullVersion)
				   .build();

        // Determine whether console logging is required and
		// install the appropriate custom logger
		boolean consoleLogging = RUtil.bool(
			config.getProperty(CONSOLE_LOGGING), false);
        boolean enableSecurity = RUtil.bool(
			config.getProperty(ENABLE_SECURITY), true);
		// For a missing or unrecognized name, toLevel returns the global logger's level, which may
		// be null; setLogLevel turns null into INFO.
		Level logLevel = toLevel(config.getProperty(LOG_LEVEL_PROPERTY));
		// Install our custom logger
        Logger logger = new DiscoveryRestJulLogger();
        // RUtil and ClientUtil share this one logger instance, so later changes to its level or
        // handlers affect both.
        RUtil.setLogger(logger);
        ClientUtil.setLogger(logger);

		// Disable JUL console logging if not needed
		if (!consoleLogging) {
			// With console logging off, propagation to parent handlers stops and every handler on
			// the logger is removed. setLogLevel later adds a ConsoleHandler only when
			// consoleLogging is true.
			logger.setUseParentHandlers(false);
			Handler[] loggerHandlers = logger.getHandlers();
			if (loggerHandlers != null && loggerHandlers.length > 0) {
				for (Handler handler : loggerHandlers) {
					logger.removeHandler(handler);
				}
            }
		}

		// Read the list of allowed origins from the config file
		String allowedOriginsStr = config.getProperty(ALLOWED_ORIGINS_PROPERTY);
		if (allowedOriginsStr != null) {
			allowedOriginsStr = allowedOriginsStr.trim();
			if (allowedOriginsStr.length() > 0) {
				// The split tolerates spaces around commas: "a.com , b.com" becomes ["a.com",
				// "b.com"]. A value that is empty or only whitespace registers nothing.
				String[] allowedOrigins = allowedOriginsStr.split("\\s*,\\s*");
				RFactory.registerAllowedOrigins(allowedOrigins);
            }
		}

		// Read the callback functions enabled flag from the config file
		String callbackFnStr = config.getProperty(CALLBACK_FNS_ENABLED);
		if (callbackFnStr != null && callbackFnStr.length() > 0) {
			// Applied only when the value is non-empty. Any text other than "true" in any case,
			// such as "yes", turns callbacks off.
			RFactory.setCallbackFunctionsEnabled(Boolean.parseBoolean(callbackFnStr));
		}

		// XSS options are only changed when explicitly disabled in the config
		String disableXSSOptions = config.getProperty("disableXSSOptions");
		if (disableXSSOptions != null) {
			// Only a true value calls setXSSOptions; "false" or any other text leaves the XSS
			// options untouched.
			boolean disableXSS = Boolean.parseBoolean(disableXSSOptions);
			if (disableXSS) {
				RFactory.setXSSOptions(disableXSS);
            }
        }

        // Set the config properties for the client

        ClientProperties clientConfigProp = new ClientProperties();
        // The client receives the whole config, including keys already used above.
        clientConfigProp.setProperties(config);
        ClientFactory.setClientProperties(clientConfigProp);

        // read in client HelpLinks configuration file
		String clientHelpLinksConfigFilePath = ctx.getInitParameter(CLIENT_HELPLINKS_CONFIG_FILE_PARAM);
		// Unlike the remote server file, the help-links init parameter is mandatory, and a missing
		// or unreadable file stops deployment with an Error.
		if (RUtil.isEmptyString(clientHelpLinksConfigFilePath)) {
			throw new Error("The parameter '" + CLIENT_HELPLINKS_CONFIG_FILE_PARAM +
							"' must be specified in web.xml");
		}
		ClientProperties clientHelpLinksConfigProp = new ClientProperties();
		try (InputStream helpLinksStream = Thread.currentThread().getContextClassLoader()
					.getResourceAsStream(clientHelpLinksConfigFilePath)) {
			clientHelpLinksConfigProp.load(helpLinksStream);

            ClientFactory.setHelpLinkProperties(clientHelpLinksConfigProp);
		} catch (Exception e) {
			throw new Error("Error loading client HelpLinks config file: " + clientHelpLinksConfigFilePath, e);
		}

		// read in service properties as JSON Object
        String servicePropertiesFilePath = config.getProperty(SERVICE_PROPERTIES_JSON_FILE);
        // Falls back to service-properties.json when the config names no file.
        if (RUtil.isEmptyString(servicePropertiesFilePath)) {
            servicePropertiesFilePath = "service-properties.json";
        }

        try (InputStream is = Thread.currentThread().getContextClassLoader()
                    .getResourceAsStream(servicePropertiesFilePath)) {
            JSONObject servicePropertiesJsonObject = null;
            // A missing resource is skipped without a message. A read or JSON parse error is only
            // logged as a warning, so startup continues and ClientFactory keeps no
            // service-properties object.
            if (is != null) {
                servicePropertiesJsonObject = new JSONObject(IOUtils.toString(is, "UTF-8"));

                ClientFactory.setServicePropertiesJsonObject(servicePropertiesJsonObject);
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Error loading service properties JSON file: " + servicePropertiesFilePath + " " + e.getMessage());
        }
        // Connect to a remote admin server if a remote server config file is given
        String remoteServerFilePath = ctx.getInitParameter(REMOTE_SERVER_FILE_PARAM);
		// A load failure throws Error and a blank adminUrl throws DiscoveryException. Username and
		// password are passed on as read, even when null.
		if (!RUtil.isEmptyString(remoteServerFilePath)) {
			Properties adminConfig = new Properties();
			try (InputStream remoteServerStream = Thread.currentThread().getContextClassLoader()
					.getResourceAsStream(remoteServerFilePath)) {
				adminConfig.load(remoteServerStream);
			} catch (Exception e) {
				throw new Error("Error loading remote server config file: " + remoteServerFilePath, e);
			}
			String adminUrl = adminConfig.getProperty(ADMIN_URL_PROPERTY);
			if (RUtil.isEmptyString(adminUrl)) {
				throw new DiscoveryException("adminUrl property not specified in remote server config file: " +
					remoteServerFilePath);
			}
			String adminUsername = adminConfig.getProperty(ADMIN_USERNAME_PROPERTY);
            String adminPassword = adminConfig.getProperty(ADMIN_PASSWORD_PROPERTY);
			adminClient = new AdminClient(adminUrl, adminUsername, adminPassword);
			//reset the log level
			setLogLevel(logLevel, consoleLogging);
			String message = null;
			try {
				// The folder list is only a connectivity probe and its result is discarded. Any
				// Throwable aborts initialization.
				adminClient.getFolderNames();
			} catch (Throwable e) {
				message = "9009$ERROR_CONNECTING_REMOTE_ADMIN_CLIENT";
	            RUtil.logger().log(Level.SEVERE, message, new Object[] {adminUrl});
	            throw new DiscoveryException(message, e);
			}
		}

		//reset the log level
		setLogLevel(logLevel, consoleLogging);

// Instantiate the AGS connector
		DiscoveryAGSConnector connector =
			new DiscoveryAGSConnector(properties, adminClient);
		// The same connector instance is registered with both factories.
		AGSConnectorFactory.setConnector(connector);
		DiscoveryFactory.setConnector(connector);
		RFactory.registerParserClass(DiscoveryRequestParser.class);
		// Register pre-handlers
		if (enableSecurity) {
			// SecurityPreHandler is added only when enableSecurity is true (the default).
			// AdminSecurityPreHandler is always added, after it.
			RFactory.registerPreHandler(new SecurityPreHandler());
		}
		RFactory.registerPreHandler(new AdminSecurityPreHandler());
		// [ Multipart-specific code
		// Register multipart request handler, which in turn registers the
		// uploads directory and an appropriate multipart request factory
		registerServerDirectories(adminClient, true);

		RFactory.registerMultipartRequestHandlerClass(
			DefaultMultipartRequestHandler.class);
		// ] Multipart-specific code
		// Create an in-memory cache
		Cache cache = new InMemoryCache(20000);
		CacheFactory.setCache(cache);

		// Enable request retries for the OpenEJB client
		System.setProperty("openejb.client.requestretry", "true");
		Client.addRetryCondition(RemoteException.class);
		RUtil.logger().info("9011$APP_INIT_COMPLETE");
	}

	/**
	 * Called when Context is destroyed.
	 */

	public void contextDestroyed(ServletContextEvent event) {
		// DiscoveryFactory.close throws IllegalStateException if the factory is already closed,
		// and then the two cleanup calls after it are not reached.
		DiscoveryFactory.close();
		FileCleanupUtil.shutdown();
		BandWidthUsageTracker.stopTracking();
	}
	/*
	 * Method used to set the log settings needed for discovery
	 */
	private static void setLogLevel(Level level, boolean consoleLogging) {
		// Determine log level and set it on our custom logger
		if (level == null) level = Level.INFO;
		// A null level has already become INFO above, so the logger always receives a concrete
		// level here.
		Logger logger = RUtil.logger();
		logger.setLevel(level);

		// Disable JUL parent handlers
		logger.setUseParentHandlers(false);
		Handler[] loggerHandlers = logger.getHandlers();
		//If console logging specified and no handlers exist, install a console logger
		if ((loggerHandlers == null || loggerHandlers.length == 0) && consoleLogging) {
			logger.addHandler(new ConsoleHandler());
		}
	}

    /**
     * Rebuilds the named-directory mappings from the admin site and, when asked, registers the
     * first UPLOADS directory for multipart uploads. It returns at once for a null client or a
     * site that is not configured.
     */
    public static void registerServerDirectories(AdminClient adminClient, boolean registerUploadDirectory) {
		if (adminClient == null || !AdminClient.isSiteConfigured()) {
			return;
		}
		// Mappings are cleared before the fetch, so a failing getAllDirectories leaves no mappings
		// at all.
		DirectoryFileHandler.clearDirectoryMappings();
		try {
			ServerDirectory[] directories = adminClient.getAllDirectories();
			if (RUtil.isEmptyArray(directories)) {
				RUtil.logger().warning("9012$NO_UPLOAD_DIRS_CONFIGURED");
			} else {
				String uploadsDir = null;
				for (ServerDirectory directory : directories) {
					ServerDirectoryType directoryType =	directory.getDirectoryType();
					if (directoryType == ServerDirectoryType.OUTPUT ||
						directoryType == ServerDirectoryType.CACHE ||
						directoryType == ServerDirectoryType.JOBS ||
						directoryType == ServerDirectoryType.KML ||
						directoryType == ServerDirectoryType.UPLOADS) {
						DirectoryFileHandler.addNamedDirectory(
							directory.getName(), directory.getDirectoryPath(), directoryType.toString(), false);
					}
					// Only the first UPLOADS directory is used for multipart uploads; any later
					// ones are mapped by name only.
					if (uploadsDir == null && directoryType == ServerDirectoryType.UPLOADS && registerUploadDirectory) {
						uploadsDir = directory.getDirectoryPath();
						String sFolderName = uploadsDir + File.separator + "scratch";
						File sFolder = new File(sFolderName);
						// fall back to the uploads directory if the scratch folder can't be created
						if (sFolder.exists() && sFolder.isDirectory()) {
						} else if (sFolder.mkdir()) {
						} else {
							// Example: for uploads at /data/uploads, the code tries
							// /data/uploads/scratch. If that is not an existing directory and
							// mkdir fails, for instance because a plain file has that name,
							// uploads go to /data/uploads itself.
							sFolderName = uploadsDir;
						}
						DefaultMultipartRequestHandler.registerUploadsDirectory(sFolderName);
						RUtil.logger().finest("Uploads directory: " + sFolderName);
					}
				}
				// This warning appears only when upload registration was requested and no UPLOADS
				// directory was found.
				if (uploadsDir == null && registerUploadDirectory) {
					RUtil.logger().warning("9012$NO_UPLOAD_DIRS_CONFIGURED");
				}
			}
		} catch (Exception e) {
			// Errors are logged at SEVERE and not rethrown, so context initialization goes on
			// without directory mappings.
			String message = "9013$ERROR_CONFIG_SERVER_DIR";
			RUtil.logger().log(Level.SEVERE, message, e);
		}
	}

	/**
	 * Helper method which retrieves the web context URL from the admin site
	 * and stores it in the cache.
	 */
	 public static void registerWebContextURL(final AdminClient adminClient) {
		 // With a null client nothing is cached.
		 if (adminClient == null) {
			 return;
		 }
		 // The callable computes the value stored under the WebContextURL key. If the system
		 // properties cannot be fetched, or lack the key, it yields an empty string.
		 ClientUtil.passThruCache("WebContextURL", new Callable<String>() {
			 public String call() throws Exception {
				 String absoluteContextUrl = "";
				 SystemProperties discoverySystemProperties = null;
				 try {
					 discoverySystemProperties = adminClient.getSystemProperties();
				 } catch (Exception ignore) {
				 }
				 if (discoverySystemProperties != null && discoverySystemProperties.has("WebContextURL")) {
					 absoluteContextUrl = discoverySystemProperties.optString("WebContextURL", "");
					 // One trailing slash is removed: ".../arcgis/" becomes ".../arcgis", while
					 // ".../arcgis//" keeps one slash.
					 if (absoluteContextUrl.endsWith("/")) {
						absoluteContextUrl = absoluteContextUrl.substring(0, absoluteContextUrl.length()-1);
					 }
				 }
				 return absoluteContextUrl;
			 }
		 });
	}

	// Finds matching Level or returns the global logger's level
	private static Level toLevel(String levelName) {
		// The global logger's level may itself be null, which leaves the choice to setLogLevel's
		// INFO default.
		if (levelName == null) return Logger.getLogger("global").getLevel();
		String levelNameNorm =
			StringUtil.normalize(levelName.trim(), StringUtil.LOWER);
		if (levelNameNorm.equals("off")) return Level.OFF;
		if (levelNameNorm.equals("severe")) return Level.SEVERE;
		if (levelNameNorm.equals("warning")) return Level.WARNING;
		if (levelNameNorm.equals("info")) return Level.INFO;
		if (levelNameNorm.equals("config")) return Level.CONFIG;
		if (levelNameNorm.equals("fine")) return Level.FINE;
		if (levelNameNorm.equals("finer")) return Level.FINER;
		if (levelNameNorm.equals("finest")) return Level.FINEST;
		if (levelNameNorm.equals("all")) return Level.ALL;
		return Logger.getLogger("global").getLevel();
	}

	public static void disableServicesDirectory(boolean servicesDirectoryDisabled) {
		// Thin static delegation to RFactory, with the flag passed unchanged.
		RFactory.disableServicesDirectory(servicesDirectoryDisabled);
	}

	public static void reInitializeConnector() {
		// Only sets the RFactory re-initialized flag; it does not rebuild the connector itself.
		RFactory.setConnectorReInitialized(true);
	}

	public static String getConfigFilePath() {
    	// Holds a value only after contextInitialized has taken the config-file path; otherwise it
    	// is null.
    	return configFilePath;
	}
}
