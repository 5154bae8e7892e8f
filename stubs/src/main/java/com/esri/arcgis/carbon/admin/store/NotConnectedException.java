// Stand-in for the platform's config-store exception (not in this repo): unchecked, thrown when no connection file exists.
package com.esri.arcgis.carbon.admin.store;

public class NotConnectedException extends RuntimeException {
	public NotConnectedException() { super("The machine is not connected to a site's configuration store."); }
	public NotConnectedException(String message) { super(message); }
}
