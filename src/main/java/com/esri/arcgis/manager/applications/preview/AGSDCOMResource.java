package com.esri.arcgis.manager.applications.preview;

import com.esri.arcgis.server.IServerContext;
import com.esri.arcgis.server.ServerConnection;
import com.esri.arcgis.system.IRequestHandler;

import java.io.IOException;

/** A service of a local GIS server, reached as SOAP over DCOM through a server context. */
public class AGSDCOMResource extends Resource {
	private final String host, domain, user, password, serviceName, serviceType;
	private ServerConnection connection;
	private IServerContext context;

	public AGSDCOMResource(String host, String domain, String user, String password, String serviceName, String serviceType) {
		this.host = host;
		this.domain = domain;
		this.user = user;
		this.password = password;
		this.serviceName = serviceName;
		this.serviceType = serviceType;
	}

	@Override
	public void init() {
	}

	/** Connects to the server object manager and opens a context of the service. */
	public void open() throws IOException {
		connection = new ServerConnection();
		connection.connect(host, domain, user, password);
		context = connection.getServerObjectManager().createServerContext(serviceName, serviceType);
	}

	/** The service's SOAP request handler in the open context. */
	public IRequestHandler getRequestHandler() throws IOException {
		if (context == null) throw new IOException("Not open");
		return (IRequestHandler) context.getServerObject();
	}

	/** The local server's version; the manager does not know it (null: callers send none). */
	public String getServerVersion() {
		return null;
	}

	public void close() throws IOException {
		try {
			if (context != null) context.releaseContext();
		} finally {
			context = null;
			if (connection != null) connection.release();
			connection = null;
		}
	}
}
