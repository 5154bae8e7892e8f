// Stand-in for the GIS engine's COM server API (proxy that views a server object as a SOAP request handler), used by the web catalog (009).
package com.esri.arcgis.system;

import java.io.IOException;

public class IRequestHandlerProxy extends gishost.Proxy implements IRequestHandler {
	public IRequestHandlerProxy(Object object) throws IOException {
		super(object, IRequestHandler.class);
	}

	public String handleStringRequest(String capabilities, String request) throws IOException {
		return ((IRequestHandler) target).handleStringRequest(capabilities, request);
	}
}
