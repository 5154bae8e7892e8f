/*
 * Bootstraps the web application when the servlet context starts. It reads property resources
 * named by context init parameters, sets up logging, allowed origins and XSS options, and loads
 * the client and help-link properties. It then builds an AdminClient, remote if a remote server
 * file is given and local otherwise. The resulting DiscoveryAGSConnector is published to the
 * shared factories, and the request parser, pre-handlers, server directories, multipart handler
 * and cache are registered with RFactory. A configuration problem throws an Error or
 * DiscoveryException, so the rest of startup does not run. The static helpers let other code
 * re-register directories, load the web context URL, change services-directory or connector state,
 * and read back the config path stored at startup.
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
 * Handles any initialization that needs to be performed when the application is started.
 *
 */
public class DiscoveryContextListener implements ServletContextListener {

    /**
     * Names of web.xml context init parameters: the config file one is required, while the remote
     * server one is optional.
     */
    private static final String CONFIG_FILE_PARAM = "com.esri.discovery.CONFIG_FILE";
    private static final String REMOTE_SERVER_FILE_PARAM = "com.esri.discovery.REMOTE_SERVER_FILE";

    /**
     * Keys read from the main config file, each with the fallback given where it is read.
     */
    private static final String LOG_LEVEL_PROPERTY = "logLevel";
    private static final String CONSOLE_LOGGING = "consoleLogging";
    private static final String ENABLE_SECURITY = "enableSecurity";

    private static final String CURRENT_VERSION_PROPERTY = "currentVersion";
    private static final String CURRENT_FULL_VERSION_PROPERTY = "currentFullVersion";

    /**
     * allowedOrigins comes from the main config file; the admin URL, username and password keys
     * are read from the remote server file.
     */
    private static final String ALLOWED_ORIGINS_PROPERTY = "allowedOrigins";
    private static final String ADMIN_URL_PROPERTY = "adminUrl";
    private static final String ADMIN_USERNAME_PROPERTY = "adminUsername";
    private static final String ADMIN_PASSWORD_PROPERTY = "adminPassword";

    // Path to the client config file to be packaged with the application
    private static final String CLIENT_CONFIG_FILE_PARAM = "com.esri.client.CONFIG_FILE";
    /**
     * Required web.xml parameter naming the help-links properties resource on the classpath.
     */
    private static final String CLIENT_HELPLINKS_CONFIG_FILE_PARAM = "com.esri.client.HELPLINKS_CONFIG_FILE";

    /**
     * Static, so getConfigFilePath can return it after startup; it is null until
     * contextInitialized has read the parameter.
     */
    private static String configFilePath = null;

