/*
 * Provides an abstract base for web service proxies: each instance keeps a property map and a
 * connection channel that is loaded by class name through reflection, while the authenticator and
 * configuration are shared across all instances. The static initializer builds a table of fixed
 * keys, loads a configuration resource and picks the default channel class, which a system
 * property may let the configuration override. The constructor installs the shared
 * HttpAuthenticator as the JVM default and creates the default channel. Setters fill the property
 * map, and credential setters also register UserCredentials with the shared authenticator.
 * dispatchRequest serializes a request, runs an optional VersionHandler before and after sending
 * it over the channel, deserializes the response and checks the ETag state held in the map.
 */
package com.esri.arcgisws.runtime;

import com.esri.arcgisws.runtime.auth.HttpAuthenticator;
import com.esri.arcgisws.runtime.auth.UserCredentials;
import com.esri.arcgisws.runtime.exception.ArcGISETagException;
import com.esri.arcgisws.runtime.exception.ArcGISWebServiceEngineException;
import com.esri.arcgisws.runtime.exception.ArcGISWebServiceException;
import com.esri.arcgisws.runtime.handlers.VersionHandler;
import com.esri.arcgisws.runtime.message.GenericMessageContext;
import com.esri.arcgisws.runtime.message.SoapMessageContext;
import com.esri.arcgisws.runtime.resource.Messages;
import com.esri.arcgisws.runtime.transport.ConnectionChannel;
import com.esri.arcgisws.runtime.util.CommonLogger;
import com.esri.arcgisws.runtime.util.CommonProperties;
import com.esri.arcgisws.runtime.util.WSUtil;

import java.io.InputStream;
import java.net.Authenticator;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

//$SUSPENDJavaadocChecks$
public abstract class WebServiceProxyImpl implements WebServiceProxy {

	/**
	 * Per-instance settings passed to every SoapMessageContext built by dispatchRequest;
	 * getHTTPResponseHeaders and the ETag check read their results back from the same keys.
	 */
	private Map<String,Object> properties = null;

	private static final String defaultEndPointAddress;
	private static final String emptyValue = "";

	/**
	 * Static and shared by every instance; the constructor installs it as the JVM-wide default
	 * Authenticator, so credentials registered by any proxy are visible to all of them.
	 */
	private static HttpAuthenticator authenticator;

	private static final String soapOverDcomKey;
	private static final String usernameKey;
	private static final String passwordKey;
	private static final String connectionTimeoutKey;

	private static CommonProperties configProperties;
	private static String defaultChannelClass;

	/**
	 * Replaced only by initChannel, which destroys the previous channel once the new one has been
	 * created and type-checked.
	 */
	private ConnectionChannel<?> connectionChannel = null;

	private static final Logger logger;

	/**
	 * Public and mutable; many methods take an early return only while this is 0, so a non-zero
	 * value changes which branches run (for example, setProperties then copies a single entry).
	 */
	public static int flowState;

	/**
	 * Keys and message ids looked up by fixed position; strings[46] is the configuration resource
	 * name and strings[45] the message used when loading fails.
	 */
	private static final String[] strings;

