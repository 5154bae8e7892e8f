/*
 * Holds a layer field's label, an optional type and its parent layer, and gives every field one
 * shared icon. The icon is loaded once, when the class is first initialized.
 */
package com.esri.arcgis.server.core;

import java.io.IOException;
import java.io.InputStream;

import org.eclipse.swt.widgets.Display;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.eclipse.swt.graphics.Image;

/**
 * A layer field with an optional type, STRING, DATE or NUMERIC. The one-argument constructor
 * leaves type null.
 */
class GISField extends GISResource{

	static String STRING = "STRING";
	static String DATE = "DATE";
	static String NUMERIC = "NUMERIC";
	protected static Image defaultimage;
	private Layer parent;
	private String type;
	static {
		try (InputStream in = FileLocator.openStream(Activator.getDefault().getBundle(),
				new Path("icons/field.png"), false)) { //$NON-NLS-1$
			defaultimage = new Image(Display.getDefault(), in);
		} catch (IOException e) {
			e.printStackTrace();
		}
			
	}
	
	public GISField(String label){
		this.label = label;
	}

	/**
	 * The type is not checked against the three constants.
	 */
	public GISField(String label,String type){
		this.label = label;
		this.type = type;
	}

	Image getImage(){
		return defaultimage;
	}

	public Layer getParent() {
		return parent;
	}

	public void setParent(Layer parent) {
		this.parent = parent;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

}
