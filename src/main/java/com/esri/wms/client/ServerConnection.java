package com.esri.wms.client;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * <code>ServerConnection</code> connects to a Open Geospatial Consortium
 * compliant Web Map Service (WMS) and is used to perform all required GetMap,
 * GetFeatureInfo and getCapabilities requests.  By inspecting the response
 * to getCapabilities operations, the <code>ServerConnection</code> can be
 * used to obtain available services and their parameters.
 */
public class ServerConnection implements Serializable {

    private static final long serialVersionUID = 1L;
    
    private static final Logger LOGGER =
            Logger.getLogger(ServerConnection.class.getName());


    public static final String SPEC_VER_1_0_0 = "";
    public static final String SPEC_VER_1_1_0 = "";
    public static final String SPEC_VER_1_1_1 = "";
    public static final String SPEC_VER_1_3_0 = "";

    /**
     * Change this ordering to impact which OGC compliant protocols are used first
     */
    public static String[] supportedVersion = {
        SPEC_VER_1_3_0,
        SPEC_VER_1_1_1,
        SPEC_VER_1_1_0,
        SPEC_VER_1_0_0,
    };    //an array of supported revision - the order is important   

 
    /**
     * Provide a character to use in encoding.
     */
    public static String ENCODER_CHAR;

    /**
     * Define a default <code>SpatialReference</code> to be used in all
     * generated maps, feature infos and capabilities requests. The default
     * value is EPGS:4326   
     */
    public static SpatialReference DEFAULT_REF;

    /**
     * Default spatial reference of this connection.
     */
    protected SpatialReference defaultMapRef = DEFAULT_REF;

    private RequestHandler requestHandler = null;
    private String serverURL = null;
    private String exceptionFormat = null;
    private String version = null;
    private String httpReferrer = null;
    private String userName = null;
    private String password = null;

    ArrayList<String> featureInfoFormats = new ArrayList<String>();
    ArrayList<String> mapFormats = new ArrayList<String>();
    ArrayList<String> capabilitiesFormats = new ArrayList<String>();
    ArrayList<String> exceptionFormats = new ArrayList<String>();

	String mapServiceURL = null;
	String featureInfoServiceURL = null;
	String capabilitiesServiceURL = null;

	String serverName = null;
	String serverTitle = null;
	String serverAbstract = null;

    /**
     * Parsed capabilities response of the server.
     */
	Map capabilities = null;

    /**
     * Counter raised by the handler constructor when
     * <code>SpatialReference.enabled</code> is set.
     */
    public static int callCount = 0;

    static {
        // Decode the encoder character
        char[] chars = "".toCharArray();
        for (int i = 0; i < chars.length; i++) {
            switch (i % 5) {
                case 0:
                    chars[i] ^= 119;
                    break;
                case 1:
                    chars[i] ^= 4;
                    break;
                case 2:
                    chars[i] ^= 13;
                    break;
                case 3:
                    chars[i] ^= 24;
                    break;
                default:
                    chars[i] ^= 108;
            }
        }
        ENCODER_CHAR = new String(chars).intern();
        DEFAULT_REF = SpatialReference.EPSG4326;
    }

    /**
     * Default constructor - the URL and version must be configured later
     */
    public ServerConnection() {
        initRequestHandler();
    }

    /**
     * Creates a new <code>ServerConnection</code>. Provides a url relative to a
     * valid WMS.  An attempt will be made to connect using each supported
     * server version in turn.
     *
     * @param url A <code>String</code> representing the url of a WMS.
     *
     * @throws ServiceException A <code>ServiceException</code> is raised when a
     *         connection cannot be made using the url.
     * @throws IOException      A <code>Exception</code> is raised when the response
     *         from the server is invalid.
     */
    public ServerConnection(String url)
            throws ServiceException, IOException {

        this(url, null);
    }

    /**
     * Creates a new <code>ServerConnection</code>. Provides a url relative to a
     * valid WMS and a specific WMS version.  An attempt will be made to connect
     * using the specified WMS version.
     *
     * @param url A <code>String</code> representing the url of a WMS.
     * @param version This will usually be <code>null</code>, in which case an
     *        atempt will be made to connect using each supported version in turn.
     *        If a specific version is used and successfully connected with,
     *        all future server requests will use that version level, else an
     *        <code>UnsupportedOperationException</code> is raised.
     *
     * @throws ServiceException  A <code>ServiceException</code> is raised when a
     *         connection cannot be made using the uri.
     * @throws IOException       A <code>Exception</code> is raised when the response
     *         from the server is invalid.
     * @throws UnsupportedOperationException  Raised when no capabilities
     *         could be obtained for the requested version.
     */
    public ServerConnection(String url, String version)
            throws ServiceException, IOException {

        initRequestHandler();
        connect(url, version);
    }

    /**
     * Creates a new <code>ServerConnection</code>. Provides a url relative to a
     * valid WMS and a specific WMS version.  An attempt will be made to connect
     * using the specified WMS version.
     *
     * @param url A <code>String</code> representing the url of a WMS.
     * @param version This will usually be <code>null</code>, in which case an
     *        atempt will be made to connect using each supported version in turn.
     *        If a specific version is used and successfully connected with,
     *        all future server requests will use that version level, else an
     *        <code>UnsupportedOperationException</code> is raised.
     * @param handler   A <code>RequestHandler</code> used to format requests to be
     *        sent to the WMS server.
     *
     * @throws ServiceException  A <code>ServiceException</code> is raised when a
     *         connection cannot be made using the uri.
     * @throws IOException       A <code>Exception</code> is raised when the response
     *         from the server is invalid.
     * @throws UnsupportedOperationException  Raised when no capabilities
     *         could be obtained for the requested version.
     */
    public ServerConnection(String url, String version, RequestHandler handler)
            throws ServiceException, IOException {

        int x = callCount;
        setRequestHandler(handler);
        connect(url, version);
        if (SpatialReference.enabled) {
            x++;
            callCount = x;
        }
    }