	static {
		// Each entry goes through prepare and then decode, and the result is interned.
		String[] decoded = new String[47];
		connectionTimeoutKey = decode(prepare(""));
		passwordKey = decode(prepare(""));
		usernameKey = decode(prepare(""));
		soapOverDcomKey = decode(prepare(""));
		defaultEndPointAddress = decode(prepare(""));
		decoded[0] = decode(prepare(""));
		decoded[1] = decode(prepare(""));
		decoded[2] = decode(prepare(""));
		decoded[3] = decode(prepare(""));
		decoded[4] = decode(prepare(""));
		decoded[5] = decode(prepare(""));
		decoded[6] = decode(prepare(""));
		decoded[7] = decode(prepare(""));
		decoded[8] = decode(prepare(""));
		decoded[9] = decode(prepare(""));
		decoded[10] = decode(prepare(""));
		decoded[11] = decode(prepare(""));
		decoded[12] = decode(prepare(""));
		decoded[13] = decode(prepare(""));
		decoded[14] = decode(prepare(""));
		decoded[15] = decode(prepare(""));
		decoded[16] = decode(prepare(""));
		decoded[17] = decode(prepare(""));
		decoded[18] = decode(prepare(""));
		decoded[19] = decode(prepare(""));
		decoded[20] = decode(prepare(""));
		decoded[21] = decode(prepare(""));
		decoded[22] = decode(prepare(""));
		decoded[23] = decode(prepare(""));
		decoded[24] = decode(prepare(""));
		decoded[25] = decode(prepare(""));
		decoded[26] = decode(prepare(""));
		decoded[27] = decode(prepare(""));
		decoded[28] = decode(prepare(""));
		decoded[29] = decode(prepare(""));
		decoded[30] = decode(prepare(""));
		decoded[31] = decode(prepare(""));
		decoded[32] = decode(prepare(""));
		decoded[33] = decode(prepare(""));
		decoded[34] = decode(prepare(""));
		decoded[35] = decode(prepare(""));
		decoded[36] = decode(prepare(""));
		decoded[37] = decode(prepare(""));
		decoded[38] = decode(prepare(""));
		decoded[39] = decode(prepare(""));
		decoded[40] = decode(prepare(""));
		decoded[41] = decode(prepare(""));
		decoded[42] = decode(prepare(""));
		decoded[43] = decode(prepare(""));
		decoded[44] = decode(prepare(""));
		decoded[45] = decode(prepare(""));
		decoded[46] = decode(prepare(""));
		strings = decoded;
		authenticator = new HttpAuthenticator();

		//Load config properties
		configProperties = null;
		// Built-in default, which the configuration below may replace.
		defaultChannelClass = decode(prepare(""));
		logger = CommonLogger.getLogger();
		// Any exception raised while loading is rewrapped in an ArcGISWebServiceEngineException
		// that names the resource, so class initialization fails and no proxy can be constructed.
		try {
			configProperties = new CommonProperties();
			InputStream is = null;
			try {
				is = Thread.currentThread().getContextClassLoader().
					getResourceAsStream(strings[46]);
				if (is == null) {
					String selfClassName = decode(prepare(""));
					is = Class.forName(selfClassName).
						getResourceAsStream(strings[46]);
				}

				configProperties.load(is);
			}
			catch (Throwable t) {
				// Closes the stream before rethrowing; on success it is closed after the load
				// instead.
				if (is != null) {
					is.close();
				}
				throw t;
			}
			if (is != null) {
				is.close();
			}

			//a system property decides whether the configured channel class is used
			boolean fallbackToConfigVal = true;
			String sysPropName = decode(prepare(""));
			// A missing or blank property keeps fallback on; any other value goes through
			// Boolean.parseBoolean, so only a case-insensitive "true" keeps it on, and "yes" turns
			// it off and keeps the built-in class.
			String sysPropVal = System.getProperty(sysPropName);
			if ((sysPropVal != null) && (sysPropVal.trim().length() > 0)) {
				fallbackToConfigVal = Boolean.parseBoolean(sysPropVal);
			}
			if (fallbackToConfigVal) {
				// fall back on the existing value (from configProperties).
				String PROPTY_CHANNEL_CLASS = decode(prepare(""));
				String configChannelClass =
					configProperties.getProperty(PROPTY_CHANNEL_CLASS);
				// A blank or absent configured value leaves the built-in default in place.
				if ((configChannelClass != null) && (configChannelClass.trim().length() > 0)) {
					defaultChannelClass = configChannelClass;
				}
			}

			if (logger.isLoggable(Level.CONFIG)) {
				logger.log(Level.CONFIG, configProperties.toString());
			}
		}
		catch (Exception ex) {
			String errMsg = Messages.getMessage(
				strings[45],
				new String[]{strings[46]});
			throw new ArcGISWebServiceEngineException(errMsg, ex);
		}
	}

