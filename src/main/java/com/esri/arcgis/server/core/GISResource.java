/*
 * Holds the shared tree-item data, an icon, a label, a bean name and a visibility flag (false by
 * default), behind simple accessors.
 */
package com.esri.arcgis.server.core;

import org.eclipse.swt.graphics.Image;

abstract class GISResource{
	Image image;
	String label;
	String beanname;
	boolean visible = false;
	Image getImage(){
		return image;
	}
	String getLabel(){
		return label;
	}
	String getBeanname() {
		return beanname;
	}
	void setBeanname(String beanname) {
		this.beanname = beanname;
	}
	public boolean isVisible() {
		return visible;
	}
	public void setVisible(boolean visible) {
		this.visible = visible;
	}
}
