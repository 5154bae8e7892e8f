/*
 * Bootstraps the web application when the servlet context starts. It creates an admin client and
 * chooses a configuration source: the admin client's services-directory properties when they hold
 * more than one entry, otherwise a properties file named in web.xml. That configuration then
 * drives logging, allowed origins, client and help-link properties, and an optional remote admin
 * connection. The resulting connector is published to AGSConnectorFactory and DiscoveryFactory
 * before the request parser, pre-handlers, server directories, multipart handler and cache are
 * registered with RFactory. Shutdown closes the connector through DiscoveryFactory, and the public
 * static helpers can be called again after startup.
 */
package com.esri.discovery.app;

import com.esri.arcgis.discovery.admin.client.AdminClient;
import com.esri.arcgis.discovery.admin.client.AdminClientException;
import com.esri.arcgis.discovery.admin.security.SecurityConfig;
import com.esri.arcgis.discovery.admin.security.SecurityFactory;
import com.esri.arcgis.discovery.admin.system.ServerDirectory;
import com.esri.arcgis.discovery.admin.system.ServerDirectoryType;
import com.esri.arcgis.discovery.admin.system.SystemProperties;
import com.esri.client.AGSConnectorFactory;
import com.esri.client.ClientFactory;
import com.esri.client.ClientProperties;
import com.esri.client.cache.Cache;
import com.esri.client.cache.CacheFactory;
import com.esri.client.cache.InMemoryCache;
import com.esri.client.util.ClientUtil;
import com.esri.discovery.DiscoveryAGSConnector;
import com.esri.discovery.DiscoveryConnectorProperties;
import com.esri.discovery.DiscoveryException;
import com.esri.discovery.app.admin.AdminSecurityPreHandler;
import com.esri.discovery.app.logging.DiscoveryLogger;
import com.esri.discovery.app.security.SecurityPreHandler;
import com.esri.rf.RFactory;
import com.esri.rf.multipart.DefaultMultipartRequestHandler;
import com.esri.rf.util.DirectoryFileHandler;
import com.esri.rf.util.RUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.rmi.RemoteException;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.logging.ConsoleHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.apache.openejb.client.Client;

/**
 * All startup work happens in contextInitialized; the only state kept between calls is the static
 * config file path.
 */
public class DiscoveryContextListener implements ServletContextListener {

  /**
   * Context init parameter names looked up in web.xml, each naming a classpath resource.
   */
  private static final String CONFIG_FILE_PARAM = "com.esri.discovery.CONFIG_FILE";
  private static final String REMOTE_SERVER_FILE_PARAM = "com.esri.discovery.REMOTE_SERVER_FILE";
  /**
   * Keys read from the loaded main configuration properties.
   */
  private static final String LOG_LEVEL_PROPERTY = "logLevel";
  private static final String CONSOLE_LOGGING = "consoleLogging";
  private static final String ENABLE_SECURITY = "enableSecurity";
  private static final String CURRENT_VERSION_PROPERTY = "currentVersion";
  private static final String CURRENT_FULL_VERSION_PROPERTY = "currentFullVersion";
  private static final String ALLOWED_ORIGINS_PROPERTY = "allowedOrigins";
  /**
   * Keys read from the optional remote server file; only adminUrl is required.
   */
  private static final String ADMIN_URL_PROPERTY = "adminUrl";
  private static final String ADMIN_USERNAME_PROPERTY = "adminUsername";
  private static final String ADMIN_PASSWORD_PROPERTY = "adminPassword";
  private static final String CLIENT_CONFIG_FILE_PARAM = "com.esri.client.CONFIG_FILE";
  private static final String CLIENT_HELPLINKS_CONFIG_FILE_PARAM = "com.esri.client.HELPLINKS_CONFIG_FILE";

  /**
   * Set only when the configuration is loaded from the web.xml file, so getConfigFilePath returns
   * null when the admin services-directory properties supplied the configuration.
   */
  private static String configFilePath = null;