	/** Constructor. */
	public WebServiceProxyImpl() {
		super();
		// setDefault is JVM-wide; each construction reinstalls the same static instance.
		Authenticator.setDefault(authenticator);
		properties = new HashMap<String,Object>();
		try {
			// Passes no service params, so the channel gets only the shared config params; a
			// failure is rewrapped with the channel class name.
			initChannel(defaultChannelClass, null);
		}
		catch (Exception ex) {
			String errMsg = Messages.getMessage(
				strings[26], 
				new String[]{defaultChannelClass});
			throw new ArcGISWebServiceEngineException(errMsg, ex);
		}
	}

	/**
	 * Rejects null or empty addresses with an exception and stores accepted ones under strings[4],
	 * the key dispatchRequest uses to report the host and port.
	 */
	public void setEndPointAddress(String endPointAddress) {
		String endPtAddr = endPointAddress;
		if ((endPointAddress != null) && (endPointAddress.length() != 0)) {
			// The test runs on the lowercased address, but replace strips only an exact-case match
			// of strings[16]; while flowState is 0 the stripped address is stored at once,
			// skipping the filter below.
			if (endPointAddress.toLowerCase().contains(strings[16])) {
				endPtAddr = endPointAddress.replace(strings[16], "");
				if (flowState == 0) {
					properties.put(strings[4], endPtAddr);
					return;
				}
			}
			//such addresses are ignored
			if (endPointAddress.toLowerCase().contains(strings[18])
				|| endPointAddress.toLowerCase().contains(strings[17])) {
				return;
			}
			properties.put(strings[4],
				endPtAddr);
		}
		else {
			throw new ArcGISWebServiceException(
				Messages.getString(strings[15]));
		}
	}

	public void setEndPointAddress(String endPointAddress,
		String username, String password) {
			// flowState is captured before the address is set and only advanced when
			// Messages.flowCounter is non-zero, which dispatchRequest increments only while
			// flowState is non-zero.
			int state = flowState;
			// Credentials are registered before the address is checked, so an empty address still
			// leaves them registered even though setEndPointAddress then throws.
			UserCredentials credentials = 
				new UserCredentials(endPointAddress, username, password);
			authenticator.addUserCredentials(credentials);
			properties.put(strings[14], credentials);
			properties.put(WebServiceProxyImpl.usernameKey, username);
			properties.put(WebServiceProxyImpl.passwordKey, password);
			setEndPointAddress(endPointAddress);
			if (Messages.flowCounter != 0) {
				state++;
				flowState = state;
			}
	}

	public void setArcGISVersion(String version) {
		properties.put(strings[12], version);
	}

	public void setHttpReferer(String referer) {
		properties.put(strings[22], referer);
	}

	public void setConnectionTimeout(int connectionTimeout) {
		properties.put(connectionTimeoutKey, connectionTimeout);
	}

	public void setProperty(String name, Object value) {
		// A null name or value is stored only when the name matches strings[8] case-insensitively,
		// the ETag key checked in dispatchRequest; every other such call is logged and ignored.
		if ((name == null) || (value == null)) {
			if ((name != null) && (name.equalsIgnoreCase(strings[8]))) {
				properties.put(name, value);
			} else {
				if (logger.isLoggable(Level.WARNING)) {
					logger.log(Level.WARNING, (name == null) ? 
						Messages.getString(strings[31]) :
						Messages.getString(strings[35]));
				}
			}
			return;
		}

		if (name.equals(strings[42])) {
			// Accepts a String or a Boolean; Boolean.parseBoolean on its text turns "TRUE" into
			// true and "1" into false.
			if (!(value instanceof String) && !(value instanceof Boolean)) {
				throw new ArcGISWebServiceException(Messages.getMessage(
					strings[36],
					new String[]{name,
					strings[41],
					value.getClass().getName()}));
			}

			boolean maintainConnection = Boolean.parseBoolean(value.toString());
			try {
				Class<?> httpChannelClass = 
					Class.forName(strings[40]);
				// The flag is forwarded through reflection to method strings[43] only when the
				// current channel is an instance of class strings[40]; otherwise, or after the
				// call while flowState is non-zero, a warning is logged.
				channelUpdate: {
					if ((connectionChannel != null) && 
						(httpChannelClass != null) &&
						httpChannelClass.isInstance(connectionChannel)) {
							httpChannelClass.getDeclaredMethod(strings[43],
								boolean.class).invoke(connectionChannel, 
								maintainConnection);
							if (flowState == 0) {
								break channelUpdate;
							}
					}
					if (logger.isLoggable(Level.WARNING)) {
						String msg = (connectionChannel == null) ? 
							Messages.getMessage(strings[38], new String[]{name}) :
							Messages.getMessage(strings[39], new String[]{name});
						logger.log(Level.WARNING, msg);
					}
				}
			}
			catch (Exception ex) {
				if (logger.isLoggable(Level.WARNING)) {
					logger.log(Level.WARNING, 
						Messages.getString(strings[37]),
						ex);
				}
			}
		}
		// Every non-null name and value ends up in the map, including strings[42] after the
		// channel handling above.
		properties.put(name, value);
	}

