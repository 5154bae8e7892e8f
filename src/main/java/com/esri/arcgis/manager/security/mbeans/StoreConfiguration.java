/*
 * Reads, edits and saves the security settings that choose the user and role stores (database,
 * LDAP or AD) and configure the token service, all kept as one XML properties file. The
 * constructor takes a PrincipalStore, copies its properties into securityXmlProperties and builds
 * the file path. Each store type has a private apply or construct method that copies the relevant
 * fields into a fresh connect-params object, clears old store keys when needed, maps USERSTORE and
 * ROLESTORE to a store class name and merges the fresh parameter map into a Properties object.
 * Each public setter comes in two forms: one only fills and returns a caller's Properties; the
 * other applies to the cached properties, writes the file, reloads the principal store and
 * re-reads the cache. The getters rebuild typed settings from that cache, and every key and
 * message comes from a string table decoded at class initialization.
 */
package com.esri.arcgis.manager.security.mbeans;

import com.esri.adf.security.exception.ArcGISSecurityException;
import com.esri.adf.security.store.ADConnectParams;
import com.esri.adf.security.store.ADStore;
import com.esri.adf.security.store.DBConnectParams;
import com.esri.adf.security.store.DBStore;
import com.esri.adf.security.store.LDAPConnectParams;
import com.esri.adf.security.store.LDAPStore;
import com.esri.arcgis.manager.ManagerException;
import com.esri.arcgis.manager.security.SecurityConfigException;
import com.esri.arcgis.manager.security.TokenServiceConfig;
import com.esri.arcgis.manager.security.securitystore.util.JarLoader;
import com.esri.arcgis.manager.server.ManagerConfig;
import com.esri.arcgis.security.util.StoreType;
import com.esri.arcgis.util.security.Cryptographer;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.InvalidPropertiesFormatException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * One instance works on one security properties file and its PrincipalStore; the public setters
 * that write the file share securityXmlProperties as their working copy, so they change and
 * replace the same cached object.
 */
public class StoreConfiguration implements StoreConfigurationMBean {
	

	/**
	 * Full path of the XML properties file. It stays null after the no-argument constructor, and
	 * so do principalStore and securityXmlProperties, so such an instance can only use the methods
	 * that touch neither, such as the URL builders and connection tests.
	 */
	protected String strSecurityCnfgFile = null; // Set in the constructor
	/**
	 * Only the file name; the constructor joins it to the manager directory path.
	 */
	protected String strSecurityCnfgFileName = ENCODED_STRINGS[33];
	protected String tokenServiceCnfgFileName = ENCODED_STRINGS[34];
	protected String wshandlerPropertiesFileName = ENCODED_STRINGS[32];
	/**
	 * Classpath resource name, not a file path; applyDerbyParameters looks it up through class
	 * loaders.
	 */
	protected String strDerbyCnfgFileName = ENCODED_STRINGS[30];
	/**
	 * Working copy shared by every read and write method. It is filled from
	 * principalStore.getAllProperties() and replaced after each write and reload, so between calls
	 * it holds what the store reported, not necessarily exactly what was written.
	 */
	protected Properties securityXmlProperties = null;
	
	/**
	 * Key whose value is the class name of the user store; removeStoreProperties also removes any
	 * key that merely starts with this text.
	 */
	public static String USERSTORE;
	/**
	 * Key for the role store class name; when it is missing or empty, getRoleStoreType falls back
	 * to USERSTORE.
	 */
	public static String ROLESTORE;
	
	// Property names for DB store
	protected static String HOSTNAME;
	/**
	 * Property-name constants for the database defaults resource and the store properties,
	 * assigned once in the static block below.
	 */
	protected static String PORTNUM;
	protected static String DATABASENAME;
	protected static String ROLEONLYDATABASENAME;
	protected static String DRIVERNAME;
	protected static String USERNAME;
	protected static String USERPWD;
	protected static String USER_IN_DB;
	protected static String ROLE_IN_DB;
	protected static String IS_USERPWD_ENCRYPTED;
	/**
	 * Token-service key constants; removeTokenProperties and getSecurityStoreProperties match keys
	 * by prefix against these, not by exact equality.
	 */
	protected static String TOKEN_SERVER_KEY;
	protected static String TOKEN_LONGTIMEOUT;
	protected static String TOKEN_SHORTTIMEOUT;
	protected static String TOKEN_ENABLED;
	protected static String TOKEN_SERVICE_TYPE;
	protected static String WS_SHARED_KEY;
	protected static String WS_TOKENSERVICE_URL;
	protected static String WS_ARCGIS_SECURITY;
	
	/**
	 * Source of the cached properties and the target of reloadPrincipalStore after each write; the
	 * LDAP and AD role-only paths also ask it for the current user store type.
	 */
	private PrincipalStore principalStore = null;
	
    /**
     * Leaves every field at null; see strSecurityCnfgFile for what still works on such an
     * instance.
     */
    public StoreConfiguration() throws ManagerException {
		
	}
	
	/**
	 * Steps run in order: reject a null store, cache its properties, then require a manager root
	 * directory. A missing root directory throws after the cache is filled, so the half-built
	 * object never reaches the caller.
	 */
	public StoreConfiguration(PrincipalStore principalStore) throws ManagerException {
		if (principalStore == null) {
			throw new ManagerException(ENCODED_STRINGS[27]);
		}
		this.principalStore = principalStore;
		securityXmlProperties = principalStore.getAllProperties();
		String sep = "";
		String managerRootDirectory = ManagerConfig.getManagerRootDir();
		if (managerRootDirectory == null) {
			throw new ManagerException(ENCODED_STRINGS[28]);
		}
		if (managerRootDirectory.indexOf("") >= 0) {
			sep = "";
		} else if (managerRootDirectory.indexOf("") >= 0) {
			sep = "";
		}
		// The settings directory is the root directory followed by two table segments, each joined
		// with sep; the file path then adds strSecurityCnfgFileName.
		String secCfgDirPath = managerRootDirectory + sep + ENCODED_STRINGS[31] + sep + ENCODED_STRINGS[29];
		strSecurityCnfgFile = secCfgDirPath + sep + strSecurityCnfgFileName;
	}
	
	/**
	 * Same as setDerbyParameters(true): users go into the database, and the role flag comes from
	 * the defaults resource.
	 */
	public void setDerbyParameters() throws ManagerException {
		setDerbyParameters(true);
		
	}
	
