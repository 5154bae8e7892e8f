/*
 * Represents a service node under a GISServer, with a type string, an optional layer array and
 * flags for showing layers and fields. Four icons are loaded once in a static block, and the
 * label-and-type constructor picks one of them from the type. parent is set by GISServer.add,
 * while server is set separately through setServer. getTooltipFull needs that server to be
 * present.
 */
package com.esri.arcgis.server.core;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.eclipse.swt.widgets.Display;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.eclipse.swt.graphics.Image;

public class GISService extends GISResource{

	protected static Image mapimage;
	protected static Image locatorimage;
	protected static Image gpimage;
	protected static Image spatialqueryimage;
	static {
		try {
			mapimage = createImage(
					FileLocator.openStream(Activator.getDefault().getBundle(),
							new Path("icons/localmap.gif"), false)); //$NON-NLS-1$
			locatorimage = createImage(
					FileLocator.openStream(Activator.getDefault().getBundle(),
							new Path("icons/LocalLocator1.bmp"), false)); //$NON-NLS-1$
			gpimage = createImage(
					FileLocator.openStream(Activator.getDefault().getBundle(),
						new Path("icons/Toolbox.gif"), false)); //$NON-NLS-1$			
			spatialqueryimage = createImage(
					FileLocator.openStream(Activator.getDefault().getBundle(),
						new Path("icons/search_attributes_task.gif"), false)); //$NON-NLS-1$						
		}catch (IOException e) {
			e.printStackTrace();
		}			
	}
	/**
	 * Closes the stream in finally, so it is released even when image creation throws.
	 */
	private static Image createImage(InputStream in) throws IOException {
		try {
			return new Image(Display.getDefault(), in);
		} finally {
			in.close();
		}
	}
	private GISServer parent;
	private String type;
	private GISServer server;
	private Layer[] layers;
    private boolean showlayers = false;
    private boolean showfields = false;
    	
	/**
	 * Maps types to icons: map-like types share one, the three locator types share another, and
	 * unknown types get null. A null type throws NullPointerException at the first equals call.
	 */
	GISService(String label,String type){
		super();
		this.label = label;
		this.type = type;
		if (type.equals("MapServer") || type.equals("ImageServer") || type.equals("MapImage"))
			this.image = mapimage;
		else if (type.equals("GeocodeServer") || type.equals("AddressFinder") || type.equals("PlaceFinder"))
			this.image = locatorimage;
		else if (type.equals("GPServer"))
			this.image = gpimage;
		else if (type.equals("SpatialQuery"))
			this.image = spatialqueryimage;
		else this.image = null;

	}
	
	GISService(Image image,String label){
		this.image = image;
		this.label = label;
	}

	void setParent(GISServer parent){
		this.parent = parent;
	}

	GISServer getParent(){
		return parent;
	}

	String getType(){
		return type;
	}

	GISServer getServer() {
		return server;
	}

	void setServer(GISServer server) {
		this.server = server;
	}

	String getTooltip(){
		return "Type = " + getType();
	}

	String getTooltipFull(){
		// Reads server, not parent, so setServer must have been called or this throws
		// NullPointerException.
		return "Server Type = "+ getServer().getType() +  "\nType = " + getType();
	}

	void setLayers(Layer[] layers){
		this.layers = layers;
	}
	
	Layer[] getLayers(){
		return layers;
	}
	
	Layer[] getLayers(boolean reload){
		return layers;
	}
	void getLayerInfos(){
		
	}
	/**
	 * @return the showlayers
	 */
	public boolean isShowlayers() {
		return showlayers;
	}

	/**
	 * @param showlayers the showlayers to set
	 */
	public void setShowlayers(boolean showlayers) {
		this.showlayers = showlayers;
	}

	/**
	 * @return the showfields
	 */
	public boolean isShowfields() {
		return showfields;
	}

	/**
	 * @param showfields the showfields to set
	 */
	public void setShowfields(boolean showfields) {
		this.showfields = showfields;
	}
	public ArrayList<Object> getUniqueValues(int layerid,String field){
		return null;
	}
	
	
}