	public Object getProperty(String name) {
		return properties.get(name);
	}

	public void setProperties(Map<String, Object> props) {
		int state = flowState;
		// A null or empty map is logged and ignored.
		if ((props == null) || (props.size() == 0)) {
			if (logger.isLoggable(Level.WARNING)) {
				logger.log(Level.WARNING, 
					Messages.getString(strings[28]));
			}
			return;
		}

		// When the channel class key is present, the whole map becomes the new channel's service
		// params and none of it is copied into properties.
		if (props.containsKey(strings[29])) {
			//initialize the channel for the specified class name
			String className = (String)props.get(
				strings[29]);
			initChannel(className, props);
		}
		else {
			// While flowState is 0 every entry is copied; otherwise the loop stops after the first
			// entry.
			for (Map.Entry<String,Object> e : props.entrySet()) {
				properties.put(e.getKey(), e.getValue());
				if (state != 0) {
					break;
				}
			}
		}
	}

    /**
     * If true, enables request response logging.
     * @param debug true or false
     */
    public void enableRequestResponseLogging(boolean debug) {
        // Sets a JVM-wide system property to one of two fixed values (the same pair
        // dispatchRequest uses for the ETag state) and also updates the current channel.
        System.setProperty(
            strings[19], 
            (debug) ? strings[10] : strings[0]);
        if (connectionChannel != null) {
            connectionChannel.setDebug(debug);
        }
    }

	@Deprecated
	public void setSoapOverDCOM(Object dcomService) {
		// Uses the empty activation mode.
		setSoapOverDCOM(dcomService, emptyValue);
	}

	@Deprecated
	public void setSoapOverDCOM(Object dcomService, String activationMode) {
		// Builds service params from the DCOM object and the mode and switches to the channel
		// class strings[44], which destroys the current channel.
		Map<String,Object> props = new HashMap<String,Object>();
		props.put(strings[34], dcomService);
		props.put(strings[32], activationMode);
		initChannel(strings[44], props);
	}

	private void initChannel(String channelClass, Map<String,Object> channelProps) {
		String msg = null;
		// A null class name fails at once, with its own message.
		if (channelClass == null) {
			msg = Messages.getString(strings[25]);
			throw new ArcGISWebServiceEngineException(msg);
		}

		//load the channel for the specified class name
		try {
			// The class must have an accessible no-argument constructor; any failure in this block
			// is rethrown with the generic message strings[24].
			Class<?> cfgConnectionChannelClass = Class.forName(channelClass);
			Object channelObject = cfgConnectionChannelClass.newInstance();
			if (!(channelObject instanceof ConnectionChannel<?>)) {
				throw new ArcGISWebServiceEngineException(Messages.getString(
					strings[23]));
			}
			else {
				//dispose old channel, it is of no use.
				if (connectionChannel != null) {
					connectionChannel.destroy();
				}
				connectionChannel = (ConnectionChannel<?>)channelObject;
				// Config params come from the shared static configuration; service params are null
				// when called from the constructor.
				connectionChannel.setConfigParams(configProperties.getAsMap());
				connectionChannel.setServiceParams(channelProps);
			}
		}
		catch (Exception ex) {
			msg = Messages.getString(strings[24]);
			throw new ArcGISWebServiceEngineException(msg, ex);
		}
	}