	/**
	 * Builds database settings from a bundled defaults resource plus this machine's host name,
	 * then writes the store mapping and connection parameters into xmlProps. It never touches the
	 * file; the public wrappers decide whether to save.
	 */
	private void applyDerbyParameters(boolean isUserinDerbyDb, Properties xmlProps) throws ClassNotFoundException, ArcGISSecurityException, IOException, ManagerException {
		Properties props = new Properties();
		// Tries the thread's context class loader first, then the class's own loader.
		// Class.forName on this class's own name yields StoreConfiguration.class, so a relative
		// resource name there resolves against this class's package.
		InputStream is = Thread.currentThread().getContextClassLoader().getResourceAsStream(strDerbyCnfgFileName);
		if (is == null) {
			 is = (Class.forName(StoreConfiguration.class.getName())).getResourceAsStream(strDerbyCnfgFileName);
		}
		if (is == null) {
			throw new ManagerException(ENCODED_STRINGS[17] + strDerbyCnfgFileName);
		}
		// Properties.load reads the key=value text format, so the resource must be in that format
		// and not XML.
		props.load(is);
		
		DBConnectParams cliParams = new DBConnectParams();

		// InetAddress.getLocalHost can throw UnknownHostException, an IOException, which the
		// public wrappers turn into the generic ManagerException.
		String hostName = InetAddress.getLocalHost().getHostName();  //Use physical machine's hostName

		if (hostName == null) throw new ManagerException(ENCODED_STRINGS[18]);

		cliParams.setHostName(hostName);

		// A missing or non-numeric PORTNUM raises NumberFormatException. None of the wrappers'
		// catch clauses catches it, so it reaches the caller unwrapped.
		cliParams.setPortNumber(Integer.parseInt(props.getProperty(PORTNUM)));
		cliParams.setDriverName(props.getProperty(DRIVERNAME));
		
		// Credentials are copied only when the resource has USERNAME. new Boolean(String) is true
		// only for "true" in any letter case, so a missing IS_USERPWD_ENCRYPTED gives false.
		if(props.containsKey(USERNAME))
		{
			cliParams.setUserName(props.getProperty(USERNAME));
			cliParams.setUserPwd(props.getProperty(USERPWD));
			cliParams.setUserPwdEncrypted(new Boolean(props.getProperty(IS_USERPWD_ENCRYPTED)));
		}
		// The user flag comes from the caller, the role flag from the resource; the flags together
		// decide the database name and the store mapping below.
		cliParams.setUserInDb(isUserinDerbyDb);
		cliParams.setRoleInDb(new Boolean(props.getProperty(ROLE_IN_DB)));
		
		if(cliParams.isUserInDb())
		{
			cliParams.setDatabaseName(props.getProperty(DATABASENAME));
		}
		else
		{
			cliParams.setDatabaseName(props.getProperty(ROLEONLYDATABASENAME));
		}
		// The prepared URL is derived from the host, port, driver and database name set above, so
		// this call has to stay after them.
		cliParams.setURL(cliParams.getPreparedURL());
		Map<String, String> cliParamsMap = cliParams.getParameters();
		
		// First remove property set if it exists
		if (cliParams.isUserInDb() && cliParams.isRoleInDb()) {
			removeStoreProperties(xmlProps); 
		}
		if (cliParams.isUserInDb() && cliParams.isRoleInDb()) {
			// With both flags set only USERSTORE is written, and ROLESTORE has just been removed,
			// so getRoleStoreType resolves the role store through its USERSTORE fallback.
			xmlProps.put(USERSTORE, com.esri.adf.security.store.DBStore.class.getName());
		} else {
			if (cliParams.isUserInDb()) {
				xmlProps.put(USERSTORE, com.esri.adf.security.store.DBStore.class.getName());
			}
			if (cliParams.isRoleInDb()) {
				xmlProps.put(ROLESTORE, com.esri.adf.security.store.DBStore.class.getName());
			}
		}
		
		// Null parameter values delete their keys, so a parameter left unset in the params object
		// also disappears from the target properties instead of keeping a stale value.
		for (String propName : cliParamsMap.keySet()) {
			if (cliParamsMap.get(propName) != null) {
					xmlProps.put(propName, cliParamsMap.get(propName));
			} else {
				xmlProps.remove(propName);
			}
		}
	}
	
	/**
	 * Mutates and returns the same Properties object the caller passed; nothing is saved or
	 * reloaded. Every checked failure maps to the one message ENCODED_STRINGS[43] and the cause is
	 * not attached.
	 */
	public Properties setDerbyParameters(boolean isUserinDerbyDb, Properties userStoreProps) throws ManagerException {
		try {
			applyDerbyParameters(isUserinDerbyDb, userStoreProps);
			return userStoreProps;
		} catch (InvalidPropertiesFormatException e1) {
			throw new ManagerException(ENCODED_STRINGS[43]);
		} catch (IOException e1) {
			throw new ManagerException(ENCODED_STRINGS[43]);
		} catch (ClassNotFoundException e1) {
			throw new ManagerException(ENCODED_STRINGS[43]);
		} catch (ArcGISSecurityException e1) {
			throw new ManagerException(ENCODED_STRINGS[43]);
		}
	}
	
	/**
	 * Apply, write, reload, re-read, in that order. If the write fails, the cache has already been
	 * changed in memory, but the store is not reloaded and the file keeps its old content.
	 */
	public void setDerbyParameters(boolean isUserinDerbyDb) throws ManagerException {
		try {
			applyDerbyParameters(isUserinDerbyDb, securityXmlProperties);
			FileOutputStream fos = new FileOutputStream(strSecurityCnfgFile);
			securityXmlProperties.storeToXML(fos, ENCODED_STRINGS[20]);
			principalStore.reloadPrincipalStore();
			securityXmlProperties = principalStore.getAllProperties();
		} catch (InvalidPropertiesFormatException e1) {
			throw new ManagerException(ENCODED_STRINGS[43]);
		} catch (IOException e1) {
			throw new ManagerException(ENCODED_STRINGS[43]);
		} catch (ClassNotFoundException e1) {
			throw new ManagerException(ENCODED_STRINGS[43]);
		} catch (ArcGISSecurityException e1) {
			throw new ManagerException(ENCODED_STRINGS[43]);
		}
	}
	
	/**
	 * Copies only the driver, URL, credentials and flags into a fresh DBConnectParams, then runs
	 * verifyParameters on that copy before any property changes. Host, port and database name are
	 * not copied; what reaches the properties is the URL already on cliParams, which getDBURL can
	 * build from those fields.
	 */
	public void constructDBParameters(DBConnectParams cliParams,Properties Props) throws IOException, ArcGISSecurityException
	{
		if (cliParams == null) {
			throw new ManagerException(ENCODED_STRINGS[11]);
		}
		DBConnectParams clParams = new DBConnectParams();

		
		clParams.setDriverName(cliParams.getDriverName());
		clParams.setURL(cliParams.getURL());
		if(cliParams.getUserName() != null) {
			clParams.setUserName(cliParams.getUserName());
		}
		if(cliParams.getUserPwd() != null) {
			clParams.setUserPwd(cliParams.getUserPwd());
		}
		clParams.setUserInDb(cliParams.isUserInDb());
	    clParams.setRoleInDb(cliParams.isRoleInDb());
		clParams.setUserPwdEncrypted(cliParams.isUserPwdEncrypted());
		// Verification runs before removeStoreProperties, so a rejected parameter set leaves Props
		// untouched.
		clParams.verifyParameters();
        /* First remove store properties */
		if (clParams.isUserInDb() && clParams.isRoleInDb()) {
			removeStoreProperties(Props); 
		}
		if (cliParams.isUserInDb() && cliParams.isRoleInDb()) {
			Props.put(USERSTORE, com.esri.adf.security.store.DBStore.class.getName());
		} else {
			if (cliParams.isUserInDb()) {
				Props.put(USERSTORE, com.esri.adf.security.store.DBStore.class.getName());
			}
			if (cliParams.isRoleInDb()) {
				Props.put(ROLESTORE, com.esri.adf.security.store.DBStore.class.getName());
			}
		}
        
		//Set the properties
	    Map<String, String> cliParamsMap = clParams.getParameters();
		for (String propName : cliParamsMap.keySet()) {
			if (cliParamsMap.get(propName) != null) {
				Props.put(propName, cliParamsMap.get(propName));
			} else {
				Props.remove(propName);
			}
		}
	}
	
	/**
	 * Returns the caller's Properties after mutating it; nothing is written to disk.
	 */
	public Properties setDBParameters(DBConnectParams cliParams,Properties Props) throws ManagerException {
		try {
			constructDBParameters(cliParams,Props);
			return Props;
		} catch (IOException e) {
			throw new ManagerException(ENCODED_STRINGS[19], e);
		} catch (ArcGISSecurityException e) {
			throw new ManagerException(ENCODED_STRINGS[19], e);
		}
	}
	