    /**
     * Application startup work begins here
     *
     * @param event
     */
    @Override
    public void contextInitialized(ServletContextEvent event) {
        //Load the config file which should be specified in the web.xml file
        ServletContext ctx = event.getServletContext();
        // A missing or empty parameter is fatal: the Error aborts startup before anything is
        // registered.
        configFilePath = ctx.getInitParameter(CONFIG_FILE_PARAM);
        if (RUtil.isEmptyString(configFilePath)) {
            throw new Error("The parameter '" + CONFIG_FILE_PARAM + "' must be specified in web.xml");
        }
        Properties config = new Properties();
        // The path is resolved through the context class loader, so it names a classpath resource,
        // not a file system path. If the resource is absent, the stream is null and
        // Properties.load throws, which is rethrown here as an Error.
        try (InputStream configStream = Thread.currentThread().getContextClassLoader().getResourceAsStream(configFilePath)) {
            config.load(configStream);
        } catch (Exception e) {
            throw new Error("Error loading config file: " + configFilePath, e);
        }

        // Version and configuration info
        double currentVersion;
        try {
            currentVersion = Double.parseDouble("10.11");
        } catch (Exception e) {
            throw new Error("Current version not specified or incorrectly specified", e);
        }
        // The full version string is built from the numeric constants in Version, giving "10.1.1".
        String currentFullVersion = Version.VERSION;
        DiscoveryConnectorProperties.Builder builder = new DiscoveryConnectorProperties.Builder();
        // These properties are handed to the DiscoveryAGSConnector created near the end of this
        // method.
        DiscoveryConnectorProperties properties = builder.currentVersion(currentVersion).currentFullVersion(currentFullVersion).build();

        // The second argument to RUtil.bool is the fallback: console logging is off and security
        // is on unless the config says otherwise.
        boolean consoleLogging = RUtil.bool(config.getProperty(CONSOLE_LOGGING), false);
        boolean enableSecurity = RUtil.bool(config.getProperty(ENABLE_SECURITY), true);
        // May be null when the key is unknown or absent and the global logger has no level of its
        // own; setLogLevel later maps null to INFO.
        Level logLevel = toLevel(config.getProperty(LOG_LEVEL_PROPERTY));

        //Set up log level
        Logger logger = new DiscoveryLogger();
        // One DiscoveryLogger instance is installed for both RUtil and ClientUtil.
        RUtil.setLogger(logger);
        ClientUtil.setLogger(logger);

        // Specify if log messages will be sent to a handler, like the console, or not
        if (!consoleLogging) {
            // With console logging off, parent handlers are cut off and every attached handler is
            // removed. setLogLevel also adds no handler in this case, so nothing is printed.
            logger.setUseParentHandlers(false);
            Handler[] loggerHandlers = logger.getHandlers();
            if (loggerHandlers != null && loggerHandlers.length > 0) {
                for (Handler handler : loggerHandlers) {
                    logger.removeHandler(handler);
                }
            }
        }

        String allowedOriginsStr = config.getProperty(ALLOWED_ORIGINS_PROPERTY);
        if (allowedOriginsStr != null) {
            allowedOriginsStr = allowedOriginsStr.trim();
            if (allowedOriginsStr.length() > 0) {
                // Splits on commas and absorbs the whitespace around them, e.g. "x , y" yields
                // ["x", "y"]; a blank value registers nothing.
                String[] allowedOrigins = allowedOriginsStr.split("\\s*,\\s*");
                RFactory.registerAllowedOrigins(allowedOrigins);
            }
        }

        // Cross-site scripting options.
        final String disableXSSOptions = config.getProperty("disableXSSOptions");

        // Only an explicit "true" changes RFactory; a missing key, "false" or any other text
        // leaves it untouched.
        if (disableXSSOptions != null) {
            final boolean disableXSS = Boolean.parseBoolean(disableXSSOptions);
            if (disableXSS) {
                RFactory.setXSSOptions(disableXSS);
            }
        }

        // Load the Client's client config file which must be specified in the web.xml file
        String clientConfigFilePath = ctx.getInitParameter(CLIENT_CONFIG_FILE_PARAM);
        // Same required-parameter rule as the main config file; a missing value aborts startup.
        if (RUtil.isEmptyString(clientConfigFilePath)) {
            throw new Error("The parameter '" + CLIENT_CONFIG_FILE_PARAM + "' must be specified in web.xml");
        }
        ClientProperties clientConfigProp = new ClientProperties();
        try (InputStream clientConfigStream = Thread.currentThread().getContextClassLoader().getResourceAsStream(clientConfigFilePath)) {
            // The properties reach ClientFactory only after a successful load, so on failure
            // nothing is set and startup aborts.
            clientConfigProp.load(clientConfigStream);
            ClientFactory.setClientProperties(clientConfigProp);
        } catch (Exception e) {
            throw new Error("Error loading client config file: " + clientConfigFilePath, e);
        }

        // Now load the client help links config file which must be specified in the web.xml file
        String clientHelpLinksConfigFilePath = ctx.getInitParameter(CLIENT_HELPLINKS_CONFIG_FILE_PARAM);
        if (RUtil.isEmptyString(clientHelpLinksConfigFilePath)) {
            throw new Error("The parameter '" + CLIENT_HELPLINKS_CONFIG_FILE_PARAM + "' must be specified in web.xml");
        }
        ClientProperties clientHelpLinksConfigProp = new ClientProperties();
        try (InputStream helpLinksStream = Thread.currentThread().getContextClassLoader().getResourceAsStream(
                    clientHelpLinksConfigFilePath)) {
            clientHelpLinksConfigProp.load(helpLinksStream);
            ClientFactory.setHelpLinkProperties(clientHelpLinksConfigProp);
        } catch (Exception e) {
            throw new Error("Error loading client HelpLinks config file: " + clientHelpLinksConfigFilePath, e);
        }

        // Create the admin client
        AdminClient adminClient = null;
        // Optional parameter; when it is set, a remote admin server is used instead of the local
        // one.
        String remoteServerFilePath = ctx.getInitParameter(REMOTE_SERVER_FILE_PARAM);
        //Load the remote server file which is optionally specified in the web.xml file
        if (!RUtil.isEmptyString(remoteServerFilePath)) {
            Properties adminConfig = new Properties();
            try (InputStream remoteServerStream = Thread.currentThread().getContextClassLoader().getResourceAsStream(remoteServerFilePath)) {
                adminConfig.load(remoteServerStream);
            } catch (Exception e) {
                throw new Error("Error loading remote server config file: " + remoteServerFilePath, e);
            }
            String adminUrl = adminConfig.getProperty(ADMIN_URL_PROPERTY);
            // Only adminUrl is required; username and password may be null and are passed on as
            // they are.
            if (RUtil.isEmptyString(adminUrl)) {
                throw new DiscoveryException(ADMIN_URL_PROPERTY
                        + " property not specified in remote server config file: " + remoteServerFilePath);
            }
            String adminUsername = adminConfig.getProperty(ADMIN_USERNAME_PROPERTY);
            String adminPassword = adminConfig.getProperty(ADMIN_PASSWORD_PROPERTY);
            //Instantiate the AdminClient    
            adminClient = new AdminClient(adminUrl, adminUsername, adminPassword);
            // Logging is configured before the probe so that a failure below is logged at the
            // requested level.
            setLogLevel(logLevel, consoleLogging);
            try {
                // getFolderNames serves as a connectivity check and its result is discarded. Any
                // Throwable is logged with the URL as parameter and rethrown as
                // DiscoveryException, which halts startup.
                adminClient.getFolderNames();
            } catch (Throwable e) {
                String message = "9009$ERROR_CONNECTING_REMOTE_ADMIN_CLIENT";
                RUtil.logger().log(Level.SEVERE, message, new Object[]{adminUrl});
                throw new DiscoveryException(message, e);
            }
        }
        // Reached only when no remote server file was given, because a remote client that was
        // built never leaves this null.
        if (adminClient == null) {
            // Use the local admin
            try {
                adminClient = new AdminClient();
            } catch (AdminClientException ae) {
                // Logging is set up here because this path throws before the common setLogLevel
                // call below.
                setLogLevel(logLevel, consoleLogging);
                String message = "9010$ERROR_INIT_ADMIN_CLIENT";
                RUtil.logger().log(Level.SEVERE, message, ae);
                throw new DiscoveryException(message, ae);
            }

            // Do check for Directories Security
            if (adminClient != null && AdminClient.isSiteConfigured()) {
                try {
                    SecurityConfig sConfig = SecurityFactory.getSecurityConfig();
                    if (sConfig.isVirtualDirsSecurityEnabled()) {
                        // Only ever enables directory security; a disabled setting leaves RFactory
                        // unchanged.
                        RFactory.enableDirectoriesSecurity(true);
                    }
                } catch (Exception e) {
                    // Failures in either check are logged as warnings, without the exception, and
                    // do not stop startup.
                    String message = "9028$ERROR_GETTING_DIRECTORIES_SECURITY_PROP";
                    RUtil.logger().log(Level.WARNING, message);
                }

                // Do check for Services Directory
                try {
                    AdminClient client = adminClient;
                    Map<String, String> adminSDProp = AdminClient.getServicesDirectoryProperties();
                    // A null property map counts as enabled. A map lacking "enabled" gives null,
                    // which parseBoolean reads as false, so the services directory gets disabled.
                    String enabled = (adminSDProp != null) ? adminSDProp.get("enabled") : "true";
                    if (!Boolean.parseBoolean(enabled)) {
                        RFactory.disableServicesDirectory(true);
                    }
                } catch (Exception e) {
                    String message = "9030$ERROR_GETTING_SERVICES_DIRECTORIES_PROP";
                    RUtil.logger().log(Level.WARNING, message);
                }

            } else {
                String message = "9017$SITE_NOT_INITIALIZED";
                RUtil.logger().log(Level.FINE, message);
            }
        }

        // setLogLevel adds a ConsoleHandler only when the logger has none, so repeating it after
        // the remote branch does not add a second one.
        setLogLevel(logLevel, consoleLogging);

        // Create the DiscoveryAGSConnector
        DiscoveryAGSConnector connector = new DiscoveryAGSConnector(properties, adminClient);
        AGSConnectorFactory.setConnector(connector);
        DiscoveryFactory.setConnector(connector);

        RFactory.registerParserClass(DiscoveryRequestParser.class);

        // SecurityPreHandler depends on enableSecurity, while AdminSecurityPreHandler is
        // registered in every case.
        if (enableSecurity) {
            RFactory.registerPreHandler(new SecurityPreHandler());
        }
        RFactory.registerPreHandler(new AdminSecurityPreHandler());

        // Register the server directories, including the upload folder
        registerServerDirectories(adminClient, true);

        RFactory.registerMultipartRequestHandlerClass(DefaultMultipartRequestHandler.class);

        // Installs a shared InMemoryCache in CacheFactory; 100 is passed straight to its
        // constructor.
        final Cache cache = new InMemoryCache(100);
        CacheFactory.setCache(cache);

        // Always configure for retry on RemoteException.
        System.setProperty("openejb.client.requestretry", "true");
        Client.addRetryCondition(RemoteException.class);

        RUtil.logger().info("9011$APP_INIT_COMPLETE");
    }