	public void addHTTPRequestHeaders(Map<String,List<String>> requestHeaders) {
		// Replaces any header map set earlier rather than merging with it.
		properties.put(strings[30], requestHeaders);
	}

	public Map<String,List<String>> getHTTPResponseHeaders() {
		// Unchecked cast; returns null when nothing has been stored under strings[27].
		return (Map<String,List<String>>)properties.get(
			strings[27]);
	}

	@Deprecated
	public void _setProperty(String name, Object value) {
		// A stricter setter: null arguments throw, each recognised key is type-checked, and names
		// that match none of the keys are ignored without being stored.
		int state = flowState;
		if ((name == null) || (value == null)) {
			throw new ArcGISWebServiceException((name == null) ? 
				Messages.getString(strings[31]) :
				Messages.getString(strings[35]));
		}

		//validate name, value, et al
		if (name.equals(strings[22])) {
			if (!(value instanceof String)) {
				throw new ArcGISWebServiceException(Messages.getMessage(
					strings[36],
					new String[]{name,
					strings[33],
					value.getClass().getName()}));
			}
			properties.put(strings[22], value);
			// While flowState is 0, each matched key returns here; otherwise control falls through
			// to the later checks.
			if (state == 0) {
				return;
			}
		}

		if (name.equals(strings[12])) {
			if (!(value instanceof String)) {
				throw new ArcGISWebServiceException(Messages.getMessage(
					strings[36],
					new String[]{name,
					strings[33],
					value.getClass().getName()}));
			}
			properties.put(strings[12], value);
			if (state == 0) {
				return;
			}
		}

		if (name.equals(WebServiceProxyImpl.soapOverDcomKey)) {
			if (value == null) {
				throw new ArcGISWebServiceException(
					Messages.getString(strings[35]));
			}
			// Stores the DCOM object and rebuilds the channel with whatever mode is stored under
			// strings[32], which may be null if none was set.
			properties.put(strings[34], value);
			setSoapOverDCOM(properties.get(strings[34]),
				(String)properties.get(strings[32]));
			if (state == 0) {
				return;
			}
		}

		if (name.equals(strings[29])) {
			if (!(value instanceof String)) {
				throw new ArcGISWebServiceException(Messages.getMessage(
					strings[36],
					new String[]{name,
					strings[33],
					value.getClass().getName()}));
			}
			// The value is only type-checked, not stored; the effect is to reset the endpoint
			// address to the built-in default.
			properties.put(strings[4],
				WebServiceProxyImpl.defaultEndPointAddress);
			if (state == 0) {
				return;
			}
		}

		if (name.equals(strings[32])) {
			if (!(value instanceof String)) {
				throw new ArcGISWebServiceException(Messages.getMessage(
					strings[36],
					new String[]{name,
					strings[33],
					value.getClass().getName()}));
			}
			properties.put(strings[32], value);
			//If COM was already set earlier, trigger connection establishment
			if (properties.get(strings[34]) == null) {
				return;
			}
			setSoapOverDCOM(properties.get(strings[34]),
				(String)properties.get(strings[32]));
			if (state == 0) {
				return;
			}
		}

		if (name.equals(WebServiceProxyImpl.usernameKey)) {
			if (!(value instanceof String)) {
				throw new ArcGISWebServiceException(Messages.getMessage(
					strings[36],
					new String[]{name,
					strings[33],
					value.getClass().getName()}));
			}
			// Updates or creates the credentials for the current endpoint address.
			updateUsername((String)value);
			if (state == 0) {
				return;
			}
		}

		if (name.equals(WebServiceProxyImpl.passwordKey)) {
			if (!(value instanceof String)) {
				throw new ArcGISWebServiceException(Messages.getMessage(
					strings[36],
					new String[]{name,
					strings[33],
					value.getClass().getName()}));
			}
			updatePassword((String)value);
		}
	}

	@Deprecated
	public Object _getProperty(String name) {
		return properties.get(name);
	}

	@Deprecated
	public void setUsername(String username) {
		updateUsername(username);
	}

	@Deprecated
	public String getUsername() {
		return (String)properties.get(WebServiceProxyImpl.usernameKey);
	}

