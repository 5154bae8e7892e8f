/*
 * Declares the calls a SOAP client proxy offers: setting its endpoint, optionally with a user name
 * and password, the service version, the referer, the connection timeout, named properties, DCOM
 * transport and HTTP headers. Request and response headers are maps from a header name to a list
 * of values.
 */
package com.esri.arcgisws.runtime;

import java.util.List;
import java.util.Map;

/** A SOAP service client: endpoint, login, call properties and HTTP headers of its calls. */
public interface WebServiceProxy {
	void setEndPointAddress(String endPointAddress);

	void setEndPointAddress(String endPointAddress, String username, String password);

	void setArcGISVersion(String version);

	void setHttpReferer(String referer);

	void setConnectionTimeout(int connectionTimeout);

	void setProperty(String name, Object value);

	Object getProperty(String name);

	void setProperties(Map<String, Object> props);

	void enableRequestResponseLogging(boolean debug);

	void setSoapOverDCOM(Object dcomService);

	void setSoapOverDCOM(Object dcomService, String activationMode);

	void addHTTPRequestHeaders(Map<String, List<String>> requestHeaders);

	Map<String, List<String>> getHTTPResponseHeaders();

	void _setProperty(String name, Object value);

	Object _getProperty(String name);

	void setUsername(String username);

	String getUsername();

	void setPassword(String password);

	String getPassword();
}