	public void connect(String url, String requestedVersion) throws IOException {

        int x = callCount;
		this.serverURL = url;
		mapServiceURL = this.serverURL;
		capabilitiesServiceURL = this.serverURL;
		featureInfoServiceURL = this.serverURL;

		if (requestedVersion != null) {
			for (String version : supportedVersion) {
				if (requestedVersion.equals(version)) {
					setServerVersion(version);
					capabilities = buildCapabilities();
                    if(x == 0)
                        break;
				}
                if(x != 0)
                    break;
			}
			if (capabilities == null) {
				throw new UnsupportedOperationException(requestedVersion);
            }
		}
		else {
			//First successful "Caps" request starts the party
			for (String version : supportedVersion) {
				try {
					setServerVersion(version);
					capabilities = buildCapabilities();
					if (capabilities != null && x == 0) {
                        break;
                    }
				} catch (RuntimeException e) {
					LOGGER.config(e.toString());
                }
                if(x != 0)
			        break;
			}
			if (capabilities == null) {
				throw new UnsupportedOperationException(url);
            }
		}
	}

	private Map buildCapabilities() throws ServiceException, IOException {
		String requestString = requestHandler.createGetCapsRequest().toRequestString();
		InputStream inputStream = requestHandler.getCapabilities(requestString);
		return requestHandler.parseCapabilitiesResponse(inputStream);
	}

    /**
     * Initialization method. Sets up the request handler.
     */
    private void initRequestHandler() {
        try {
            requestHandler = RequestHandler.getDefaultInstance();
            requestHandler.setServer(this);
		} catch (Exception e) {
            throw new ServiceException(e.toString());
        }
    }

    public void setRequestHandler(RequestHandler requestHandler){
        this.requestHandler = requestHandler;
        this.requestHandler.setServer(this);
    }

	public List<String> getCapabilitiesFormats() {
		return this.capabilitiesFormats;
	}

	public List<String> getFeatureInfoFormats() {
		return this.featureInfoFormats;
	}

	public List<String> getMapFormats() {
		return this.mapFormats;
	}

	public String getServerAbstract() {
		return serverAbstract;
	}

	public String getServerName() {
		return serverName;
	}

	public String getServerTitle() {
		return serverTitle;
	}

	public String getServerVersion() {
		return this.version;
	}

	public String getVersion() {
		return this.version;
	}

    public String getServerURL() {
        return this.serverURL;
    }

	public String getExceptionFormat() {
		return exceptionFormat;
	}

    public void setExceptionFormat(String exceptionFormat) {
        this.exceptionFormat = exceptionFormat;
	}

	public List<String> getExceptionFormats() {
		return this.exceptionFormats;
	}

	public String getFeatureInfoServiceURL() {
		return this.featureInfoServiceURL;
	}

	public String getMapServiceURL() {
		return this.mapServiceURL;
	}

	public String getCapabilitiesServiceURL() {
		return this.capabilitiesServiceURL;
	}

    protected void setServerVersion(String version) {
        LOGGER.info(version);
        this.version = version;
    }

    /**
     * Set the http referrer.
     * @param httpReferrer
     */
    public void setHttpReferrer(String httpReferrer) {
        this.httpReferrer = httpReferrer;
    }

    /**
     * Get the http referrer.
     * @return
     */
    public String getHttpReferrer() {
        return this.httpReferrer;
    }

    /**
     * Builds a request URL from a service URL and a request string.
     * @param handle The service URL, or <code>null</code> to use the server URL.
     * @param requestString The request parameters to append.
     * @return The complete request URL.
     */
    String buildURL(String handle, String requestString) {

        int x = callCount;
        String tmpURL = handle;
        if (tmpURL == null) {
            tmpURL = getServerURL() +
                    (getServerURL().indexOf("") > -1 ? "" : "");
            if(x!=0) 
                tmpURL = tmpURL +
                    (tmpURL.indexOf("") > -1 ? "" : "");
        }
        else {
            tmpURL = tmpURL  + (tmpURL.indexOf("") > -1 ? "" : "");
        }
        if (tmpURL.substring(tmpURL.indexOf("") + 1).length() > 0 && !tmpURL.endsWith("")) {
            tmpURL = tmpURL + "" + requestString;
            if(x==0) {
                LOGGER.info(tmpURL);
                return tmpURL;
            }
        }
        tmpURL = tmpURL + requestString;
        LOGGER.info(tmpURL);
        return tmpURL;
    }

	String getMapURL(Map requestParams, String format) {
		return buildURL(getMapServiceURL(), getRequestHandler().createGetMapRequest(requestParams, format).toRequestString());
	}

    /**
     * Get a handle to the default <code>RequestHandler</code>.
     * @return The default <code>RequestHandler</code> for the <code>ServerConnection</code>
     */
    public RequestHandler getRequestHandler() {
        if(requestHandler == null){
            initRequestHandler();
        }
        return requestHandler;
    }

    /**
     * Get the default Logger level.
     * @return
     */
    public static Level getLoggerLevel() {
        return Logger.getLogger(ServerConnection.class.getPackage().getName()).getLevel();
    }

    /**
     * Adjust the default Logger level.
     * @param level 
     */
    public static void setLoggerLevel(Level level) {
        Logger.getLogger(ServerConnection.class.getPackage().getName()).setLevel(level);
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
