/*
 * Represents a geoprocessing task as a tree node. It keeps the task name as its label and a link
 * to the service that owns it. Every instance shows one toolbox icon, which is loaded once when
 * the class is initialized.
 */
package com.esri.arcgis.server.core;

import java.io.IOException;
import java.io.InputStream;

import org.eclipse.swt.widgets.Display;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.eclipse.swt.graphics.Image;

class GPTask extends GISResource {

	protected static Image defaultimage;
	
	static 
	{
		// The icon is read from the plugin bundle, and try-with-resources closes the stream. If
		// reading fails, the stack trace is printed and defaultimage stays null, so getImage
		// returns null.
		try (InputStream in = FileLocator.openStream(Activator.getDefault().getBundle(), new Path("icons/Toolbox.gif"), false)) {
			defaultimage = new Image(
					Display.getDefault(),
					in);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	//the parent of a task is its geoprocessing service
	private GPService parent;
	
	public GPTask(String name)
	{
		this.label = name;
	}
	
	Image getImage() {
		return defaultimage;
	}

	public GPService getParent() {
		return parent;
	}

	public void setParent(GPService parent) {
		this.parent = parent;
	}

}