	/**
	 * Same save sequence as setDerbyParameters(boolean), with a class-loading attempt between the
	 * write and the reload.
	 */
	public void setDBParameters(DBConnectParams cliParams) throws ManagerException {
		try {
			
			constructDBParameters(cliParams, securityXmlProperties);
			
			FileOutputStream fos = new FileOutputStream(strSecurityCnfgFile);
			securityXmlProperties.storeToXML(fos, ENCODED_STRINGS[20]);
			
			// Any exception from the loader is swallowed, so a loading failure never stops the
			// reload that follows.
			try {
				// Load the class
				JarLoader.loadClass(null);
			} catch (Exception e) {
			}
			
			principalStore.reloadPrincipalStore();
			securityXmlProperties = principalStore.getAllProperties();

		} catch (IOException e) {
			throw new ManagerException(ENCODED_STRINGS[19], e);
		} catch (ArcGISSecurityException e) {
			throw new ManagerException(ENCODED_STRINGS[19], e);
		}
	}
	
	public Properties setLDAPParameters(LDAPConnectParams cliParams,Properties Props) throws ManagerException {
		
		try {
			applyLDAPParameters(cliParams, Props);	
			return Props;
		} catch (IOException e) {
			throw new ManagerException(ENCODED_STRINGS[19], e);
		} catch (ArcGISSecurityException e) {
			throw new ManagerException(ENCODED_STRINGS[19], e);
		}

	}
	
	/**
	 * Copies into a fresh LDAPConnectParams only the fields that belong to the chosen flags. Role
	 * type 0 copies the role URL, role base DN and user attribute in role entry; type 1 copies
	 * only the role attribute in user entry; any other type copies neither set.
	 */
	private void applyLDAPParameters(LDAPConnectParams cliParams,Properties Props) throws IOException, ArcGISSecurityException
	{
		if (cliParams == null) {
			throw new ManagerException(ENCODED_STRINGS[11]);
		}
		LDAPConnectParams clParams = new LDAPConnectParams();

		clParams.setUserInLdap(cliParams.isUserInLdap());
		clParams.setRoleInLdap(cliParams.isRoleInLdap());
		
		if (cliParams.isUserInLdap()) {
			clParams.setURLForUser(cliParams.getURLForUser());
			clParams.setBaseDnForUser(cliParams.getBaseDnForUser());
			clParams.setUserIdAttribute(cliParams.getUserIdAttribute());
		}
		if (cliParams.isRoleInLdap()) {
			clParams.setRoleType(cliParams.getRoleType());
			if (cliParams.getRoleType() == 0) {
				clParams.setURLForRole(cliParams.getURLForRole());
				clParams.setBaseDnForRole(cliParams.getBaseDnForRole());
				clParams.setUserAttrbInRoleEntry(cliParams.getUserAttrbInRoleEntry());
			}
			if (cliParams.getRoleType() == 1) {
				clParams.setRoleAttribInUserEntry(cliParams.getRoleAttribInUserEntry());
			}
		}
		if(cliParams.getUserName() != null) {
			clParams.setUserName(cliParams.getUserName());
		}
		// The encrypted-password flag is copied only together with a password; without one it
		// keeps the fresh object's default.
		if(cliParams.getUserPwd() != null) {
			clParams.setUserPwdEncrypted(cliParams.isUserPwdEncrypted());
			clParams.setUserPwd(cliParams.getUserPwd());
		}
		/* First remove store properties */
		if (cliParams.isUserInLdap()) {
			removeStoreProperties(Props);
		}
		if (cliParams.isUserInLdap() && cliParams.isRoleInLdap()) {
			Props.put(USERSTORE, com.esri.adf.security.store.LDAPStore.class.getName());
		} else {
			if (cliParams.isUserInLdap()) {
				Props.put(USERSTORE, com.esri.adf.security.store.LDAPStore.class.getName());
			}
			// In the role-only case ROLESTORE is mapped only when the principal store reports a
			// user store type that is known and not LDAP. If that type is null, no mapping is
			// written, but the LDAP parameters are still merged below.
			if (cliParams.isRoleInLdap()) {
				// Only use LDAP as role store when the current user store type is known and not LDAP
				if(null != principalStore.getUserStoreType() && !principalStore.getUserStoreType().equals(StoreType.LDAP)) {
				  Props.put(ROLESTORE, com.esri.adf.security.store.LDAPStore.class.getName());
				} 
			}
		}

		// The same merge rule as the other store types: non-null values overwrite and null values
		// remove their keys.
		Map<String, String> cliParamsMap = clParams.getParameters();
		for (String propName : cliParamsMap.keySet()) {
			if (cliParamsMap.get(propName) != null) {
				Props.put(propName, cliParamsMap.get(propName));
			} else {
				Props.remove(propName);
			}
		}
		
	}

	
	/**
	 * Same save sequence as setDBParameters, without the class-loading step.
	 */
	public void setLDAPParameters(LDAPConnectParams cliParams) throws ManagerException {
		try {
			
			applyLDAPParameters(cliParams, securityXmlProperties);
			FileOutputStream fos = new FileOutputStream(strSecurityCnfgFile);
			securityXmlProperties.storeToXML(fos, ENCODED_STRINGS[20]);
			
			principalStore.reloadPrincipalStore();
			securityXmlProperties = principalStore.getAllProperties();
		} catch (IOException e) {
			throw new ManagerException(ENCODED_STRINGS[19], e);
		} catch (ArcGISSecurityException e) {
			throw new ManagerException(ENCODED_STRINGS[19], e);
		}
	}
	
	
	/**
	 * Mirrors applyLDAPParameters for AD, with the same copying rules for role types 0 and 1 and
	 * for the password flag.
	 */
	private void applyADParameters(ADConnectParams cliParams,Properties Props) throws IOException, ArcGISSecurityException, Exception
	{
		if (cliParams == null) {
			throw new ManagerException(ENCODED_STRINGS[11]);
		}
		ADConnectParams clParams = new ADConnectParams();

		clParams.setUserInAd(cliParams.isUserInAd());
		clParams.setRoleInAd(cliParams.isRoleInAd());
		
		if (cliParams.isUserInAd()) {
			clParams.setURLForUser(cliParams.getURLForUser());
			clParams.setBaseDnForUser(cliParams.getBaseDnForUser());
			clParams.setUserIdAttribute(cliParams.getUserIdAttribute());
		}
		if (cliParams.isRoleInAd()) {
			clParams.setRoleType(cliParams.getRoleType());
			if (cliParams.getRoleType() == 0) {
				clParams.setURLForRole(cliParams.getURLForRole());
				clParams.setBaseDnForRole(cliParams.getBaseDnForRole());
				clParams.setUserAttrbInRoleEntry(cliParams.getUserAttrbInRoleEntry());
			}
			if (cliParams.getRoleType() == 1) {
				clParams.setRoleAttribInUserEntry(cliParams.getRoleAttribInUserEntry());
			}
		}
		if(cliParams.getUserName() != null) {
			clParams.setUserName(cliParams.getUserName());
		}
		if(cliParams.getUserPwd() != null) {
			clParams.setUserPwdEncrypted(cliParams.isUserPwdEncrypted());
			clParams.setUserPwd(cliParams.getUserPwd());
		}
		/* First remove store properties */
		if (cliParams.isUserInAd()) {
			removeStoreProperties(Props);
			Props
					.put(USERSTORE, com.esri.adf.security.store.ADStore.class
							.getName());
		} else {
			if (cliParams.isUserInAd()) {
				Props.put(USERSTORE, com.esri.adf.security.store.ADStore.class
						.getName());
			}
			// For AD roles without AD users, ROLESTORE is mapped only when the principal store's
			// user store type is known and not AD.
			if (cliParams.isRoleInAd()) {
				if(null != principalStore.getUserStoreType() && !principalStore.getUserStoreType().equals(StoreType.AD)) {
					  Props.put(ROLESTORE, com.esri.adf.security.store.ADStore.class.getName());
					}
			}
		}

		Map<String, String> cliParamsMap = clParams.getParameters();
		for (String propName : cliParamsMap.keySet()) {
			if (cliParamsMap.get(propName) != null) {
				Props.put(propName, cliParamsMap.get(propName));
			} else {
				Props.remove(propName);
			}
		}
		
	}

	
	/**
	 * The extra catch of Exception wraps every failure, unchecked ones included, in a
	 * ManagerException that carries the cause.
	 */
	public Properties setADParameters(ADConnectParams cliParams,Properties Props) throws ManagerException {
		try {
			
			applyADParameters(cliParams, Props);
			return Props;
		} catch (IOException e) {
			throw new ManagerException(ENCODED_STRINGS[19], e);
		} catch (ArcGISSecurityException e) {
			throw new ManagerException(ENCODED_STRINGS[19], e);
		} catch (Exception e) {
			throw new ManagerException(ENCODED_STRINGS[19], e);
		}
		
	}
	