    @Override
    public void contextDestroyed(ServletContextEvent event) {
        DiscoveryFactory.close();
    }

    /**
     * Applies the level to RUtil's logger, using INFO when it is null, and turns off parent
     * handlers. A ConsoleHandler is attached only when console logging is on and the logger has no
     * handlers yet, so repeated calls add at most one.
     */
    private static void setLogLevel(Level level, boolean consoleLogging) {
        if (level == null) {
            level = Level.INFO;
        }
        Logger logger = RUtil.logger();
        logger.setLevel(level);
        // Specify if log messages will be sent to a handler, like the console, or not
        logger.setUseParentHandlers(false);
        Handler[] loggerHandlers = logger.getHandlers();
        if (loggerHandlers == null || loggerHandlers.length == 0) {
            if (consoleLogging) {
                logger.addHandler(new ConsoleHandler());
            }
        }
    }

    /**
     * Register all server defined directories into the application.
     *
     * @param adminClient
     * @param registerUploadDirectory should the uploads directory be configured into the MultipartRequestHandler
     */
    public static void registerServerDirectories(AdminClient adminClient, boolean registerUploadDirectory) {
        // If Admin Client is not functioning then do no work here
        if (adminClient == null || !AdminClient.isSiteConfigured()) {
            // Returning before the clear keeps any existing directory mappings when the admin
            // client is missing or the site is not configured.
            return;
        }

        // Initialize virtual directories
        DirectoryFileHandler.clearDirectoryMappings();

        // Mappings were cleared just above, so the directories loaded here replace earlier ones.
        // If loading throws, the error is logged, not rethrown, and the mappings stay as far as
        // the loop got.
        ServerDirectory[] directories;
        try {
            directories = adminClient.getAllDirectories();
            // An empty directory list logs the same no-uploads warning as the case with no UPLOADS
            // entry below.
            if (RUtil.isEmptyArray(directories)) {
                String message = "9012$NO_UPLOAD_DIRS_CONFIGURED";
                RUtil.logger().warning(message);
            } else {
                String uploadsDir = null;
                for (ServerDirectory directory : directories) {
                    String sFolderName;
                    File sFolder;
                    ServerDirectoryType directoryType = directory.getDirectoryType();
                    // Only these five types are registered as named directories with
                    // DirectoryFileHandler; other types are skipped.
                    if (directoryType == ServerDirectoryType.OUTPUT
                            || directoryType == ServerDirectoryType.CACHE
                            || directoryType == ServerDirectoryType.JOBS
                            || directoryType == ServerDirectoryType.KML
                            || directoryType == ServerDirectoryType.UPLOADS) {
                        DirectoryFileHandler.addNamedDirectory(
                                directory.getName(),
                                directory.getDirectoryPath(),
                                directoryType.toString(),
                                false);
                    }
                    // Only the first UPLOADS directory is used for multipart uploads; later ones
                    // are still registered as named directories above.
                    if (uploadsDir == null && ServerDirectoryType.UPLOADS == directoryType && registerUploadDirectory) {
                        uploadsDir = directory.getDirectoryPath();
                        // Prefers a scratch subfolder, e.g. uploads path /data/uploads gives
                        // /data/uploads/scratch. If that path is missing or is a plain file and
                        // mkdir fails, the uploads directory itself is used.
                        sFolderName = uploadsDir + File.separator + "scratch";
                        sFolder = new File(sFolderName);
                        if (!sFolder.exists() || !sFolder.isDirectory()) {
                            if (!sFolder.mkdir()) {
                                sFolderName = uploadsDir;
                            }
                        }
                        DefaultMultipartRequestHandler.registerUploadsDirectory(sFolderName);
                        RUtil.logger().finest("Uploads directory: " + sFolderName);
                    }
                }
                // Warns when upload registration was requested but the loop found no UPLOADS
                // directory.
                if (uploadsDir == null && registerUploadDirectory) {
                    String message = "9012$NO_UPLOAD_DIRS_CONFIGURED";
                    RUtil.logger().warning(message);
                }
            }
        } catch (Exception e) {
            String message = "9013$ERROR_CONFIG_SERVER_DIR";
            RUtil.logger().log(Level.SEVERE, message, e);
        }
    }

