// Stand-in for the GIS engine's COM server API (SOAP request handler of a server object), used by the web catalog (009).
package com.esri.arcgis.system;

import java.io.IOException;

public interface IRequestHandler {
	String handleStringRequest(String capabilities, String request) throws IOException;
}