	/**
	 * Applies to the cache, writes the file, reloads and re-reads, and wraps any exception from
	 * those steps.
	 */
	public void setADParameters(ADConnectParams cliParams) throws ManagerException {
		try {
			
			applyADParameters(cliParams, securityXmlProperties);
			FileOutputStream fos = new FileOutputStream(strSecurityCnfgFile);
			securityXmlProperties.storeToXML(fos, ENCODED_STRINGS[20]);
			
			principalStore.reloadPrincipalStore();
			securityXmlProperties = principalStore.getAllProperties();
		} catch (IOException e) {
			throw new ManagerException(ENCODED_STRINGS[19], e);
		} catch (ArcGISSecurityException e) {
			throw new ManagerException(ENCODED_STRINGS[19], e);
		} catch (Exception e) {
			throw new ManagerException(ENCODED_STRINGS[19], e);
		}
	}
	
	/**
	 * Builds the JDBC-style URL from host, port, driver and optional database name. It also writes
	 * the URL back into the caller's cliParams, which setDBParameters later reads.
	 */
	public String getDBURL(DBConnectParams cliParams) throws ManagerException{
		
		if (cliParams == null) {
			throw new ManagerException(ENCODED_STRINGS[11]);
		}
		
		DBConnectParams clParams = new DBConnectParams();
		
		try {
			clParams.setHostName(cliParams.getHostName());
			clParams.setPortNumber(cliParams.getPortNumber());
			clParams.setDriverName(cliParams.getDriverName());
			if(cliParams.getDatabaseName() != null)
			{
			clParams.setDatabaseName(cliParams.getDatabaseName());
			}
			// getPreparedURL is called twice on the same unchanged object; the value returned is
			// the result of the second call.
			cliParams.setURL(clParams.getPreparedURL());
			return clParams.getPreparedURL();
		} catch (ArcGISSecurityException e) {
			throw new ManagerException(ENCODED_STRINGS[12], e);
		}
	}

	/**
	 * Uses only the role flag, role type, role base DN, host and port; the prepared URL is also
	 * stored into the caller's object as its role URL.
	 */
	public String getLDAPURLForRole(LDAPConnectParams cliParams) throws ManagerException{
	
		if (cliParams == null) {
			throw new ManagerException(ENCODED_STRINGS[11]);
		}
		
		LDAPConnectParams clParams = new LDAPConnectParams();
		
		try {
			clParams.setRoleInLdap(cliParams.isRoleInLdap());
			clParams.setRoleType(cliParams.getRoleType());
			clParams.setBaseDnForRole(cliParams.getBaseDnForRole());
			clParams.setHostName(cliParams.getHostName());
			clParams.setPortNumber(cliParams.getPortNumber());
			String prepLDAPURLForRole = clParams.getPreparedURLForRole();
			cliParams.setURLForRole(prepLDAPURLForRole);
			return prepLDAPURLForRole;
		} catch (ArcGISSecurityException e) {
			throw new ManagerException(ENCODED_STRINGS[12], e);
		}
	}
	
	/**
	 * User-side counterpart: only the user flag, user base DN, host and port feed the prepared
	 * URL, which is also set on the caller's object.
	 */
	public String getLDAPURLForUser(LDAPConnectParams cliParams) throws ManagerException{
		
		if (cliParams == null) {
			throw new ManagerException(ENCODED_STRINGS[11]);
		}
		
		LDAPConnectParams clParams = new LDAPConnectParams();
		
		try {
			clParams.setUserInLdap(cliParams.isUserInLdap());
			clParams.setBaseDnForUser(cliParams.getBaseDnForUser());
			clParams.setHostName(cliParams.getHostName());
			clParams.setPortNumber(cliParams.getPortNumber());
			String prepLDAPURLForUser = clParams.getPreparedURLForUser();
			cliParams.setURLForUser(prepLDAPURLForUser);
			return prepLDAPURLForUser;
		} catch (ArcGISSecurityException e) {
			throw new ManagerException(ENCODED_STRINGS[12], e);
		}
	}
	

	/**
	 * AD version of getLDAPURLForRole, with the same fields and the same write-back into the
	 * caller's object.
	 */
	public String getADURLForRole(ADConnectParams cliParams) throws ManagerException{
	
		if (cliParams == null) {
			throw new ManagerException(ENCODED_STRINGS[11]);
		}
		
		ADConnectParams clParams = new ADConnectParams();
		
		try {
			clParams.setRoleInAd(cliParams.isRoleInAd());
			clParams.setRoleType(cliParams.getRoleType());
			clParams.setBaseDnForRole(cliParams.getBaseDnForRole());
			clParams.setHostName(cliParams.getHostName());
			clParams.setPortNumber(cliParams.getPortNumber());
			String prepADURLForRole = clParams.getPreparedURLForRole();
			cliParams.setURLForRole(prepADURLForRole);
			return prepADURLForRole;
		} catch (ArcGISSecurityException e) {
			throw new ManagerException(ENCODED_STRINGS[12], e);
		}
	}
	
	/**
	 * AD version of getLDAPURLForUser, with the same fields and the same write-back.
	 */
	public String getADURLForUser(ADConnectParams cliParams) throws ManagerException{
		
		if (cliParams == null) {
			throw new ManagerException(ENCODED_STRINGS[11]);
		}
		
		ADConnectParams clParams = new ADConnectParams();
		
		try {
			clParams.setUserInAd(cliParams.isUserInAd());
			clParams.setBaseDnForUser(cliParams.getBaseDnForUser());
			clParams.setHostName(cliParams.getHostName());
			clParams.setPortNumber(cliParams.getPortNumber());
			String prepADURLForUser = clParams.getPreparedURLForUser();
			cliParams.setURLForUser(prepADURLForUser);
			return prepADURLForUser;
		} catch (ArcGISSecurityException e) {
			throw new ManagerException(ENCODED_STRINGS[12], e);
		}
	}

	/**
	 * Returns null when no manager root directory is configured; otherwise it cuts the directory
	 * string at the last occurrence of the tested separator.
	 */
	private static String getManagerRootParent() {
		
		String managerRootParent = null;
		String managerRootDir = ManagerConfig.getManagerRootDir();
		if(managerRootDir ==null) return null;
			
		if(managerRootDir.indexOf("")>=0) {
			managerRootParent = managerRootDir.substring(0, managerRootDir.lastIndexOf(""));
		} else if(managerRootDir.indexOf("")>=0) {
			managerRootParent = managerRootDir.substring(0, managerRootDir.lastIndexOf(""));
		}
		return managerRootParent;
	}
	
	/**
	 * Collects matching keys first and removes them afterwards, because removing from a Hashtable
	 * while its key-set iterator is running would throw ConcurrentModificationException. Matching
	 * is by prefix, so a key such as USERSTORE followed by any suffix is removed too.
	 */
	private void removeStoreProperties(Properties Props) {
		// Remove all the old store parameter and remove the user, role stores mapping
		// from the xml file for both user and role store, in case they have changed
		Iterator<Object> itr = Props.keySet().iterator();
		List<String> lst = new ArrayList<String>();
		while(itr.hasNext()) {
			String key = (String)itr.next();
			if (key != null && (key.startsWith(ENCODED_STRINGS[25]) || key.startsWith(ENCODED_STRINGS[26]) || key.startsWith(ENCODED_STRINGS[24]) || 
					key.startsWith(USERSTORE) || key.startsWith(ROLESTORE))) {
				lst.add(key);
			}
		}
		for (String k : lst) {
			Props.remove(k);
		}
	}
	
