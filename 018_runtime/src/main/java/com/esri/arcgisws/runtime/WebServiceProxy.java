package com.esri.arcgisws.runtime;

import java.util.Map;

/** A proxy of a SOAP web service: endpoint and properties used by its calls. */
public interface WebServiceProxy {

	void setEndPointAddress(String endPointAddress);

	void setProperty(String name, Object value);

	Object getProperty(String name);

	void setProperties(Map<String, Object> props);
}
