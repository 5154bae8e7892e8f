/*
 * Represents a local server connection as a tree node whose icon shows its connection state. The
 * local and broken-local icons are loaded once when the class is initialized, and getImage chooses
 * between them using connect_status_ok.
 */
package com.esri.arcgis.server.core;

import java.io.IOException;
import java.io.InputStream;

import org.eclipse.swt.widgets.Display;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.eclipse.swt.graphics.Image;

class LocalServer extends GISServer{
	
	protected static Image connectimage;
	protected static Image brokenconnectimage;
	static 
	{
		try {
			try (InputStream in = FileLocator.openStream(Activator.getDefault().getBundle(), new Path("icons/localConn.gif"), false)) {
				connectimage = new Image(
						Display.getDefault(),
						in);
			}
			// This load runs only if the first icon loaded without an IOException. Otherwise both
			// attempts end in the one catch below.
			try (InputStream in = FileLocator.openStream(Activator.getDefault().getBundle(), new Path("icons/brokenLocalConn.gif"), false)) {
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