    /**
     * Hands ClientUtil.passThruCache a loader for the key "WebContextURL", the same key
     * DiscoveryRequestParser uses; a null admin client skips this.
     */
    public static void registerWebContextURL(final AdminClient adminClient) {
        // If Admin Client is not functioning then do no work here
        if (adminClient == null) {
            return;
        }
        ClientUtil.passThruCache("WebContextURL", new Callable<String>() {

            @Override
            public String call() throws Exception {
                String absoluteContextUrl = "";
                SystemProperties discoverySystemProperties = null;
                try {
                    discoverySystemProperties = adminClient.getSystemProperties();
                } catch (Exception ignore) {
                }
                // A failed lookup or a missing property leaves the empty string. Only one trailing
                // slash is removed, e.g. "x/ctx/" becomes "x/ctx".
                if (discoverySystemProperties != null && discoverySystemProperties.has("WebContextURL")) {
                    absoluteContextUrl = discoverySystemProperties.optString("WebContextURL", "");
                    if (absoluteContextUrl.endsWith("/")) {
                        absoluteContextUrl = absoluteContextUrl.substring(0, absoluteContextUrl.length() - 1);
                    }
                }
                return absoluteContextUrl;
            }
        });
    }

    /**
     * Look up a specific named log level. Including a string descriptor for the
     * level of detail for information to log. If the level is not found or is
     * null, then it will default to the level of the "global" logger.
     *
     * @param levelName the case insensitive string name of the level to get, or null
     * @return the Level of detail for the logging
     */
    private static Level toLevel(String levelName) {
        if (levelName == null) {
            // The global logger's level can be null when none has been set; setLogLevel turns that
            // into INFO.
            return Logger.getLogger("global").getLevel();
        }
        // Trimmed and lower-cased, so " Fine " maps to Level.FINE; unrecognized names fall through
        // to the global logger's level.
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
        return Logger.getLogger("global").getLevel();
    }

    /**
     * Lets code outside startup change the services-directory switch in RFactory.
     */
    public static void disableServicesDirectory(boolean servicesDirectoryDisabled) {
        RFactory.disableServicesDirectory(servicesDirectoryDisabled);
    }

    public static void reInitializeConnector() {
        // Only sets the re-initialized flag in RFactory.
        RFactory.setConnectorReInitialized(true);
    }

    /**
     * Returns the resource path read from web.xml during startup, or null if contextInitialized
     * has not run.
     */
    public static String getConfigFilePath() {
        return configFilePath;
    }
}