	/**
	 * Clears every key that starts with one of the token prefixes from the shared cache, using the
	 * same collect-then-remove pattern; setTokenServiceConfiguration calls it before writing new
	 * token values.
	 */
	private void removeTokenProperties() {
		// Remove all the old token service parameters from the security properties
		Iterator<Object> itr = securityXmlProperties.keySet().iterator();
		List<String> lst = new ArrayList<String>();
		while(itr.hasNext()) {
			String key = (String)itr.next();
			if (key != null && (key.startsWith(TOKEN_ENABLED) || key.startsWith(TOKEN_SERVER_KEY) || key.startsWith(TOKEN_LONGTIMEOUT) || 
					key.startsWith(TOKEN_SERVICE_TYPE) || key.startsWith(WS_TOKENSERVICE_URL) || key.startsWith(TOKEN_SHORTTIMEOUT))) {
				lst.add(key);
			}
		}
		for (String k : lst) {
			securityXmlProperties.remove(k);
		}
	}
	
	/**
	 * Returns a separate copy of the cache without token keys, with local-host markers replaced by
	 * this machine's host name. It returns null when the cache has at most one entry; for example,
	 * a file holding only TOKEN_SERVICE_TYPE gives null. The get*Parameters methods and the local
	 * token path build on this result.
	 */
	public Properties getSecurityStoreProperties() {
		Properties prop = new Properties();
		Iterator<Object> itr = securityXmlProperties.keySet().iterator();
		while(itr.hasNext()) {
			String key = (String)itr.next();
			prop.put(key, (String)securityXmlProperties.get(key));
		}
		if (prop != null && prop.size() > 1) {
			// Just replace the local machine name to physical machine dns name
			String machDNSName = null;
			try {
				// If the host name cannot be resolved, machDNSName stays null and no URL or host
				// value is rewritten.
				machDNSName = InetAddress.getLocalHost().getHostName();
			} catch (UnknownHostException e1) {
				machDNSName = null;
			}
			Iterator<Object> itr1 = prop.keySet().iterator();
			List<String> lst = new ArrayList<String>();
			while(itr1.hasNext()) {
				String key = (String)itr1.next();
				String newUrl = null;
				if (key != null && (key.startsWith(TOKEN_ENABLED) || key.startsWith(TOKEN_SERVER_KEY) || key.startsWith(TOKEN_LONGTIMEOUT) || 
						key.startsWith(TOKEN_SERVICE_TYPE) || key.startsWith(WS_TOKENSERVICE_URL) || key.startsWith(TOKEN_SHORTTIMEOUT))) {
					// Remove the token parameters
					lst.add(key);
				} else if (key != null && key.startsWith(ENCODED_STRINGS[15])) {
					String url = prop.getProperty(ENCODED_STRINGS[15]);
					if (url != null && machDNSName != null) {
						newUrl = changeLocalHostInURL(url);
						prop.setProperty(ENCODED_STRINGS[15], newUrl);
					}
				} else if (key != null && key.startsWith(ENCODED_STRINGS[14])) {   // Replace local hostName
					String hostName = prop.getProperty(ENCODED_STRINGS[14]);
					// The host value is replaced only when it equals the marker
					// ENCODED_STRINGS[16], ignoring case; other host names are kept.
					if (hostName != null && machDNSName != null && hostName.equalsIgnoreCase(ENCODED_STRINGS[16])) {
						prop.setProperty(ENCODED_STRINGS[14], machDNSName);
					}
				}    
			}
			for (String k : lst) {
				prop.remove(k);
			}	
			return prop;
		} else {
			return null;
		}
	}
	
	/**
	 * Validates and stores the token settings in the shared cache, then writes the file; unlike
	 * the store setters, it does not reload the principal store. Token keys are removed before
	 * branching, so a type that matches none of the three constants saves a file with no token
	 * keys at all. A validation failure part way leaves the cache changed but not saved.
	 */
	public void setTokenServiceConfiguration(TokenServiceConfig tokenServiceConfig) throws ManagerException {
		try {
			String serviceType = tokenServiceConfig.getTokenServiceType();
			if (serviceType == null || serviceType.length() == 0) {
				throw new SecurityConfigException(ENCODED_STRINGS[23]);
			}
			// Delete all the existing token service properties
			removeTokenProperties();
			if (serviceType.equals(TokenServiceConfig.TOKEN_SERVICE_NONE)) {
				securityXmlProperties.put(TOKEN_SERVICE_TYPE, TokenServiceConfig.TOKEN_SERVICE_NONE);
			} else if (serviceType.equals(TokenServiceConfig.TOKEN_SERVICE_LOCAL)) {   //Token service is active on this machine
				securityXmlProperties.put(TOKEN_SERVICE_TYPE, TokenServiceConfig.TOKEN_SERVICE_LOCAL);
				// Validate the Server key property
				String serverKey = tokenServiceConfig.getServerKey();
				if (serverKey == null || serverKey.length() == 0) {
					throw new SecurityConfigException(ENCODED_STRINGS[9]);
				}
				Cryptographer cp = null;
				try {
					cp = new Cryptographer();
					// Only the encrypted form of the server key is kept in the properties;
					// getTokenServiceConfiguration decrypts it on the way out.
					String encServerKey = cp.encrypt(serverKey);
					securityXmlProperties.put(TOKEN_SERVER_KEY, encServerKey);
				} catch (java.io.UnsupportedEncodingException e) {
					throw new SecurityConfigException(ENCODED_STRINGS[7] + e.getMessage());
				} catch (SecurityException e) {
					throw new SecurityConfigException(ENCODED_STRINGS[7] + e.getMessage());
				}
				
				// Validate ShortExpire property
				String shortExpire = tokenServiceConfig.getShortExpiration();
				if (shortExpire == null || shortExpire.length() == 0) {
					throw new SecurityConfigException(ENCODED_STRINGS[0]);
				}
				try {
					// Expirations must parse as an int: "30" passes, while "30m" or " 30" is
					// rejected; the original string, not the parsed number, is stored.
					Integer.parseInt(shortExpire);
				} catch (NumberFormatException e) {
					throw new SecurityConfigException(ENCODED_STRINGS[4] + e.getMessage());
				}
				securityXmlProperties.put(TOKEN_SHORTTIMEOUT, shortExpire);

				// Validate LongExpire property
				String longExpire = tokenServiceConfig.getLongExpiration();
				if (longExpire == null || longExpire.length() == 0) {
					throw new SecurityConfigException(ENCODED_STRINGS[6]);
				}
				try {
					Integer.parseInt(longExpire);
				} catch (NumberFormatException e) {
					throw new SecurityConfigException(ENCODED_STRINGS[8] + e.getMessage());
				}
				securityXmlProperties.put(TOKEN_LONGTIMEOUT, longExpire);
				
				// Populate token service URL used by web services. 
				String wsTokenServiceUrl = null;
				String url = ManagerConfig.getWSHandlerURL();
				// The marker must occur after index 0. If it is found at index 20, the first 20
				// characters are kept and ENCODED_STRINGS[1] is appended; the result is stored
				// only if java.net.URL accepts it, and otherwise no URL key is written.
				if (url != null && url.indexOf(ENCODED_STRINGS[2]) > 0) {
					wsTokenServiceUrl = url.substring(0, url.indexOf(ENCODED_STRINGS[2])) + ENCODED_STRINGS[1];
					try {
						new URL(wsTokenServiceUrl);
						// assign this url only if it is a valid
						securityXmlProperties.put(WS_TOKENSERVICE_URL, wsTokenServiceUrl);
					} catch (MalformedURLException e) {}
				}
				
			} else if (serviceType.equals(TokenServiceConfig.TOKEN_SERVICE_REMOTE)) {
				securityXmlProperties.put(TOKEN_SERVICE_TYPE, TokenServiceConfig.TOKEN_SERVICE_REMOTE);
				// Validate the Server key property
				String serverKey = tokenServiceConfig.getServerKey();
				if (serverKey == null || serverKey.length() == 0) {
					throw new SecurityConfigException(ENCODED_STRINGS[9]);
				}
				Cryptographer cp = null;
				try {
					cp = new Cryptographer();
					String encServerKey = cp.encrypt(serverKey);
					securityXmlProperties.put(TOKEN_SERVER_KEY, encServerKey);
				} catch (java.io.UnsupportedEncodingException e) {
					throw new SecurityConfigException(ENCODED_STRINGS[7] + e.getMessage());
				} catch (SecurityException e) {
					throw new SecurityConfigException(ENCODED_STRINGS[7] + e.getMessage());
				}

				// Populate token service URL used by web services. 
				String wsTokenServiceUrl = tokenServiceConfig.getTokenServiceURL();
				// For a remote service the URL is mandatory and must parse. A bad URL raises
				// ManagerException here, not SecurityConfigException.
				if (wsTokenServiceUrl == null || wsTokenServiceUrl.length() == 0) {
					throw new SecurityConfigException(ENCODED_STRINGS[22]);
				}
				try {
					new URL(wsTokenServiceUrl);
				} catch (MalformedURLException e) {
					throw new ManagerException(ENCODED_STRINGS[3] + e.getMessage());
				}
				//	assign this url only if it is a valid
				securityXmlProperties.put(WS_TOKENSERVICE_URL, wsTokenServiceUrl);
			} 

			// Reached by every service type, NONE included, so the file always reflects the token
			// keys just removed or set.
			FileOutputStream fos = new FileOutputStream(strSecurityCnfgFile);
			securityXmlProperties.storeToXML(fos, ENCODED_STRINGS[20]);
		} catch (IOException e) {
			throw new ManagerException(ENCODED_STRINGS[19], e);
		} 
	}
	
