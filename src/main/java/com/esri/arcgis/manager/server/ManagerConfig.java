/*
 * Loads the manager server's settings from a properties resource on the classpath into one static
 * Properties object that every getter shares, loading it on first use and copying its HTTP and
 * HTTPS proxy keys into JVM system properties. A static initializer runs once when the class
 * loads. It builds the application server URL from the host property, the SSL flag and a connector
 * port read from an XML file, derives the web-service, explorer and KML URLs from that URL, and
 * rewrites a base URL in a settings file under the base directory when the stored one differs.
 * saveProperties merges edited proxy, compatibility and JVM-option values into the shared set. It
 * restarts the application Tomcat when any of them changed and writes the set back to the resource
 * file. Keys, messages and URL pieces come from decodeString, which xors each char with a key
 * picked by its position.
 */
package com.esri.arcgis.manager.server;

import com.esri.arcgis.manager.ManagerException;
import com.esri.arcgis.manager.util.XmlUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Utility class for getting access to the configuration information for the manager server.
 */
public class ManagerConfig {

    /**
     * Used by getBaseDir to report the resolved directory at INFO and by saveProperties to record
     * failures at SEVERE.
     */
    private static Logger logger = Logger.getLogger(ManagerConfig.class.getName());

    /**
     * Shared settings, null until initializeProperties assigns them. This declaration must stay
     * above DEPLOYER_SERVERXML: static initializers run in textual order, and that field's
     * initializer already calls getProperty, so an explicit null assignment placed later would
     * wipe the loaded set.
     */
    private static Properties properties = null;

    // the configuration is loaded as a resource from the classpath
    private final static String configResourceName = decodeString(toXorChars(""));

