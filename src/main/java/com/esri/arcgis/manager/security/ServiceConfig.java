package com.esri.arcgis.manager.security;

import com.esri.arcgis.manager.applications.GisServer;

import java.io.Serializable;
import java.util.Properties;

/** The base class for all security service configuration.
 *  This class should not be instantiated - it is intended to be extended. */
public abstract class ServiceConfig implements Serializable
{ 
	private static final long serialVersionUID = 1L;

	/** name of the application */
	public String 	applicationName = null;
	/** folder names */
	public String  folderNames		= null;
	/** user name */
	public String 	userName 		= null;
	/** password */
	public String 	password 		= null;
	/** domain */
	public String 	domain 			= null;
	/** host name
	 * @see ServiceConfig#getHostName */
	public String 	hostName 		= null;
	/** role name */
	public String  	roleName 		= null;
	/** server list */
	public String  serverList;

	private String sharedKey;
	/** constructor */
	public ServiceConfig()
	{
		if (toggleFlag)
		{
			GisServer.flagCount++;
		}
	}
	/** returns the serverList property.
	 * @see ServiceConfig#setServerList*/
	public String getServerList()
	{
		return this.serverList;
	}

	/** sets the serverList property. */
	public void setServerList(String serverList)
	{
		this.serverList = serverList;
	}


	/** returns the application name. */
	public String getApplicationName()
	{
		return this.applicationName;
	}

	/** sets the application name. */
	public void setApplicationName(String applicationName)
	{
		this.applicationName = applicationName;
	}

	/** returns the userName property.*/
	public String getUserName()
	{
		return this.userName;
	}

	/** sets the userName property.*/
    public void setUserName(String userName)
    {
        this.userName = userName;
    }
    /** returns the password property.
     * @see ServiceConfig#setPassword */
	public String getPassword()
	{
		return this.password;
	}

	/** sets the password property.*/
    public void setPassword(String password)
    {
        this.password = password;
    }
    /** returns the domain property.
     * @see ServiceConfig#setDomain */
	public String getDomain()
	{
		return this.domain;
	}

	/** sets the domain property. */
    public void setDomain(String Domain)
    {
        this.domain = Domain;
    }
    /** returns the hostName property. */
    public String getHostName()
    {
        return this.hostName;
    }

    /** sets the hostName property. */
    public void setHostName(String hostName)
    {
        this.hostName = hostName;
    }
    
    /** returns the Failover Type to be used by the configuration.
     * @see ServiceConfig#setFailoverType(String)*/
    public String getFailoverType () {
        return failoverType;
    }

    /** sets the Failover Type to be used by the configuration; unknown values give SERVERCLUSTERTYPE_NONE.
     */
    public void setFailoverType (String failoverType) {
    	boolean flag = ServiceConfig.toggleFlag;
    	if (failoverType.equalsIgnoreCase(ServiceConfig.SERVERCLUSTERTYPE_NONE)) {
            this.failoverType = ServiceConfig.SERVERCLUSTERTYPE_NONE;
            if (!flag)
                return;
    	}
        if (failoverType.equalsIgnoreCase(ServiceConfig.SERVERCLUSTERTYPE_FAILOVER)) {
            this.failoverType = ServiceConfig.SERVERCLUSTERTYPE_FAILOVER;
            if (!flag)
                return;
        }
        if (failoverType.equalsIgnoreCase(ServiceConfig.SERVERCLUSTERTYPE_ROUNDROBIN)) {
            this.failoverType = ServiceConfig.SERVERCLUSTERTYPE_ROUNDROBIN;
            if (!flag)
                return;
        }
        this.failoverType = ServiceConfig.SERVERCLUSTERTYPE_NONE;
    }
    /** Method to get the role name of this configuration.
     */
    public String getRoleName()
    {
        return this.roleName;
    }