	/**
	 * Rebuilds a TokenServiceConfig from the cache and returns null only when the cache is null. A
	 * missing type counts as NONE. LOCAL requires the server key, both expirations and more than
	 * one store property; REMOTE requires only a valid URL. An unrecognized type yields a config
	 * with no type set.
	 */
	public TokenServiceConfig getTokenServiceConfiguration() throws ManagerException {
		if (securityXmlProperties == null) {
			return null;
		}
		TokenServiceConfig config = new TokenServiceConfig();
		String prop = securityXmlProperties.getProperty(TOKEN_SERVICE_TYPE);
		if (prop == null || prop.equals(TokenServiceConfig.TOKEN_SERVICE_NONE)) {
			config.setTokenServiceType(TokenServiceConfig.TOKEN_SERVICE_NONE);
		} else if (prop.equals(TokenServiceConfig.TOKEN_SERVICE_LOCAL)) {
			config.setTokenServiceType(TokenServiceConfig.TOKEN_SERVICE_LOCAL);
			String serverKey = securityXmlProperties.getProperty(TOKEN_SERVER_KEY);
			if (serverKey == null || serverKey.length() == 0) {
				throw new SecurityConfigException(ENCODED_STRINGS[9]);
			}
			Cryptographer cp = null;
			try {
				cp = new Cryptographer();
				// The stored key is decrypted so the caller sees the plain server key; encoding or
				// security errors become SecurityConfigException.
				String decServerKey = cp.decrypt(serverKey);
				config.setServerKey(decServerKey);
			} catch (java.io.UnsupportedEncodingException e) {
				throw new SecurityConfigException(ENCODED_STRINGS[7] + e.getMessage());
			} catch (SecurityException e) {
				throw new SecurityConfigException(ENCODED_STRINGS[7] + e.getMessage());
			}
			
			String shortExpiration = securityXmlProperties.getProperty(TOKEN_SHORTTIMEOUT);
			if (shortExpiration == null || shortExpiration.length() == 0) {
				throw new SecurityConfigException(ENCODED_STRINGS[0]);
			}
			try {
				Integer.parseInt(shortExpiration);
			} catch (NumberFormatException e) {
				throw new SecurityConfigException(ENCODED_STRINGS[4] + e.getMessage());
			}
			config.setShortExpiration(shortExpiration);

			String longExpiration = securityXmlProperties.getProperty(TOKEN_LONGTIMEOUT);
			if (longExpiration == null || longExpiration.length() == 0) {
				throw new SecurityConfigException(ENCODED_STRINGS[6]);
			}
			try {
				Integer.parseInt(longExpiration);
			} catch (NumberFormatException e) {
				throw new SecurityConfigException(ENCODED_STRINGS[8] + e.getMessage());
			}
			config.setLongExpiration(longExpiration);

			String tokenServiceURL = securityXmlProperties.getProperty(WS_TOKENSERVICE_URL);
			config.setTokenServiceURL(tokenServiceURL);
			// Get all the security store properties and store it in the config object and return
			Properties prop1 = getSecurityStoreProperties();
			if (prop1 == null || prop1.size() <= 1) {
				throw new SecurityConfigException(ENCODED_STRINGS[10]);
			} else {
				config.setStoreProperties(prop1);
			}
		} else if (prop.equals(TokenServiceConfig.TOKEN_SERVICE_REMOTE)) {
			config.setTokenServiceType(TokenServiceConfig.TOKEN_SERVICE_REMOTE);
			String serverKey = securityXmlProperties.getProperty(TOKEN_SERVER_KEY);
			if (serverKey != null && serverKey.length() >= 0) {
				// For a remote service decryption is best effort: any error is ignored and the
				// server key stays unset.
				Cryptographer cp = null;
				try {
					cp = new Cryptographer();
					String decServerKey = cp.decrypt(serverKey);
					config.setServerKey(decServerKey);
				} catch (java.io.UnsupportedEncodingException e) {
				} catch (SecurityException e) {
				} 
			}
			
			String tokenServiceURL = securityXmlProperties.getProperty(WS_TOKENSERVICE_URL);
			if (tokenServiceURL == null || tokenServiceURL.length() == 0) {
				throw new SecurityConfigException(ENCODED_STRINGS[5] + WS_TOKENSERVICE_URL);
			}
			try {
				new URL(tokenServiceURL);
			} catch (MalformedURLException e) {
				throw new ManagerException(ENCODED_STRINGS[3] + e.getMessage());
			}
			config.setTokenServiceURL(tokenServiceURL);
		} 

		// The default token URL is derived from the handler URL exactly as in the local setter,
		// and is set for every service type.
		String url = ManagerConfig.getWSHandlerURL();
		if (url != null && url.indexOf(ENCODED_STRINGS[2]) > 0) {
			String tokenServiceURL = url.substring(0, url.indexOf(ENCODED_STRINGS[2])) + ENCODED_STRINGS[1];
			config.setTokenServiceDefaultUrl(tokenServiceURL);
		}
		
		return config;
	}
	
	/**
	 * Tries to load the driver classes, ignoring any failure, then asks a new DBStore to test the
	 * given parameter map. Any exception from the test is wrapped with its cause, so a refused
	 * connection can show up as an exception rather than false.
	 */
	public boolean testDBConnection(DBConnectParams cliParams) throws ManagerException{

		if (cliParams == null) {
			throw new ManagerException(ENCODED_STRINGS[13]);
		}
		try {
			// Load the class
			JarLoader.loadClass(null);
			
		} catch (Exception e) {
			
		}
		try {
			DBStore clStore = new DBStore();
			if(clStore.testConnection(cliParams.getParameters()))
			{
				return true;
			}
			else {
				clStore.close();
				clStore = null;
				return false;
			}
			
		} catch (Exception e) {
			throw new ManagerException(e);
		}
	}
	
