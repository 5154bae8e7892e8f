// Stand-in for the GIS server's SOAP client base (a WebServiceProxyImpl of part 018 bound to a service): keeps the
// endpoint, login and call properties; a call fails (unchecked, as the runtime reports call errors), as no GIS server answers here.
package com.esri.arcgisws;

import com.esri.arcgisws.runtime.WebServiceProxy;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * In this stub, no request is ever sent: the logging and SOAP-over-DCOM setters ignore their
 * arguments, added request headers are only stored, and response headers always come back as a new
 * empty map.
 */
public abstract class PortStub implements WebServiceProxy {
	private final Map<String, Object> properties = new HashMap<String, Object>();
	private final Map<String, List<String>> headers = new HashMap<String, List<String>>();
	private String endPoint, username, password;

	protected RuntimeException noServer() {
		return new IllegalStateException("no GIS server answers at " + endPoint);
	}

	public void setEndPointAddress(String endPointAddress) { endPoint = endPointAddress; }
	public void setEndPointAddress(String endPointAddress, String username, String password) {
		endPoint = endPointAddress;
		this.username = username;
		this.password = password;
	}
	public void setArcGISVersion(String version) { properties.put("version", version); }
	public void setHttpReferer(String referer) { properties.put("referer", referer); }
	public void setConnectionTimeout(int connectionTimeout) { properties.put("timeout", connectionTimeout); }
	public void setProperty(String name, Object value) { properties.put(name, value); }
	public Object getProperty(String name) { return properties.get(name); }
	public void setProperties(Map<String, Object> props) { properties.putAll(props); }
	public void enableRequestResponseLogging(boolean debug) { }
	public void setSoapOverDCOM(Object dcomService) { }
	public void setSoapOverDCOM(Object dcomService, String activationMode) { }
	public void addHTTPRequestHeaders(Map<String, List<String>> requestHeaders) { headers.putAll(requestHeaders); }
	public Map<String, List<String>> getHTTPResponseHeaders() { return new HashMap<String, List<String>>(); }
	public void _setProperty(String name, Object value) { properties.put(name, value); }
	public Object _getProperty(String name) { return properties.get(name); }
	public void setUsername(String username) { this.username = username; }
	public String getUsername() { return username; }
	public void setPassword(String password) { this.password = password; }
	public String getPassword() { return password; }
}