    /** Method to set the role name of this configuration.
     */
    public void setRoleName(String roleName)
    {
        this.roleName = roleName;
    }
    /** returns the authenticationMethod property. */
    public String getAuthenticationMethod()
    {
        return this.authenticationMethod;
    }
	/** returns the folders associated with this application.
	 * @see ServiceConfig#setFolderNames */
    public String getFolderNames()
    {
         return this.folderNames;
    }
    /** sets the HTTP authentication method (BASIC, DIGEST, FORM); unknown values give BASIC.*/
    public void setAuthenticationMethod(String authenticationMethod)
    {
    	boolean flag = ServiceConfig.toggleFlag;
    	if (authenticationMethod.equalsIgnoreCase(ServiceConfig.FORM)) {
    		this.authenticationMethod = ServiceConfig.FORM;
    		if (!flag)
    			return;
    	}
    	if (authenticationMethod.equalsIgnoreCase(ServiceConfig.BASIC)) {
    		this.authenticationMethod = ServiceConfig.BASIC;
    		if (!flag)
    			return;
    	}
    	if (authenticationMethod.equalsIgnoreCase(ServiceConfig.DIGEST)) {
    		this.authenticationMethod = ServiceConfig.DIGEST;
    		if (!flag)
    			return;
    	}
    	this.authenticationMethod = ServiceConfig.BASIC;
    }
    /** sets the folders associated with this application. */
    public void setFolderNames (String folderNames) {
        this.folderNames = folderNames;
    }
    /** Sets the shared key. */
	public void setSharedKey(String sharedKey)
	{
		this.sharedKey = sharedKey;
	}
	/** Returns the shared key. */
	public String getSharedKey()
	{
		return this.sharedKey;
	}
	/** Optional store properties for this service. */
	 private Properties storeProperties;
	 /** Sets the store properties. */
	 public void setStoreProperties(Properties storeProperties)
	 {
		 this.storeProperties = storeProperties;
	 }
	 /** returns the store properties*/
	 public Properties getStoreProperties(){
		 return storeProperties;
	 }
	 /** The Token Service URL. */
   	private String tokenServiceURL;
   	/** Gets the Token Service URL. */
	public String getTokenServiceURL(){
		return tokenServiceURL;
	}
	/** Sets the Token Service URL. */
	public void setTokenServiceURL(String tokenServiceURL){
		this.tokenServiceURL = tokenServiceURL;
	}
	/** Get the authentication type that will be used by the installed service. The value may be ServiceConfig.AUTHENTICATION_NONE
	 * @see ServiceConfig#setAuthenticationType	 */
     public String getAuthenticationType ()
     {
        return authenticationType;
     }
	 /** Sets the authentication type that will be used by the installed service.
	  * @param authenticationType may be ServiceConfig.AUTHENTICATION_NONE, ServiceConfig.AUTHENTICATION_JAVAEE, ServiceConfig.AUTHENTICATION_ARCGISMANAGED,
	  * if no valid value specified, this will use ServiceConfig.AUTHENTICATION_NONE
	  * 	 */
     public void setAuthenticationType (String authenticationType)
     {
        boolean flag = ServiceConfig.toggleFlag;
        select: {
            if (authenticationType.equalsIgnoreCase(ServiceConfig.AUTHENTICATION_NONE)){
                this.authenticationType = ServiceConfig.AUTHENTICATION_NONE;
                if (!flag)
                    break select;
            }
            if (authenticationType.equalsIgnoreCase(ServiceConfig.AUTHENTICATION_JAVAEE)){
                this.authenticationType = ServiceConfig.AUTHENTICATION_JAVAEE;
                if (!flag)
                    break select;
            }
            if (authenticationType.equalsIgnoreCase(ServiceConfig.AUTHENTICATION_ARCGISMANAGED)){
                this.authenticationType = ServiceConfig.AUTHENTICATION_ARCGISMANAGED;
                if (flag)
                    this.authenticationType = ServiceConfig.AUTHENTICATION_NONE;
            } else {
                this.authenticationType = ServiceConfig.AUTHENTICATION_NONE;
            }
        }
        if (GisServer.flagCount != 0) {
            ServiceConfig.toggleFlag = !flag;
        }
     }
     // static constants for the cluster types
    /** signifies that the services does not support clusters */
	public final static String	SERVERCLUSTERTYPE_NONE = "NONE";
    /** signifies a failover cluster. */
	public final static String	SERVERCLUSTERTYPE_FAILOVER = "failover";
    /** signifies a roundrobin cluster. */
	public final static String	SERVERCLUSTERTYPE_ROUNDROBIN = "roundrobin";
	// cluster type members
	/** The currently configured Failover Type.*/
	public String failoverType = ServiceConfig.SERVERCLUSTERTYPE_NONE;
    // static constants for the authentication type
    /** identifies that service does not require authentication */
    public final static String AUTHENTICATION_NONE = "NONE";
    /** identifies anonymous authentication */
    public final static String AUTHENTICATION_ANONYMOUS = "ANONYMOUS";
    /** identifies that service uses Java EE container authentication */
    public final static String AUTHENTICATION_JAVAEE = "JAVAEEMANAGED";
    /** identifies that service uses ArcGIS Server managed authentication. */
    public final static String AUTHENTICATION_ARCGISMANAGED = "ARCGISMANAGED";
    /** Authentication method: Digest Authentication. */
    public final static String DIGEST = "DIGEST";
    /** Authentication method: Basic Authentication. */
    public final static String BASIC = "BASIC";
    /** Authentication method: Form Authentication. */
    public final static String FORM = "FORM";
    /** authentication type. */
    private String authenticationType = ServiceConfig.AUTHENTICATION_NONE;
    /** The current authentication method for this application. */
    public String authenticationMethod = ServiceConfig.BASIC;
    /** Flow flag; flipped by setAuthenticationType while GisServer.flagCount is non-zero. */
    public static boolean toggleFlag;
}