	/**
	 * Same test pattern with LDAPStore, without the class-loading step.
	 */
	public boolean testLDAPConnection(LDAPConnectParams cliParams) throws ManagerException{

		if (cliParams == null) {
			throw new ManagerException(ENCODED_STRINGS[13]);
		}
		try {
			LDAPStore clStore = new LDAPStore();
			if(clStore.testConnection(cliParams.getParameters()))
			{
				return true;
			}
			else {
				clStore.close();
				clStore = null;
				return false;
			}
			
		} catch (Exception e) {
			throw new ManagerException(e);
		}
	}
	

	/**
	 * Same test pattern with ADStore.
	 */
	public boolean testADConnection(ADConnectParams cliParams) throws ManagerException{

		if (cliParams == null) {
			throw new ManagerException(ENCODED_STRINGS[13]);
		}
		try {
			ADStore clStore = new ADStore();
			if(clStore.testConnection(cliParams.getParameters()))
			{
				return true;
			}
			else {
				clStore.close();
				clStore = null;
				return false;
			}
			
		} catch (Exception e) {
			throw new ManagerException(e);
		}
	}
	
	/**
	 * Classifies the user store by substrings of the USERSTORE value, checked in a fixed order:
	 * the database marker first, then LDAP, then AD, with null when none match. A database store
	 * is DERBY or EXTERNALDB, decided first by the store name under ENCODED_STRINGS[38] and, if
	 * that is empty, by the host inside the database URL.
	 */
	public StoreType getUserStoreType() throws ManagerException{
		
		if(securityXmlProperties == null)
		  throw new ManagerException(ENCODED_STRINGS[41]);
		
		String userStore = securityXmlProperties.getProperty(USERSTORE);
		
		if(userStore != null && userStore.contains(ENCODED_STRINGS[40]))
		{
			// check for DB Store
			String dbStoreName = null;
			String dbStoreNameKey = ENCODED_STRINGS[38]; 
			String databaseUrlKey = ENCODED_STRINGS[15];
			dbStoreName = securityXmlProperties.getProperty(dbStoreNameKey);
			
			if( dbStoreName != null && dbStoreName.length() > 0 ){
				if(dbStoreName.equals(ENCODED_STRINGS[39]))
				return StoreType.DERBY;
				else
				return StoreType.EXTERNALDB;
			}
			
			else {   //Use DatabaseConnection URL to determine derby
				
				//use url to determine which db
				String urlValue = securityXmlProperties.getProperty(databaseUrlKey);
				
				if ( urlValue != null && urlValue.contains(ENCODED_STRINGS[39])){
					
                    try {
                    	int embIndex = urlValue.indexOf(ENCODED_STRINGS[35]);
                    	// The host is the text between the last separator before the marker
                    	// ENCODED_STRINGS[35] and that marker. With the separator at 10 and the
                    	// marker at 20, len = 20 - 10 - 1 = 9, and substring(11, 20) gives those 9
                    	// characters.
                    	int startIndex = urlValue.lastIndexOf("", embIndex);
                    	int len = embIndex -  startIndex - 1;
                    	String hostName = urlValue.substring(startIndex+1, startIndex + len + 1);
                    	String localhost = InetAddress.getLocalHost().getHostName();
                    	if(hostName == null || localhost == null){
                    		return StoreType.DERBY;	
                    	}
                    	else {
                    		// The store counts as local when the host equals the marker
                    		// ENCODED_STRINGS[16], ignoring case, or contains this machine's host
                    		// name.
                    		if(ENCODED_STRINGS[16].equalsIgnoreCase(hostName) || (hostName.indexOf(localhost) != -1))
                    			return StoreType.DERBY;
                    		else
                    			return StoreType.EXTERNALDB;
                    	}
                    } catch (Exception e) {
                    return StoreType.DERBY;	
                    }
                } else {
					return StoreType.EXTERNALDB;
				}	
			}
				
		}
		
		if(userStore != null && userStore.contains(ENCODED_STRINGS[37]))
			return StoreType.LDAP;
			
		if(userStore != null && userStore.contains(ENCODED_STRINGS[36]))
			return StoreType.AD;
		
		return null;
		
	}
	
	/**
	 * Same classification as getUserStoreType, applied to ROLESTORE, with a fallback to USERSTORE
	 * when ROLESTORE is missing or empty. This matches the apply methods, which write only
	 * USERSTORE when one store holds both users and roles.
	 */
	public StoreType getRoleStoreType() throws ManagerException{
		
		if(securityXmlProperties == null)
		  throw new ManagerException(ENCODED_STRINGS[41]);
		
		String roleStore = securityXmlProperties.getProperty(ROLESTORE);
		
		//applying heirarchy ROLESTORE -> USERSTORE -> Null
		if(null == roleStore || roleStore.length() == 0)
			roleStore = securityXmlProperties.getProperty(USERSTORE);
		
		if( roleStore != null && roleStore.contains(ENCODED_STRINGS[40]))
		{
			// check for DB Store
			String dbStoreName = null;
			String dbStoreNameKey = ENCODED_STRINGS[38]; 
			String databaseUrlKey = ENCODED_STRINGS[15];
			dbStoreName = securityXmlProperties.getProperty(dbStoreNameKey);
			
			if( dbStoreName != null && dbStoreName.length() > 0 ){
				if(dbStoreName.equals(ENCODED_STRINGS[39]))
				return StoreType.DERBY;
				else
				return StoreType.EXTERNALDB;
			}
			
			else {   //Use DatabaseConnection URL to determine derby
				
				//use url to determine which db
				String urlValue = securityXmlProperties.getProperty(databaseUrlKey);
				
				if ( urlValue != null && urlValue.contains(ENCODED_STRINGS[39])){
					
                    try {
                    	int embIndex = urlValue.indexOf(ENCODED_STRINGS[35]);
                    	int startIndex = urlValue.lastIndexOf("", embIndex);
                    	int len = embIndex -  startIndex - 1;
                    	String hostName = urlValue.substring(startIndex+1, startIndex + len + 1);
                    	String localhost = InetAddress.getLocalHost().getHostName();
                    	if(hostName == null || localhost == null){
                    		return StoreType.DERBY;	
                    	}
                    	else {
                    		if(ENCODED_STRINGS[16].equalsIgnoreCase(hostName) || (hostName.indexOf(localhost) != -1))
                    			return StoreType.DERBY;
                    		else
                    			return StoreType.EXTERNALDB;
                    	}
                    } catch (Exception e) {
                    return StoreType.DERBY;	
                    }
                } else {
					return StoreType.EXTERNALDB;
				}	
			}
				
		}
		
		if(roleStore != null && roleStore.contains(ENCODED_STRINGS[37]))
			return StoreType.LDAP;
			
		if(roleStore != null && roleStore.contains(ENCODED_STRINGS[36]))
			return StoreType.AD;

		return null;
	}
	
	/**
	 * Turns the filtered store properties into a String map and lets LDAPConnectParams parse it,
	 * so token keys never reach the params object and host markers arrive already replaced.
	 */
	public LDAPConnectParams getLDAPParameters() throws ManagerException
	 {
		LDAPConnectParams params = new LDAPConnectParams();
		try {
			Properties prop = getSecurityStoreProperties();
			Iterator<Object> itr = prop.keySet().iterator();
			Map<String, String> map = new HashMap<String, String>();
			while(itr.hasNext()) {
				String key = (String)itr.next();
				map.put(key, (String)prop.get(key));
			}
			params.setParameters(map);
		} catch (ArcGISSecurityException e) {
			throw new ManagerException(ENCODED_STRINGS[21], e);
		}
		return params;
	}
	
