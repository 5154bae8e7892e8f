/*
 * Represents a server node that owns an ordered, lazily created list of GISService children and
 * sets itself as each child's parent. The static int constants are bit flags that callers OR
 * together to pick server kinds. A static icon is loaded once from the plugin bundle for servers
 * built with just a label. Connection status is only a flag here.
 */
package com.esri.arcgis.server.core;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.eclipse.swt.widgets.Display;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.eclipse.swt.graphics.Image;

public class GISServer extends GISResource{
	public static final int AGS_LOCAL = 0x01;
	public static final int AGS_INTERNET = 0x02;
	public static final int AMS_LOCAL = 0x04;
	public static final int AMS_INTERNET = 0x08;
	public static final int WMS = 0x10;
	public static final int AWS = 0x20;
	/**
	 * Equals the OR of all six flags above (0x01 through 0x20).
	 */
	public static final int ALL = 0x3f;
	
	/**
	 * Stays null if the icon fails to load, and servers built with the label-only constructor then
	 * have no image.
	 */
	private static Image serverimage;
	static {
		try (InputStream in = FileLocator.openStream(Activator.getDefault().getBundle(),
							new Path("icons/localConn.gif"), false)) { //$NON-NLS-1$
			serverimage = new Image(Display.getDefault(), in);
		} catch (IOException e) {
				e.printStackTrace();
		}
		}
	
	ArrayList<GISService> children;
	protected boolean connect_status_ok = false;
	protected String serviceType;

	boolean connect(){
		return connect_status_ok;
	}
	
	GISServer(){
	}
	
	GISServer(String label){
		this.image = serverimage;
		this.label = label;
	}
	
	GISServer(Image image,String label){
		this.image = image;
		this.label = label;
	}
		
	public Object[] getChildren(){
		if(children == null)
			return new Object[0];
		else
			return children.toArray();
	}
	
	boolean hasChildren(){
		if (children == null)
			return false;
		return !children.isEmpty();
	}
	
	/**
	 * Creates the list on first use and sets the back-link, so getParent on the service returns
	 * this server.
	 */
	void add(GISService service){
		if(children == null)
			children = new ArrayList<GISService>();
		children.add(service);
		service.setParent(this);
	}
	
	void remove(GISService service){
		if (children != null)
			children.remove(service);
	}
	int indexOf(GISService service){
		if (children != null)
			return children.indexOf(service);
		return -1;
	}
	
	/**
	 * Swaps the service with the one before it: [a,b,c] with c becomes [a,c,b]. The first element,
	 * or a service not in the list, is left unchanged.
	 */
	void moveup(GISService service){
		int index = children.indexOf(service);
		if (index > 0){
			Object object = children.get(index-1);
			children.set(index-1, service);
			children.set(index, (GISService) object);
		}
	}
	
	/**
	 * Swaps the service with the next one, when it is present and not already last.
	 */
	void movedown(GISService service){
		int index = children.indexOf(service);
		if (index >= 0 && index < children.size() -1){
			Object object = children.get(index+1);
			children.set(index+1,service);
			children.set(index,(GISService) object);
		}
	}
	boolean isConnect_status_ok() {
		return connect_status_ok;
	}

	void update(){
	}

	String getType(){
		return "";
	}

	public void setServiceType(String serviceType) {
		this.serviceType = serviceType;
	}

	public String getServiceType() {
		return serviceType;
	}

}
