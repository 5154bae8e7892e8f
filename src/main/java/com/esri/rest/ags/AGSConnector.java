/*
 * Opens connections to the server object manager using server.properties, and creates server
 * contexts whose server object is bound into geodata and geometry service ports. A typical
 * sequence is createContext, then createLocalGeoDataServer or createGeometryServerPort on that
 * context, then releaseContext. The settings file is read again on every connect.
 */
package com.esri.rest.ags;

import com.esri.arcgis.geodatabasedistributed.GeoDataServer;
import com.esri.arcgis.server.IServerContext;
import com.esri.arcgis.server.ServerConnection;
import com.esri.arcgis.server.ServerObjectManager;
import com.esri.arcgis.util.security.Cryptographer;
import com.esri.arcgisws.GeoDataServerPort;
import com.esri.arcgisws.GeometryServerPort;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

/**
 * The REST handler's connection to the local server object manager. The account comes from server.properties on the
 * class path (com.esri.rest.HOST, DOMAIN, USER_NAME, PASSWORD, PASSWORD_ENCRYPTED), as the post-install step writes it.
 */
public class AGSConnector {
	private static final String PREFIX = "com.esri.rest.";

	private static Properties settings() throws IOException {
		Properties p = new Properties();
		// If the resource is missing, the Properties stay empty. The host then defaults to
		// localhost, and the domain, user and password are null.
		try (InputStream in = AGSConnector.class.getClassLoader().getResourceAsStream("server.properties")) {
			if (in != null) p.load(in);
		}
		return p;
	}

	public static ServerConnection connect() throws IOException {
		Properties p = settings();
		String password = p.getProperty(PREFIX + "PASSWORD");
		// Decrypts only when PASSWORD_ENCRYPTED parses as true, ignoring case. Any other value, or
		// a missing one, leaves the password as written.
		if (password != null && Boolean.parseBoolean(p.getProperty(PREFIX + "PASSWORD_ENCRYPTED")))
			password = new Cryptographer().decrypt(password);
		ServerConnection conn = new ServerConnection();
		conn.connect(p.getProperty(PREFIX + "HOST", "localhost"), p.getProperty(PREFIX + "DOMAIN"), p.getProperty(PREFIX + "USER_NAME"), password);
		return conn;
	}

	public static ServerObjectManager getServerObjectManager(ServerConnection conn) throws IOException {
		return new ServerObjectManager(conn.getServerObjectManager());
	}

	/** A server context of the service; a failure to reach the server is unchecked, as the handlers expect. */
	public static IServerContext createContext(String name, String type) {
		try {
			// Each call opens a new connection before creating the context.
			return getServerObjectManager(connect()).createServerContext(name, type);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public static void releaseContext(IServerContext context) {
		// A null context is accepted, so callers can release in a finally block even if creation
		// failed.
		if (context == null) return;
		try {
			// An IOException during release is swallowed and never reaches the caller.
			context.releaseContext();
		} catch (IOException ignored) {
		}
	}

	public static GeoDataServer createLocalGeoDataServer(IServerContext context) throws IOException {
		return new GeoDataServer(context.getServerObject());
	}

	public static GeoDataServerPort createGeoDataServerPort(GeoDataServer server) {
		GeoDataServerPort port = new GeoDataServerPort();
		port.setSoapOverDCOM(server);
		return port;
	}

	public static GeometryServerPort createGeometryServerPort(IServerContext context) {
		GeometryServerPort port = new GeometryServerPort();
		try {
			// The port is bound to the context's server object, so the context must stay
			// unreleased while the port is used.
			port.setSoapOverDCOM(context.getServerObject());
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return port;
	}
}
