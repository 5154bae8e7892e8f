/*
 * Represents an HTTP server connection as a tree node whose icon shows its connection state. The
 * normal and broken icons are loaded once when the class is initialized, and getImage chooses
 * between them using connect_status_ok.
 */
package com.esri.arcgis.server.core;

import java.io.IOException;
import java.io.InputStream;

import org.eclipse.swt.widgets.Display;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.eclipse.swt.graphics.Image;

class HTTPServer extends GISServer{

	
	protected static Image connectimage;
	protected static Image brokenconnectimage;
	static 
	{
		try {
			// Both icons are loaded inside one outer try. If the first load throws, the second is
			// never attempted, and any image that failed to load stays null.
			try (InputStream in = FileLocator.openStream(Activator.getDefault().getBundle(), new Path("icons/connection.gif"), false)) {
				connectimage = new Image(
						Display.getDefault(),
						in);
			}
			try (InputStream in = FileLocator.openStream(Activator.getDefault().getBundle(), new Path("icons/brokenConn.gif"), false)) {
				brokenconnectimage = new Image(
						Display.getDefault(),
						in);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	Image getImage() {
		if (this.connect_status_ok)
			return connectimage;
		else
			return brokenconnectimage;
	}
	
}