  @Override
  public void contextInitialized(ServletContextEvent event) {
    ServletContext ctx = event.getServletContext();

    AdminClient adminClient = null;
    // A failed construction is fatal: it is logged as SEVERE and rethrown as DiscoveryException,
    // which aborts startup.
    try {
      adminClient = new AdminClient();
    } catch (AdminClientException ae) {
      String message = "9010$ERROR_INIT_ADMIN_CLIENT";
      RUtil.logger().log(Level.SEVERE, message, ae);
      throw new DiscoveryException(message, ae);
    }

    // On an unconfigured site, directory security is left untouched and only a FINE message is
    // logged.
    if (adminClient == null || !AdminClient.isSiteConfigured()) {
      String message = "9017$SITE_NOT_INITIALIZED";
      RUtil.logger().log(Level.FINE, message);
    } else {
      // Failure to read the security config is logged as a warning, without the exception, and
      // startup continues.
      try {
        SecurityConfig sConfig = SecurityFactory.getSecurityConfig();
        if (sConfig.isVirtualDirsSecurityEnabled())
          RFactory.enableDirectoriesSecurity(true);
      } catch (Exception e) {
        String message = "9028$ERROR_GETTING_DIRECTORIES_SECURITY_PROP";
        RUtil.logger().log(Level.WARNING, message);
      }
    }

    Properties config = null;

    try {
    	Map<String, String> adminSDProp = AdminClient.getServicesDirectoryProperties();
	    if (adminSDProp != null) {
	   	  // A map must hold at least two entries to serve as the configuration; with one entry or
	   	  // none, config stays null and the web.xml file is loaded below.
	   	  if (adminSDProp.size() > 1)
	   		config = RUtil.convertMapToProperties(adminSDProp);
	      String enabled = adminSDProp.get("enabled");
	      // Boolean.parseBoolean is false for null and for anything other than "true" in any case,
	      // so a missing "enabled" key also disables the services directory.
	      if(!Boolean.parseBoolean(enabled)) {
	    	RFactory.disableServicesDirectory(true);
	      }
	    }
    } catch (Exception e) {
	  String message = "9030$ERROR_GETTING_SERVICES_DIRECTORIES_PROP";
	  RUtil.logger().log(Level.WARNING, message);
    }
    
    if (config == null) {
    	configFilePath = ctx.getInitParameter(CONFIG_FILE_PARAM);
    	// With no admin-supplied configuration, this parameter is mandatory and its absence fails
    	// deployment with an Error.
    	if (RUtil.isEmptyString(configFilePath)) {
    		throw new Error("The parameter '" + CONFIG_FILE_PARAM + "' must be specified in web.xml");
    	}

    	config = new Properties();
    	try {
    		// The resource is resolved through the context class loader; a missing resource yields
    		// a null stream, Properties.load then throws, and the catch below wraps that in an
    		// Error.
    		InputStream configStream = Thread.currentThread().getContextClassLoader().getResourceAsStream(configFilePath);
    		try {
    			config.load(configStream);
    		} finally {
    			closeQuietly(configStream);
    		}
    	} catch (Exception e) {
    		throw new Error("Error loading config file: " + configFilePath, e);
    	}
    }

    double currentVersion;
    try {
      // Parses to 10.2, which is given to the connector properties together with the full release
      // string.
      currentVersion = Double.parseDouble("10.20");
    } catch (Exception e) {
      throw new Error("Current version not specified or incorrectly specified", e);
    }
    String currentFullVersion = Version.RELEASE_VERSION;
    DiscoveryConnectorProperties.Builder builder = new DiscoveryConnectorProperties.Builder();
    DiscoveryConnectorProperties properties = builder.
      currentVersion(currentVersion).
      currentFullVersion(currentFullVersion).
      build();

    // A missing consoleLogging key means console output is off; a missing enableSecurity key means
    // the security pre-handler is registered.
    boolean consoleLogging = RUtil.bool(config.getProperty(CONSOLE_LOGGING), false);
    boolean enableSecurity = RUtil.bool(config.getProperty(ENABLE_SECURITY), true);
    // A null or unrecognised logLevel falls back to the global logger's level, which setLogLevel
    // turns into INFO when it is null.
    Level logLevel = toLevel(config.getProperty(LOG_LEVEL_PROPERTY));

    // Set the coreui logger
    Logger logger = new DiscoveryLogger();
    // Both utility classes are given the same DiscoveryLogger instance.
    RUtil.setLogger(logger);
    ClientUtil.setLogger(logger);
    // With console logging off, parent handlers are detached and every handler already on the
    // logger is removed, so records are not printed.
    if (!consoleLogging) {
      logger.setUseParentHandlers(false);
      Handler[] loggerHandlers = logger.getHandlers();
      if (loggerHandlers != null && loggerHandlers.length > 0) {
        for (Handler handler : loggerHandlers) {
          logger.removeHandler(handler);
        }
      }
    }

    // Set the server factory's list of allowed request origins
    String allowedOriginsStr = config.getProperty(ALLOWED_ORIGINS_PROPERTY);
    if (allowedOriginsStr != null) {
      allowedOriginsStr = allowedOriginsStr.trim();
      if (allowedOriginsStr.length() > 0) {
        // Example: "  a.org , b.org " is trimmed to "a.org , b.org" and split into ["a.org",
        // "b.org"]; a value that is blank after trimming registers nothing.
        String[] allowedOrigins = allowedOriginsStr.split("\\s*,\\s*");
        RFactory.registerAllowedOrigins(allowedOrigins);
      }
    }

    String disableXSSOptions = config.getProperty("disableXSSOptions");
    // Only a value equal to "true" in any case calls setXSSOptions; "false" or any other value
    // leaves RFactory untouched.
    if(disableXSSOptions!=null) {
      boolean disableXSS = Boolean.parseBoolean(disableXSSOptions);
      if(disableXSS)
        RFactory.setXSSOptions(disableXSS);
    }

    // Set the ClientProperties for CoreUI
    ClientProperties clientConfigProp = new ClientProperties();
    // The whole configuration, from either source, becomes the client properties.
    clientConfigProp.setProperties(config);
    ClientFactory.setClientProperties(clientConfigProp);

    // This is for the Help documentation
    String clientHelpLinksConfigFilePath = ctx.getInitParameter(CLIENT_HELPLINKS_CONFIG_FILE_PARAM);
    // Unlike the remote server file, the help-links file is mandatory.
    if (RUtil.isEmptyString(clientHelpLinksConfigFilePath)) {
      throw new Error("The parameter '" + CLIENT_HELPLINKS_CONFIG_FILE_PARAM + "' must be specified in web.xml");
    }

    ClientProperties clientHelpLinksConfigProp = new ClientProperties();
    try {
      InputStream helpLinksStream = Thread.currentThread().getContextClassLoader().getResourceAsStream(clientHelpLinksConfigFilePath);
      try {
        clientHelpLinksConfigProp.load(helpLinksStream);
      } finally {
        closeQuietly(helpLinksStream);
      }
      // The help-link properties are published only after they have loaded successfully.
      ClientFactory.setHelpLinkProperties(clientHelpLinksConfigProp);
    } catch (Exception e) {
      throw new Error("Error loading client HelpLinks config file: " + clientHelpLinksConfigFilePath, e);
    }

    String remoteServerFilePath = ctx.getInitParameter(REMOTE_SERVER_FILE_PARAM);
    // The remote server file is optional; when it is given, a new AdminClient for the remote URL
    // replaces the local one.
    if (!RUtil.isEmptyString(remoteServerFilePath)) {
      Properties adminConfig = new Properties();
      try {
        InputStream adminConfigStream = Thread.currentThread().getContextClassLoader().getResourceAsStream(remoteServerFilePath);
        try {
          adminConfig.load(adminConfigStream);
        } finally {
          closeQuietly(adminConfigStream);
        }
      } catch (Exception e) {
        throw new Error("Error loading remote server config file: " + remoteServerFilePath, e);
      }
      String adminUrl = adminConfig.getProperty(ADMIN_URL_PROPERTY);
      // The admin URL is required, but the username and password may be null and are passed
      // through unchanged.
      if (RUtil.isEmptyString(adminUrl)) {
        throw new DiscoveryException("adminUrl property not specified in remote server config file: " + remoteServerFilePath);
      }
      String adminUsername = adminConfig.getProperty(ADMIN_USERNAME_PROPERTY);
      String adminPassword = adminConfig.getProperty(ADMIN_PASSWORD_PROPERTY);

      adminClient = new AdminClient(adminUrl, adminUsername, adminPassword);
      // The log level is applied before the connectivity probe so that a failure is logged at the
      // configured level; the call after this block repeats it for both paths.
      setLogLevel(logLevel, consoleLogging);
      try {
        // getFolderNames serves as a connectivity probe; any Throwable it raises aborts startup.
        adminClient.getFolderNames();
      } catch (Throwable e) {
        String message = "9009$ERROR_CONNECTING_REMOTE_ADMIN_CLIENT";
        // Only the admin URL is logged as a parameter here; the cause travels in the thrown
        // DiscoveryException.
        RUtil.logger().log(Level.SEVERE, message, new Object[]{adminUrl});
        throw new DiscoveryException(message, e);
      }
    }
    setLogLevel(logLevel, consoleLogging);
    
    // The connector wraps whichever admin client remains, local or remote.
    DiscoveryAGSConnector connector = new DiscoveryAGSConnector(properties, adminClient);
    AGSConnectorFactory.setConnector(connector);
    // DiscoveryRequestParser's constructor reads the connector from DiscoveryFactory, so the
    // connector is stored there before the parser class is registered.
    DiscoveryFactory.setConnector(connector);

    RFactory.registerParserClass(DiscoveryRequestParser.class);

    if (enableSecurity) {
      // The admin pre-handler below is registered even when general security is disabled.
      RFactory.registerPreHandler(new SecurityPreHandler());
    }

    RFactory.registerPreHandler(new AdminSecurityPreHandler());

    // Passing true also registers an uploads folder with the multipart handler.
    registerServerDirectories(adminClient, true);

    RFactory.registerMultipartRequestHandlerClass(DefaultMultipartRequestHandler.class);

    // A single InMemoryCache instance is shared through CacheFactory.
    Cache cache = new InMemoryCache(100);
    CacheFactory.setCache(cache);

    // enable retry for openejb framework
    System.setProperty("openejb.client.requestretry", "true");
    // The system property turns on request retry for the OpenEJB client, and RemoteException is
    // added as a condition that triggers a retry.
    Client.addRetryCondition(RemoteException.class);

    RUtil.logger().info("9011$APP_INIT_COMPLETE");
  }