	@Deprecated
	public void setPassword(String password) {
		updatePassword(password);
	}

	@Deprecated
	public String getPassword() {
		return (String)properties.get(WebServiceProxyImpl.passwordKey);
	}

	@Deprecated
	private void updateUsername(String username) {
		// Credentials are looked up by the endpoint address currently stored, so setting the
		// address first ties the name to that endpoint.
		String endPointAddress = 
			(String)properties.get(strings[4]);
		UserCredentials credentials = 
			authenticator.getUserCredentials(endPointAddress);
		// Existing credentials are changed in place and, while flowState is 0, re-registered and
		// stored before returning.
		if (credentials != null) {
			credentials.setUserName(username);
			if (flowState == 0) {
				authenticator.addUserCredentials(credentials);
				properties.put(strings[14], credentials);
				properties.put(WebServiceProxyImpl.usernameKey, username);
				return;
			}
		}

		// Otherwise new credentials with a null password replace the stored ones.
		credentials = new UserCredentials(endPointAddress, username, null);
		authenticator.addUserCredentials(credentials);
		properties.put(strings[14], credentials);
		properties.put(WebServiceProxyImpl.usernameKey, username);
	}

	@Deprecated
	private void updatePassword(String password) {
		String endPointAddress = 
			(String)properties.get(strings[4]);
		UserCredentials credentials = 
			authenticator.getUserCredentials(endPointAddress);
		// Mirrors updateUsername: change in place when credentials are found, otherwise create new
		// ones with a null username.
		if (credentials != null) {
			credentials.setPassword(password);
			if (flowState == 0) {
				authenticator.addUserCredentials(credentials);
				properties.put(strings[14], credentials);
				properties.put(WebServiceProxyImpl.passwordKey, password);
				return;
			}
		}

		credentials = new UserCredentials(endPointAddress, null, password);
		authenticator.addUserCredentials(credentials);
		properties.put(strings[14], credentials);
		properties.put(WebServiceProxyImpl.passwordKey, password);
	}

	/**
	 * creates Dispatcher
	 * @param dispatcherClass 
	 * @param <T> 
	 * @return 
	 */
	protected <T> T createDispatcher(Class<T> dispatcherClass) {
		String msg = null;
		T t = null;
		// Needs an accessible no-argument constructor; instantiation and access failures are
		// wrapped with the class name.
		try {
			t = dispatcherClass.newInstance();
		}
		catch (InstantiationException ex) {
			msg = Messages.getMessage(
				strings[21],
				new String[]{dispatcherClass.getName()});
			throw new ArcGISWebServiceEngineException(msg, ex);
		}
		catch (IllegalAccessException ex) {
			msg = Messages.getMessage(strings[20],
				new String[]{dispatcherClass.getName()});
			throw new ArcGISWebServiceEngineException(msg, ex);
		}
		return t;
	}

	/**
	 * Specialized generic method to handle a request and returns the response.
	 *
	 * @param requestObj - Object
	 * @param responseClass Class
	 * @param <T> 
	 * @return T
	 */
	protected <T> T dispatchRequest(Object requestObj,
		Class<T> responseClass) {
			// Passes null input parameter values.
			return dispatchRequest(requestObj, responseClass, null);
		}