	/**
	 * AD counterpart of getLDAPParameters; a parsing failure uses its own message,
	 * ENCODED_STRINGS[42].
	 */
	public ADConnectParams getADParameters() throws ManagerException
	 {
		ADConnectParams params = new ADConnectParams();
		try {
			Properties prop = getSecurityStoreProperties();
			Iterator<Object> itr = prop.keySet().iterator();
			Map<String, String> map = new HashMap<String, String>();
			while(itr.hasNext()) {
				String key = (String)itr.next();
				map.put(key, (String)prop.get(key));
			}
			params.setParameters(map);
		} catch (ArcGISSecurityException e) {
			throw new ManagerException(ENCODED_STRINGS[42], e);
		}
		return params;
	}

	
	/**
	 * Database counterpart; it uses the same error message as the LDAP version.
	 */
	public DBConnectParams getDbParameters() throws ManagerException
	 {
		DBConnectParams params = new DBConnectParams();
		try {
			Properties prop = getSecurityStoreProperties();
			Iterator<Object> itr = prop.keySet().iterator();
			Map<String, String> map = new HashMap<String, String>();
			while(itr.hasNext()) {
				String key = (String)itr.next();
				map.put(key, (String)prop.get(key));
			}
			params.setParameters(map);
		} catch (ArcGISSecurityException e) {
			throw new ManagerException(ENCODED_STRINGS[21], e);
		}
		return params;
	}
	
    /*
     * changeLocalHostInURL (String url) 
     * Returns the URL with the first (case-insensitive) occurrence of the local host name marker
     * replaced by the host name of the physical machine.
     */
	public static String changeLocalHostInURL(String url) {
		
		if (url != null) {
			// The marker is searched for in a lower-case copy, while the slices come from the
			// original string, so the case of the rest of the URL is kept. If the marker starts at
			// 7 and is n characters long, characters 0 to 6 are kept, the host name is inserted,
			// and copying resumes at 7 + n.
			String urlLowercase = url.toLowerCase();
			if (urlLowercase.indexOf(ENCODED_STRINGS[16]) > -1) {
				int idxLocalhostStarts = urlLowercase.indexOf(ENCODED_STRINGS[16]);
				int idxLocalhostEnds = -1;
				if (idxLocalhostStarts > -1)
					idxLocalhostEnds = idxLocalhostStarts + ENCODED_STRINGS[16].length();
				
				if (idxLocalhostStarts > -1 && idxLocalhostEnds > -1) {
					
					String physicalMachineHostName = null;
					
     				try {
						physicalMachineHostName = InetAddress.getLocalHost().getHostName();
					} catch (UnknownHostException e) {
						// If the host name cannot be resolved, the marker itself is put back, so
						// the URL comes out unchanged except for the marker's letter case.
						physicalMachineHostName = ENCODED_STRINGS[16];  
					}
					
					url = url.substring(0, idxLocalhostStarts) + physicalMachineHostName + url.substring(idxLocalhostEnds);
				}
			}
		}
		return url;
	}
	
	/**
	 * String constants used by index throughout the class; each entry goes through toXorChars and
	 * then decodeChars. Being static, the table is built during class initialization, before the
	 * instance field initializers that read it run.
	 */
	private static final String[] ENCODED_STRINGS =
	{
		decodeChars(toXorChars("")),     // [0]
		decodeChars(toXorChars("")),     // [1]
		decodeChars(toXorChars("")),     // [2]
		decodeChars(toXorChars("")),     // [3]
		decodeChars(toXorChars("")),     // [4]
		decodeChars(toXorChars("")),     // [5]
		decodeChars(toXorChars("")),     // [6]
		decodeChars(toXorChars("")),     // [7]
		decodeChars(toXorChars("")),     // [8]
		decodeChars(toXorChars("")),     // [9]
		decodeChars(toXorChars("")),     // [10]
		decodeChars(toXorChars("")),     // [11]
		decodeChars(toXorChars("")),     // [12]
		decodeChars(toXorChars("")),     // [13]
		decodeChars(toXorChars("")),     // [14]
		decodeChars(toXorChars("")),     // [15]
		decodeChars(toXorChars("")),     // [16]
		decodeChars(toXorChars("")),     // [17]
		decodeChars(toXorChars("")),     // [18]
		decodeChars(toXorChars("")),     // [19]
		decodeChars(toXorChars("")),     // [20]
		decodeChars(toXorChars("")),     // [21]
		decodeChars(toXorChars("")),     // [22]
		decodeChars(toXorChars("")),     // [23]
		decodeChars(toXorChars("")),     // [24]
		decodeChars(toXorChars("")),     // [25]
		decodeChars(toXorChars("")),     // [26]
		decodeChars(toXorChars("")),     // [27]
		decodeChars(toXorChars("")),     // [28]
		decodeChars(toXorChars("")),     // [29]
		decodeChars(toXorChars("")),     // [30]
		decodeChars(toXorChars("")),     // [31]
		decodeChars(toXorChars("")),     // [32]
		decodeChars(toXorChars("")),     // [33]
		decodeChars(toXorChars("")),     // [34]
		decodeChars(toXorChars("")),     // [35]
		decodeChars(toXorChars("")),     // [36]
		decodeChars(toXorChars("")),     // [37]
		decodeChars(toXorChars("")),     // [38]
		decodeChars(toXorChars("")),     // [39]
		decodeChars(toXorChars("")),     // [40]
		decodeChars(toXorChars("")),     // [41]
		decodeChars(toXorChars("")),     // [42]
		decodeChars(toXorChars("")),     // [43]
	};

    /**
     * Runs once at class initialization, after the table initializer above in textual order, and
     * fills the key-name fields with the same two-step decoding.
     */
    static
    {
        USERSTORE = decodeChars(toXorChars(""));
        ROLESTORE = decodeChars(toXorChars(""));
        HOSTNAME = decodeChars(toXorChars(""));
        PORTNUM = decodeChars(toXorChars(""));
        DATABASENAME = decodeChars(toXorChars(""));
        ROLEONLYDATABASENAME = decodeChars(toXorChars(""));
        DRIVERNAME = decodeChars(toXorChars(""));
        USERNAME = decodeChars(toXorChars(""));
        USERPWD = decodeChars(toXorChars(""));
        USER_IN_DB = decodeChars(toXorChars(""));
        ROLE_IN_DB = decodeChars(toXorChars(""));
        IS_USERPWD_ENCRYPTED = decodeChars(toXorChars(""));
        TOKEN_SERVER_KEY = decodeChars(toXorChars(""));
        TOKEN_LONGTIMEOUT = decodeChars(toXorChars(""));
        TOKEN_SHORTTIMEOUT = decodeChars(toXorChars(""));
        TOKEN_ENABLED = decodeChars(toXorChars(""));
        TOKEN_SERVICE_TYPE = decodeChars(toXorChars(""));
        WS_SHARED_KEY = decodeChars(toXorChars(""));
        WS_TOKENSERVICE_URL = decodeChars(toXorChars(""));
        WS_ARCGIS_SECURITY = decodeChars(toXorChars(""));
    }

    // First step of decoding the string constants: single-character strings get their character flipped
    private static char[] toXorChars(String unencodedString) {
        char[] chars = unencodedString.toCharArray();
        if (chars.length < 2) {
            chars[0] ^= 0x19;
        }
        return chars;
    }

    // Second step of decoding the string constants: XOR with a repeating five-value key
    private static String decodeChars(char[] chars) {
        int i = 0;
        do {
            int key;
            // The key cycles with the position: i = 0 uses 40, 1 uses 42, 2 uses 15, 3 uses 106, 4
            // uses 25, and i = 5 starts again at 40.
            switch (i % 5) {
                case 0:
                    key = 40;
                    break;
                case 1:
                    key = 42;
                    break;
                case 2:
                    key = 15;
                    break;
                case 3:
                    key = 106;
                    break;
                default:
                    key = 25;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        } while (i < chars.length);
        // intern returns the pooled instance, so every decoded constant with the same text is one
        // shared String object.
        return new String(chars).intern();
    }
}