  @Override
  public void contextDestroyed(ServletContextEvent event) {
    // DiscoveryFactory.close throws IllegalStateException if the factory has already been closed.
    DiscoveryFactory.close();
  }
  
  /**
   * A null level becomes INFO. Parent handlers are always detached, and a ConsoleHandler is added
   * only when console logging is on and the logger has no handlers yet, so calling this twice does
   * not add a second console handler.
   */
  private static void setLogLevel(Level level, boolean consoleLogging) {
    if (level == null) 
      level = Level.INFO;
    Logger logger = RUtil.logger();
    logger.setLevel(level);
    logger.setUseParentHandlers(false);
    Handler[] loggerHandlers = logger.getHandlers();
    if((loggerHandlers == null || loggerHandlers.length == 0) && consoleLogging) {
      logger.addHandler(new ConsoleHandler());
    }
  }

  /**
   * Returns without changes when the admin client is null or the site is not configured. Otherwise
   * it clears the existing mappings first, so repeated calls replace them rather than add to them.
   * Any exception is logged as SEVERE and not rethrown.
   */
  public static void registerServerDirectories(final AdminClient adminClient, boolean registerUploadDirectory) {
    if (adminClient == null || !AdminClient.isSiteConfigured())
      return;

    // Register server directory paths with rf, used for file downloads
    DirectoryFileHandler.clearDirectoryMappings();
    try {
      ServerDirectory[] directories = adminClient.getAllDirectories();
      // This warning is logged whatever registerUploadDirectory is set to.
      if (RUtil.isEmptyArray(directories)) {
        RUtil.logger().warning("9012$NO_UPLOAD_DIRS_CONFIGURED");
      } else {
        String uploadsDir = null;
        for (ServerDirectory directory : directories) {
          ServerDirectoryType directoryType = directory.getDirectoryType();
          // Only these five directory types are mapped for file downloads; all other types are
          // skipped.
          if (directoryType == ServerDirectoryType.OUTPUT ||
                  directoryType == ServerDirectoryType.CACHE ||
                  directoryType == ServerDirectoryType.JOBS ||
                  directoryType == ServerDirectoryType.KML ||
                  directoryType == ServerDirectoryType.UPLOADS) {
            DirectoryFileHandler.addNamedDirectory(directory.getName(), directory.getDirectoryPath(), directoryType.toString(), false);
          }

          // Register the first uploads directory with the RF to save files in
          if (uploadsDir == null && directoryType == ServerDirectoryType.UPLOADS) {
            if (registerUploadDirectory) {
              uploadsDir = directory.getDirectoryPath();

              // Prefer a "scratch" subfolder of the uploads directory
              String sFolderName = uploadsDir + File.separator + "scratch";
              File sFolder = new File(sFolderName);
              // If the scratch path exists as a regular file, mkdir fails and the code falls back
              // to the uploads directory.
              if (!sFolder.exists() || !sFolder.isDirectory()) {
                // Doesn't exist, try to create it
                if (!sFolder.mkdir()) {
                  // Couldn't create it, so just use the uploads directory itself
                  sFolderName = uploadsDir;
                }
              }

              // Register it with the multipart handler to save the uploaded files there
              DefaultMultipartRequestHandler.registerUploadsDirectory(sFolderName);
              RUtil.logger().finest("Uploads directory: " + sFolderName);
            }
          }
        }
        // The warning also covers the case where directories exist but none is of type UPLOADS.
        if (uploadsDir == null && registerUploadDirectory) {
          RUtil.logger().warning("9012$NO_UPLOAD_DIRS_CONFIGURED");
        }
      }
    } catch (Exception e) {
      String message = "9013$ERROR_CONFIG_SERVER_DIR";
      RUtil.logger().log(Level.SEVERE, message, e);
    }

  }
  