    /**
     * Decoded strings looked up by index. Index 0 is compared with the connector attribute and the
     * securedProxy flag, 4 names the class used as a resource fallback, and 8 is both the fallback
     * host name and the host value that means "use the local host". It must be initialized before
     * DEPLOYER_SERVERXML, because loading the properties reads index 4.
     */
    private final static String[] encodedStrings =
        new String[]{decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars(""))
            , decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars(""))
            , decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars(""))
            , decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars(""))
            , decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars(""))
            , decodeString(toXorChars("")), };

    public static final String ARCGIS_LM_COMPATIBILITY_LEVEL = "ARCGIS_LM_COMPATIBILITY_LEVEL";

    /**
     * Key whose value getBaseDir validates and caches as the manager's working directory.
     */
    public static final String BASE_DIR_PROPERTY = "com.esri.arcgis.manager.BASE_DIR";
    
    /**
	 * This property indicates the host name of the site with which the ArcGIS
	 * Server Manager is working.
	 */
    public static final String WEB_APPS_SERVER_HOST = "com.esri.arcgis.manager.sitebuilder.WEB_APPS_SERVER_HOST";

    /**
	 * This property indicates whether or not the communications between the
	 * ArcGIS Server Manager and the site use SSL.
	 */
    public static final String WEB_APPS_SERVER_USESSL = "com.esri.arcgis.manager.sitebuilder.WEB_APPS_SERVER_USESSL";

    public static final String WSHANDLER_PROPERTIES_FILEPATH = "wshandlerpropertiesfilepath";
    public static final String WSHANDLER_PROPERTIES_DEFAULTFILEPATH = "../../../web_output/services/WEB-INF/classes/arcgis_wshandler.properties";
    
    
    public static final String WSHANDLER_PROPERTIES_DEFAULTDOMAIN = "arcgis.som.domain";
    public static final String WSHANDLER_PROPERTIES_DEFAULTUSERNAME = "arcgis.som.username";
    public static final String WSHANDLER_PROPERTIES_DEFAULTPASSWORD = "arcgis.som.password";
    public static final String WSHANDLER_PROPERTIES_DEFAULTHOSTS = "arcgis.som.resource.hosts";
    public static final String WSHANDLER_PROPERTIES_DEFAULTENCRYPTED = "arcgis.som.password.encrypted";
    

    public static final String JAVA_HOME = "JAVA_HOME";
    public static final String CATALINA_HOME = "CATALINA_HOME";

    public static final String DEPLOYERDIR = "managerappserver";

    public static final String EMBEDDEDTOMCATDIR = "managerserver";

    /**
     * Evaluating this loads the properties during class initialization. Without the DEPLOYERDIR
     * key, string concatenation turns the missing value into the text null at the start of the
     * path.
     */
    public static final String DEPLOYER_SERVERXML = ManagerConfig.getProperty(ManagerConfig.DEPLOYERDIR) + decodeString(toXorChars(""));
    
    public final static String STARTDEPLOYER = "com.esri.arcgis.manager.startmanagerappserver";
    public static final String STARTEMBEDDED = "com.esri.arcgis.manager.startadmintomcat";

    public final static String MANAGERAPPSERVER_JVM_OPTS = "com.esri.arcgis.manager.applicationtomcat.jvm.options";
    public final static String DERBY_PORT = "com.esri.arcgis.manager.derby.port";
    public final static String START_DERBY = "com.esri.arcgis.manager.startderby";
    /**
     * Assigned once in the static block as APP_SERVER_URL plus "/arcgis/services".
     */
    public static final String WSHANDLER_URL;

    public final static String APPLICATION_MODE = "applicationmode";
    public final static String APPLICATION_MODE_ARCIMS = "";
    public final static String APPLICATION_MODE_ARCGIS = "";

    public final static String ARCIMS_HOST = "arcimshost";
    public final static String ARCIMS_PORT = "arcimsport";

    public static final String HTTPPROXY_HOST = "http.proxyHost";

    public static final String HTTPPROXY_PORT = "http.proxyPort";

    public static final String HTTPPROXY_USERNAME = "http.proxyUser";

    public static final String HTTPPROXY_PASSWORD = "http.proxyPassword";

    public static final String SSLPROXY  = "securedProxy";

    public static final String HTTPSPROXY_HOST="https.proxyHost";

    public static final String HTTPSPROXY_PORT="https.proxyPort";

    public static final String HTTPSPROXY_USERNAME="https.proxyUser";

    public static final String HTTPSPROXY_PASSWORD="https.proxyPassword";


    public final static String ARCEXPLORER_DIR = "../../../web_output/explorer/maps";
    public final static String KML_DIR = "../../web_output/kml";
    public final static String TILING_SCHEME_DIR = "../../../../TilingSchemes";
    public final static String WEB_MAP_APPLICATION_DIR = "../../../web/web_map_application";

    public static final String WSHANDLER_CONTEXT_PATH ="arcgis/services";
    public static final String WSHANDLER_PROPERTIES_DOMAIN = "wshandlerdomainpropertyname";
    public static final String WSHANDLER_PROPERTIES_USERNAME = "wshandleruserpropertyname";
    public static final String WSHANDLER_PROPERTIES_PASSWORD = "wshandlerpasswordpropertyname";
    public static final String WSHANDLER_PROPERTIES_HOSTS = "wshandlerhostspropertyname";
    public static final String WSHANDLER_PROPERTIES_ENCRYPTED = "wshandlerhostspropertyencrypted";


    public static final String OSNAME  = "OSName";

    public static final String DEFAULT_ARCGIS_LM_COMPATIBILITY_LEVEL = "1";

    /**
     * Asks for a 256 MB initial and maximum heap, a 256 MB permanent generation and the server VM.
     */
    public final static String DEFAULT_MANAGERAPPSERVER_JVM_OPTS = "-Xms256m -Xmx256m -XX:MaxPermSize=256m -server";

    public final static String MANAGERSERVICE_PORT = "com.esri.arcgis.manager.port";
    
    /**
     * This and BASE_KML_URL are APP_SERVER_URL followed by "/" and a fixed path, set once in the
     * static block.
     */
    public static final String BASE_EXPLORER_URL;
    
    public static final String BASE_KML_URL;
    
    /**
     * Cache for getHost; it is reused only while it is non-empty.
     */
    private static String host;

    /**
     * Scheme, host and port of the application server, computed once when the class loads.
     */
    public static final String APP_SERVER_URL;

    /**
     * Same as APP_SERVER_URL but with the canonical host name in place of the host name.
     */
    public static final String DOWNLOAND_URL;

    /**
     * Holds the absolute base directory after getBaseDir's first successful call.
     */
    static String baseDir;

    static {
        // Default connector scheme. It is replaced by another decoded value when the SSL flag is
        // true, and by a third when reading the flag throws.
        String connectorType = decodeString(toXorChars(""));

		Boolean useSSL = false;
		try
		{
			// Boolean.valueOf gives true only for "true" in any case, so a missing or other value
			// means no SSL.
			useSSL = Boolean.valueOf(getProperty("com.esri.arcgis.manager.sitebuilder.WEB_APPS_SERVER_USESSL"));
			if (useSSL)
				connectorType = decodeString(toXorChars(""));
		} catch (Exception e) {
			connectorType = decodeString(toXorChars(""));
		}
		
		String hostProperty = getProperty(ManagerConfig.WEB_APPS_SERVER_HOST);
		String serverName = hostProperty;
		// without the key, or with the default value, the local host name is used
		if (hostProperty == null || hostProperty.equalsIgnoreCase(encodedStrings[8]))
			serverName = getHost();
		
        // Port 8399 by default, or 8398 when the application mode property equals
        // APPLICATION_MODE_ARCIMS. It is kept if the XML can't be read or no connector matches.
        int port = 8399;
        
        if ( ManagerConfig.APPLICATION_MODE_ARCIMS.equals( getProperty(ManagerConfig.APPLICATION_MODE) ) )
        	port = 8398;

        try {
            // Connectors are scanned in document order and the first match wins. A non-numeric
            // port attribute makes Integer.valueOf throw before port is assigned, so the catch
            // below keeps the default.
            Document doc = XmlUtil.readXmlFile(DEPLOYER_SERVERXML);
            String s2 = decodeString(toXorChars(""));
            for (Iterator<?> iterator = XmlUtil.evaluateElementsFromDocument(s2, doc).iterator(); iterator.hasNext();) {
                Element connector = (Element) iterator.next();
                /* with SSL, take the port of the first connector whose attribute matches */
                if (useSSL && connector.getAttribute(decodeString(toXorChars(""))) != null
                        && connector.getAttribute(decodeString(toXorChars(""))).equalsIgnoreCase(ManagerConfig.encodedStrings[0])) {
                    port = Integer.valueOf(connector.getAttribute(decodeString(toXorChars(""))));
                    break;
                }
                // In SSL mode, connectors that don't match are skipped, so the non-SSL rule below
                // is never tried for them.
                if (useSSL)
                    continue;
                /* without SSL, take the port of the first connector whose attribute is missing, empty or matching */
                if (connector.getAttribute(decodeString(toXorChars(""))) == null
                        || connector.getAttribute(decodeString(toXorChars(""))).length() == 0
                        || connector.getAttribute(decodeString(toXorChars(""))).equalsIgnoreCase(decodeString(toXorChars("")))) {
                    port = Integer.valueOf(connector.getAttribute(decodeString(toXorChars(""))));
                    break;
                }
            }
        } catch (Exception e) {
            // the default port is kept
        }
        
        // Joins the scheme, a separator, the host and ":" with the port. The port is left out for
        // 80 or 443 whatever the scheme: 8399 gives host:8399, while 443 gives just host.
        String appServerUrl = connectorType + decodeString(toXorChars("")) + serverName + ":" + port;
        if (port == 80 || port == 443)
        	appServerUrl = connectorType + decodeString(toXorChars("")) + serverName;
        APP_SERVER_URL = appServerUrl;
        // String.replace swaps every occurrence of the server name, not only the host part.
        DOWNLOAND_URL = appServerUrl.replace(serverName, getCanonicalHostName());
        WSHANDLER_URL = APP_SERVER_URL+ "/" + WSHANDLER_CONTEXT_PATH;
        
        BASE_EXPLORER_URL = APP_SERVER_URL + "/"+decodeString(toXorChars(""));
        BASE_KML_URL = APP_SERVER_URL + "/"+decodeString(toXorChars(""));
        
        InputStream input = null;
        try {
            Properties prop = new Properties();

            // getBaseDir throws if the base directory key is missing or unusable. The catch below
            // turns that into a RuntimeException, so class initialization fails.
            File fileClientSettings = new File(getBaseDir() + File.separator +
            		decodeString(toXorChars("")));
            if (fileClientSettings.exists()) {

                input = new FileInputStream(fileClientSettings);

                prop.load(input);


                String baseURL = prop.getProperty(decodeString(toXorChars("")));
                // Scheme plus port plus a fixed suffix, with the port left out for 80 or 443, as
                // in the server URL above.
                String newBaseURL = connectorType + decodeString(toXorChars("")) + port + decodeString(toXorChars(""));

				if (port == 80 || port == 443)
			    	newBaseURL = connectorType + decodeString(toXorChars(""));
				// The file is rewritten only when the key is absent or differs ignoring case, so a
				// matching file is left untouched.
				if(baseURL == null || !baseURL.equalsIgnoreCase(newBaseURL)) {
                    prop.setProperty(decodeString(toXorChars("")), newBaseURL);
                    prop.store(new FileOutputStream(fileClientSettings), "");
                }
            }
        } catch (Exception e) {
            // Any failure here aborts class initialization with a fixed message; the original
            // exception is not attached.
            throw new RuntimeException(encodedStrings[17]);
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    // ignored
                }
            }
        }
    }

    /**
     * Reads the resource through the thread's context class loader. If that finds nothing, it asks
     * the class named by encodedStrings[4]. It assigns the shared field, copies the HTTP proxy
     * keys into system properties, and copies the HTTPS keys only when securedProxy equals
     * encodedStrings[0]. Any failure, including a resource found by neither loader
     * (Properties.load then gets null), becomes a RuntimeException.
     */
    public static Properties initializeProperties() {
        Properties temp = null;
        InputStream is = null;
        try {
            temp = new Properties();

            ClassLoader loader = Thread.currentThread().getContextClassLoader();

            is = loader.getResourceAsStream(configResourceName);
            if (is == null)
            {
                is = Class.forName(ManagerConfig.encodedStrings[4]).getResourceAsStream(configResourceName);
            }
            temp.load(is);

            // Assigned before the proxy keys are copied, so the set stays loaded even if a later
            // step throws.
            properties = temp;
            is.close();
            
            if ( properties.containsKey(HTTPPROXY_HOST) && properties.get(HTTPPROXY_HOST) != null) 
        		System.setProperty(HTTPPROXY_HOST, properties.getProperty(HTTPPROXY_HOST));

        	if ( properties.containsKey(HTTPPROXY_PORT) && properties.get(HTTPPROXY_PORT) != null) 
        		System.setProperty(HTTPPROXY_PORT, properties.getProperty(HTTPPROXY_PORT));

        	if ( properties.containsKey(HTTPPROXY_USERNAME) && properties.get(HTTPPROXY_USERNAME) != null) 
        		System.setProperty(HTTPPROXY_USERNAME, properties.getProperty(HTTPPROXY_USERNAME));

        	if ( properties.containsKey(HTTPPROXY_PASSWORD) && properties.get(HTTPPROXY_PASSWORD) != null) 
        		System.setProperty(HTTPPROXY_PASSWORD, properties.getProperty(HTTPPROXY_PASSWORD));
        	
        	if ( properties.containsKey(SSLPROXY) && properties.get(SSLPROXY) != null &&  properties.get(SSLPROXY).equals(ManagerConfig.encodedStrings[0])) {
        		if ( properties.containsKey(HTTPSPROXY_HOST) && properties.get(HTTPSPROXY_HOST) != null) 
                	System.setProperty(HTTPSPROXY_HOST, properties.getProperty(HTTPSPROXY_HOST));

                if ( properties.containsKey(HTTPSPROXY_PORT) && properties.get(HTTPSPROXY_PORT) != null) 
                	System.setProperty(HTTPSPROXY_PORT, properties.getProperty(HTTPSPROXY_PORT));

                if ( properties.containsKey(HTTPSPROXY_USERNAME) && properties.get(HTTPSPROXY_USERNAME) != null) 
                	System.setProperty(HTTPSPROXY_USERNAME, properties.getProperty(HTTPSPROXY_USERNAME));

                if ( properties.containsKey(HTTPSPROXY_PASSWORD) && properties.get(HTTPSPROXY_PASSWORD) != null) 
                	System.setProperty(HTTPSPROXY_PASSWORD, properties.getProperty(HTTPSPROXY_PASSWORD));
        	}
        	
            
        } catch (Exception e) {
            throw new RuntimeException(encodedStrings[16]);
        }
		// Returns the shared field, so callers that ignore the result still see the loaded set.
		return properties;
    }

    /**
     * Loads on first call; later calls return the same object.
     */
    public static Properties getProperties() {
        if (properties == null) {
            properties = initializeProperties();
        }
        return properties;
    }

    /**
     * Loads the settings if needed and parses the service port key. A missing or non-numeric value
     * makes the Integer constructor throw NumberFormatException.
     */
    public static int getPort(){

		String portEntry = ManagerConfig.encodedStrings[5];
        // The server's port number is read from the properties file.
        if (properties == null) {
            properties = initializeProperties();
        }

        String port = getProperty(MANAGERSERVICE_PORT);

        return new Integer(port);
    }

	/**
	 * Resolves the local host name once and caches it. When resolution fails, encodedStrings[8] is
	 * cached instead. An empty name is stored but not treated as cached, so the next call resolves
	 * again.
	 */
	public static String getHost() {
        
    	if (host != null && host.length()>0)
    		return host;
    	
    	String hostname;
    	
		try {
			hostname = java.net.InetAddress.getLocalHost().getHostName();
		} catch (Exception e) {
			hostname = encodedStrings[8];
		}
		
		
		host = hostname;
		return host;
	}
    
	/**
	 * Not cached: each call resolves the local host again. It falls back to the plain host name
	 * when the canonical one is empty, and to encodedStrings[8] when resolution throws.
	 */
	public static String getCanonicalHostName(){
		String canonicalHostName = null; 
				
		try {
			InetAddress inetAddress = java.net.InetAddress.getLocalHost();
			canonicalHostName = inetAddress.getCanonicalHostName();
			if (canonicalHostName == null || canonicalHostName.length() == 0)
				canonicalHostName = inetAddress.getHostName();
				
		} catch (Exception e) {
			canonicalHostName = encodedStrings[8];
		}
		
		return canonicalHostName;
	}
	
    /**
     * Returns the value fixed by the static block; it does not change after class initialization.
     */
    public static String getWSHandlerURL() {
        return WSHANDLER_URL;
    }

    /**
     * Creates the full url of the manager service on the local host.
     */
    public static String getServiceURL() {
        String serviceEntry = ManagerConfig.encodedStrings[7];

		// Throws NumberFormatException when the port key is missing or not a number.
		int port = getPort();

        String hostname;
		// Resolves the host directly rather than through getHost, so this result is never cached.
		try {
			hostname = java.net.InetAddress.getLocalHost().getHostName();
		} catch (Exception e) {
			hostname = encodedStrings[8];
		}

        // Fixed prefix, host, ":" and port, then a fixed suffix.
        return encodedStrings[9] + hostname + ":" + port + encodedStrings[10];
    }

    /**
     * Reads the base directory key from the already loaded settings. It throws ManagerException
     * when the key is missing, the path doesn't exist, isn't a directory, or can't be both read
     * and written. On success it caches the absolute path, so a relative value is resolved against
     * the working directory.
     */
    public static String getBaseDir() {
        if (baseDir != null) {
            return baseDir;
        }

        baseDir = properties.getProperty(BASE_DIR_PROPERTY);

        if (baseDir == null) {
            throw new ManagerException(encodedStrings[12]);
        }

        File dir = new File(baseDir);

        if (!dir.exists()) {
            throw new ManagerException(encodedStrings[11] + baseDir);
        }

        if (!dir.isDirectory()) {
            throw new ManagerException(encodedStrings[13] + baseDir);
        }

        if (!dir.canRead() || !dir.canWrite()) {
            throw new ManagerException(encodedStrings[15] + baseDir);
        }

        baseDir = dir.getAbsolutePath();

        if (logger.isLoggable(Level.INFO)) {
            logger.info(encodedStrings[14] + baseDir);
        }

        return baseDir;
    }

    /**
     * Drops the last path segment of the base directory. "/" is checked before "\\":
     * "/opt/arcgis/manager" gives "/opt/arcgis" and "C:\\a\\b" gives "C:\\a". A path with neither
     * separator gives null.
     */
    public static String getManagerRootDir() 
    {
    	String rootDir = null;
    	String baseManagerDir = getBaseDir();
    	
    	if (baseManagerDir == null)
    		return null;
    	
    	if ( baseManagerDir.indexOf("/") >= 0)
    		rootDir = baseManagerDir.substring(0, baseManagerDir.lastIndexOf("/"));
    	else if (baseManagerDir.indexOf("\\") >= 0)
    		rootDir = baseManagerDir.substring(0, baseManagerDir.lastIndexOf("\\"));

    	return rootDir;
    }
    
    /**
     * Reads a comma-separated host list from the key at encodedStrings[6]. When it is missing or
     * empty, the list holds only the local host name, and an unresolvable local host propagates
     * UnknownHostException. StringTokenizer drops empty tokens but keeps spaces: "a,,b" gives [a,
     * b], while "a, b" gives "a" and " b".
     */
    public static List<String> getSOMList() throws UnknownHostException {
        String s2 = null;

        InetAddress myIP;
        String localAddr;

        s2 = getProperty(encodedStrings[6]);
        
        final List<String> SOMList = new ArrayList<String>(); 
        if (s2 == null || s2.equals("")) 
        {
        		try {
        			myIP = InetAddress.getLocalHost();
        		} catch (UnknownHostException e) {
        			throw e;
        		}
        		localAddr = myIP.getHostName();
        		SOMList.add(localAddr);
        }
        else  
        {
        	StringTokenizer tokenizer = new StringTokenizer(s2, ",");
        	while (tokenizer.hasMoreTokens()) {
        		SOMList.add(tokenizer.nextToken());
        	}
        }
        return SOMList;
    }
    
    /**
     * Loads the settings on first use and trims the value. A missing key gives null.
     */
    public static String getProperty(String key) {
        if (properties == null) {
            // The return value isn't needed because initializeProperties assigns the shared field
            // itself.
            initializeProperties();
        }

        String prop = properties.getProperty(key);
        if (prop != null)
            return prop.trim();
        else 
            return null;
    }

    /**
     * Never triggers a load: before the settings are loaded it always returns the default. Found
     * values are trimmed.
     */
    public static String getProperty(String key, String defaultValue) {
        if (properties == null) {
            return defaultValue;
        }

        String prop = properties.getProperty(key);
        if (prop == null)
            return defaultValue;
        else
            return prop.trim();
    }

    /**
     * A fresh set holding only the compatibility level "1" and the default JVM options; the shared
     * settings are not touched.
     */
    public static Properties getDefaultProperies()
    {
    	Properties prop = new Properties();
    	prop.put(ManagerConfig.ARCGIS_LM_COMPATIBILITY_LEVEL, (Object)ManagerConfig.DEFAULT_ARCGIS_LM_COMPATIBILITY_LEVEL);
        prop.put(ManagerConfig.MANAGERAPPSERVER_JVM_OPTS, (Object)ManagerConfig.DEFAULT_MANAGERAPPSERVER_JVM_OPTS);
        return prop;
    }


    /**
     * Returns the trimmed value when the key is present. An absent key gives "" when trim is true,
     * otherwise null. Every call in this class passes true, so callers here never get null.
     */
    private static String getTrimmedProperty(Properties props, String key,  boolean trim)
    {
    	String prop = null;
    	if ( props.containsKey(key) && props.get(key) != null)
        	prop = props.getProperty(key).trim();
        else
        {
        	if (trim)
        		prop = "";
        }

		return prop;
    }

    /**
     * A null argument throws ManagerException, which the catch clauses below don't handle, so it
     * reaches the caller. An argument equal to the current settings changes nothing. Otherwise the
     * edited values are merged into the shared set, system properties are updated, Tomcat is
     * restarted when needed, and the set is written back to the resource file.
     */
    public static void saveProperties(Properties props) {
        FileOutputStream output = null;
        try {
            if (props == null) {
                throw new ManagerException(ManagerConfig.encodedStrings[3]);
            }

            if (!properties.equals(props)) {
            	
            	// Missing edited values read as "", so clearing a field in the editor clears the
            	// matching system property.
            	String  httpProxyHost = getTrimmedProperty(props, HTTPPROXY_HOST, true);
            	String  httpProxyPort = getTrimmedProperty(props, HTTPPROXY_PORT, true);
            	String  httpProxyUsername =  getTrimmedProperty(props, HTTPPROXY_USERNAME, true);
            	String  httpProxyPassword =  getTrimmedProperty(props, HTTPPROXY_PASSWORD, true);
             
            	String  jvm_options = getTrimmedProperty(props, MANAGERAPPSERVER_JVM_OPTS, true);
            	String  arcgis_lm_compatibility = getTrimmedProperty(props, ARCGIS_LM_COMPATIBILITY_LEVEL, true);
        		
        		String httpsProxyHost,  httpsProxyPort, httpsProxyUsername, httpsProxyPassword;
            	
        		boolean setJavaProxyProp = false;
        		
            	// The HTTPS values stay "" unless the secured proxy is enabled below, so turning
            	// it off clears the four HTTPS system properties and stored values.
            	httpsProxyHost = httpsProxyPort =  httpsProxyUsername =  httpsProxyPassword = "";

            	// HTTP proxy system properties are overwritten on every save, even when unchanged.
            	System.setProperty(HTTPPROXY_HOST, httpProxyHost);
            	System.setProperty(HTTPPROXY_PORT, httpProxyPort);
            	System.setProperty(HTTPPROXY_USERNAME, httpProxyUsername);
            	System.setProperty(HTTPPROXY_PASSWORD, httpProxyPassword);
            	
            	// Each stored value is compared before it is overwritten. setJavaProxyProp becomes
            	// true at the first difference (ignoring case) and stays true. For example, a same
            	// host but a port changing from 8080 to 3128 leaves it false after the host and
            	// true from the port on.
            	String storeProp = getTrimmedProperty(properties, HTTPPROXY_HOST, true);
            	setJavaProxyProp =  (storeProp.equalsIgnoreCase(httpProxyHost)) ? false : true;
            	
            	properties.setProperty(HTTPPROXY_HOST, httpProxyHost);
            	
                storeProp = getTrimmedProperty(properties, HTTPPROXY_PORT, true);
            	setJavaProxyProp =  ( !setJavaProxyProp && (storeProp.equalsIgnoreCase(httpProxyPort) ) ) ? false : true;

                properties.setProperty(HTTPPROXY_PORT, httpProxyPort);
                
            	storeProp = getTrimmedProperty(properties, HTTPPROXY_USERNAME, true);
                setJavaProxyProp =  ( !setJavaProxyProp && (storeProp.equalsIgnoreCase(httpProxyUsername) ) ) ? false : true;

                properties.setProperty(HTTPPROXY_USERNAME, httpProxyUsername);
                
            	storeProp = getTrimmedProperty(properties, HTTPPROXY_PASSWORD, true);
                setJavaProxyProp =  ( !setJavaProxyProp && (storeProp.equalsIgnoreCase(httpProxyPassword) ) ) ? false : true;

                properties.setProperty(HTTPPROXY_PASSWORD, httpProxyPassword);

                String securedProxy = getTrimmedProperty(props, SSLPROXY, true);
                
                // The HTTPS proxy values are read from the edited set only when its securedProxy
                // value equals encodedStrings[0].
                if (securedProxy.equals(ManagerConfig.encodedStrings[0])) {
                	properties.setProperty(SSLPROXY, ManagerConfig.encodedStrings[0]);

                	httpsProxyHost = getTrimmedProperty(props, HTTPSPROXY_HOST, true);;
                	httpsProxyPort = getTrimmedProperty(props, HTTPSPROXY_PORT, true);
                    httpsProxyUsername = getTrimmedProperty(props, HTTPSPROXY_USERNAME, true);
                    httpsProxyPassword = getTrimmedProperty(props, HTTPSPROXY_PASSWORD, true);

                }
           
            	System.setProperty(HTTPSPROXY_HOST, httpsProxyHost);
            	System.setProperty(HTTPSPROXY_PORT, httpsProxyPort);
            	System.setProperty(HTTPSPROXY_USERNAME, httpsProxyUsername);
            	System.setProperty(HTTPSPROXY_PASSWORD, httpsProxyPassword);

            	storeProp = getTrimmedProperty(properties, HTTPSPROXY_HOST, true);
            	setJavaProxyProp =  ( !setJavaProxyProp && (storeProp.equalsIgnoreCase(httpsProxyHost) ) ) ? false : true;

            	properties.setProperty(HTTPSPROXY_HOST, httpsProxyHost);
           	
                storeProp = getTrimmedProperty(properties, HTTPSPROXY_PORT, true);
            	setJavaProxyProp =  ( !setJavaProxyProp && (storeProp.equalsIgnoreCase(httpsProxyPort) ) ) ? false : true;
            	
                properties.setProperty(HTTPSPROXY_PORT, httpsProxyPort);

                storeProp = getTrimmedProperty(properties, HTTPSPROXY_USERNAME, true);
            	setJavaProxyProp =  ( !setJavaProxyProp && (storeProp.equalsIgnoreCase(httpsProxyUsername) ) ) ? false : true;
            	
                properties.setProperty(HTTPSPROXY_USERNAME, httpsProxyUsername);
                
				storeProp = getTrimmedProperty(properties, HTTPSPROXY_PASSWORD, true);
	            setJavaProxyProp =  ( !setJavaProxyProp && (storeProp.equalsIgnoreCase(httpsProxyPassword) ) ) ? false : true;
	            	
              	properties.setProperty(HTTPSPROXY_PASSWORD, httpsProxyPassword);

              	storeProp = getTrimmedProperty(properties, ARCGIS_LM_COMPATIBILITY_LEVEL, true);

              	// A changed compatibility level is applied to the system property and the stored
              	// set, and it forces the restart below.
              	if (!storeProp.equalsIgnoreCase(arcgis_lm_compatibility))
              	{
              		System.setProperty(ARCGIS_LM_COMPATIBILITY_LEVEL, arcgis_lm_compatibility);
              		properties.setProperty(ARCGIS_LM_COMPATIBILITY_LEVEL, arcgis_lm_compatibility);
                	setJavaProxyProp = true;
                }

                storeProp = getTrimmedProperty(properties, MANAGERAPPSERVER_JVM_OPTS, true);

                // Restarts when the JVM options differ ignoring case or any proxy or compatibility
                // value changed. If the restart throws ManagerException, the old options (trimmed,
                // or "" if absent) are restored and Tomcat is restarted again. A second failure
                // propagates to the caller.
                if (!storeProp.equalsIgnoreCase(jvm_options.toString()) || setJavaProxyProp)
                {
                	try {
                    properties.setProperty(MANAGERAPPSERVER_JVM_OPTS, jvm_options);

                    TomcatUtility.get().restart(properties);
                	} catch (ManagerException e) {
                        logger.log(Level.SEVERE, ManagerConfig.encodedStrings[2], e);

                        properties.setProperty(MANAGERAPPSERVER_JVM_OPTS, storeProp);
                        TomcatUtility.get().restart(properties);
                	}
               	}

                // Finds the resource with the same two loaders as initializeProperties, so the
                // file written is the one that was read.
                ClassLoader loader = Thread.currentThread().getContextClassLoader();

                URL url = loader.getResource(configResourceName);
                if (url == null)
                {
	                url = Class.forName(ManagerConfig.encodedStrings[4]).getResource(configResourceName);
                }

                // File(URI) accepts only file: URIs, so this works only when the resource is a
                // plain file on disk.
                File configFile = new File(url.toURI());
                output = new FileOutputStream(configFile);

                if ( configFile.exists() ) {
                	properties.store(output, "");
                }
            }
        } catch (ClassNotFoundException e) {
            // I/O and lookup failures are logged, not thrown. By then the shared settings, system
            // properties and any restart have already taken effect.
            logger.log(Level.SEVERE, ManagerConfig.encodedStrings[1], e);
        } catch (IOException e) {
            logger.log(Level.SEVERE, ManagerConfig.encodedStrings[1], e);
        }
        catch (URISyntaxException e) {
            logger.log(Level.SEVERE, ManagerConfig.encodedStrings[1], e);
        } finally {
            try {
                if (output != null)
                    output.close();
            } catch (IOException e) {
                // ignored
            }
        }
    }

    /** Strings of two or more chars are returned as they are; a single char is xored with 0x18.
     * @param s the string to convert.
     * @return the char array.
     */
    private static char[] toXorChars(String s) {
        char[] strChars = s.toCharArray();
        if (strChars.length >= 2) {
            return strChars;
        }
        // an empty string never leaves this loop
        while (strChars.length == 0) {
        }
        // decodeString then xors this char again with 92, the key for position 0.
        strChars[0] ^= 0x18;
        return strChars;
    }

    /** Xors every char with a key chosen by its position and returns the interned string. */
    private static String decodeString(char[] chars) {
        // Keys repeat every five positions: 92, 54, 112, 39, 24. Position 7 gives 7 % 5 = 2, so
        // key 112. The caller's array is changed in place. Because the do-while reads index 0
        // before it tests the length, the array needs at least one char. Xor undoes itself, so
        // running the loop twice restores the input.
        int i = 0;
        do {
            int key;
            switch (i % 5) {
                case 0:
                    key = 92;
                    break;
                case 1:
                    key = 54;
                    break;
                case 2:
                    key = 112;
                    break;
                case 3:
                    key = 39;
                    break;
                default:
                    key = 24;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        } while (i < chars.length);
        // Interning returns one shared instance for equal decoded strings.
        return new String(chars).intern();
    }

}