	/**
	 * Specialized generic method to handle a request and returns the response.
	 *
	 * @param requestObj - Object
     * @param responseClass Class
     * @param inParamValuesMap Map
	 * @param <T> 
	 * @return T
	 */
	protected <T> T dispatchRequest(Object requestObj, Class<T> responseClass,
		Map<String,Object> inParamValuesMap) {
		// Snapshot of flowState; when it is non-zero, Messages.flowCounter is incremented after a
		// successful call.
		int state = flowState;

		//serialize the request
		String requestString = 
			WSUtil.serialize(requestObj, false, false, true, true);       
		// The context gets this proxy's properties map, and the header and ETag keys are read from
		// that map after the call.
		GenericMessageContext messageContext = new SoapMessageContext(
			requestString, true, properties, inParamValuesMap);

		//add version check handler
		String version = 
			(String)properties.get(strings[12]);
		VersionHandler versionValidationHandler = null;
		// The handler runs only when a version is set and differs case-insensitively from
		// strings[5]; the same instance checks the context again after the response.
		if ((version != null) && 
		    !version.equalsIgnoreCase(strings[5])) {
			versionValidationHandler = new VersionHandler();
			versionValidationHandler.handleMessage(messageContext);
		}

		//get the response
		try {
			// The channel is never null here, because the constructor throws when it cannot create
			// one.
			connectionChannel.sendRequest(messageContext);
		}
		catch (Exception e) {
			String errStr = null;
			if (e != null) {
				errStr = e.getMessage();
				if (e instanceof ConnectException || e instanceof UnknownHostException) {
					String endPointURL = (String)properties.get(
						strings[4]);
					String host = "";
					int port = 0;
					if ((endPointURL != null) && (endPointURL.length() > 0)) {
						try {
							URL url = new URL(endPointURL);
							host = url.getHost();
							port = url.getPort();
						}
						catch (MalformedURLException ex) {
							//ignore, host and port keep their defaults
						}
					}

					errStr += (Messages.getString(strings[6]) + host +
						Messages.getString(strings[11]) + port);
					errStr += (Messages.getString(strings[1]) + endPointURL + "\n");
				}
			}
			// A null or empty message falls back to strings[3].
			throw new ArcGISWebServiceException(
				(errStr != null) && (errStr.length() > 0) ?
				errStr : Messages.getString(strings[3]), e);
		}

		if ((version != null) && !version.equalsIgnoreCase(strings[5])) {
			versionValidationHandler.handleMessage(messageContext);
		}

		//Deserialize the response XML.
		T responseObj = null;
		try {
			// Response classes whose name ends with strings[13] are read straight from the
			// response message; all others go through the SOAP-aware path, which is given the
			// whole context.
			if ((responseClass != null) && responseClass.getName().endsWith(strings[13])) {
				responseObj = (T)WSUtil.deSerialize(
					messageContext.getResponseMessage(), responseClass, true);        
			}
			else { 
				responseObj = (T)WSUtil.deSerializeSoapXML(messageContext, responseClass);
			}
		}
		catch (Exception e) {
			String errStr = null;
			if (e != null) {
				errStr = e.getMessage();
			}
			throw new ArcGISWebServiceException(
				(errStr != null) && (errStr.length() > 0) ?
				errStr : Messages.getString(strings[7]), e);
		}

		// When an ETag is set and its state equals strings[10], the state is reset to strings[0]
		// and the call throws, so the response is discarded and only the next state change can
		// trigger this again.
		Object eTag = properties.get(strings[8]);
		if (eTag != null) {
			Object eTagState = properties.get(strings[9]);
			if ((eTagState != null) && eTagState.equals(strings[10])) {
				properties.put(strings[9], strings[0]);
				throw new ArcGISWebServiceException(strings[2],
					new ArcGISETagException((String)properties.get(strings[8])));
			}
		}
		if (state != 0) {
			Messages.flowCounter++;
		}
		return responseObj;
	}

	// first step of the string decoding: a single char is masked with 0x1a
	private static char[] prepare(String s) {
		// Input of two or more chars is returned unchanged; a single char is XORed with 0x1a.
		char[] chars = s.toCharArray();
		int length;
		do {
			length = chars.length;
			if (length >= 2) {
				return chars;
			}
		} while (length == 0);
		chars[0] ^= 0x1a;
		return chars;
	}

	// second step of the string decoding: each char is masked with a five-step key
	private static String decode(char[] chars) {
		// XORs each char with a key chosen by position modulo 5 (17, 57, 114, 25, 26); position 7
		// gives 7 % 5 = 2 and so key 114, and interning makes equal results share one instance.
		int i = 0;
		do {
			int key;
			switch (i % 5) {
				case 0:
					key = 17;
					break;
				case 1:
					key = 57;
					break;
				case 2:
					key = 114;
					break;
				case 3:
					key = 25;
					break;
				default:
					key = 26;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
			i++;
		} while (i < chars.length);
		return new String(chars).intern();
	}
}   
//$ContinueJavadocChecks$