  /**
   * Caches the web context URL under the "WebContextURL" key, the same key DiscoveryRequestParser
   * uses. A null client does nothing, a failed lookup yields an empty string, and one trailing
   * slash is removed, so a value ending in "ctx/" becomes "ctx".
   */
  public static void registerWebContextURL(final AdminClient adminClient) {
    if (adminClient == null)
      return;

    ClientUtil.passThruCache("WebContextURL", new Callable<String>() {
      @Override
      public String call() throws Exception {
        String absoluteContextUrl = "";
        SystemProperties discoverySystemProperties = null;
        try {
          discoverySystemProperties = adminClient.getSystemProperties();
        } catch (Exception ignore) {
        }
        if (discoverySystemProperties != null && discoverySystemProperties.has("WebContextURL")) {
          absoluteContextUrl = discoverySystemProperties.optString("WebContextURL", "");
          if (absoluteContextUrl.endsWith("/"))
            absoluteContextUrl = absoluteContextUrl.substring(0, absoluteContextUrl.length() - 1);
        }
        return absoluteContextUrl;
      }
    });
  }
  /**
   * Matching ignores case and surrounding spaces, so " Fine " gives FINE. A null name or an
   * unknown name returns the global logger's level, which may be null.
   */
  private static Level toLevel(String levelName) {
    if (levelName == null) {
      return Logger.getLogger(Logger.GLOBAL_LOGGER_NAME).getLevel();
    }
    levelName = levelName.trim().toLowerCase();

    if (levelName.equals("off")) {
      return Level.OFF;
    }
    if (levelName.equals("severe")) {
      return Level.SEVERE;
    }
    if (levelName.equals("warning")) {
      return Level.WARNING;
    }
    if (levelName.equals("info")) {
      return Level.INFO;
    }
    if (levelName.equals("config")) {
      return Level.CONFIG;
    }
    if (levelName.equals("fine")) {
      return Level.FINE;
    }
    if (levelName.equals("finer")) {
      return Level.FINER;
    }
    if (levelName.equals("finest")) {
      return Level.FINEST;
    }
    if (levelName.equals("all")) {
      return Level.ALL;
    }

    // Default
    return Logger.getLogger(Logger.GLOBAL_LOGGER_NAME).getLevel();
  }

  /**
   * Accepts a null stream and ignores any IOException thrown on close.
   */
  private static void closeQuietly(InputStream in) {
    if (in == null)
      return;
    try {
      in.close();
    } catch (IOException ignore) {
    }
  }

  /**
   * Public static entry point that passes the flag straight to RFactory, for callers outside
   * startup.
   */
  public static void disableServicesDirectory(boolean servicesDirectoryDisabled){
    RFactory.disableServicesDirectory(servicesDirectoryDisabled);
  }

  public static void reInitializeConnector() {
    // Only raises RFactory's reinitialised flag; it does not rebuild the connector itself.
    RFactory.setConnectorReInitialized(true);
  }

  /**
   * Returns null when the configuration came from the admin client.
   */
  public static String getConfigFilePath() {
    return configFilePath;
  }
}
