/*
 * Holds one layer of a GIS service. It stores the layer's normal and highlight symbology, which
 * defaults to the LayerDefinitionControl constants, along with a custom header, content and footer
 * format, its fields and its sublayers. Unique field values are fetched from the parent service on
 * first request and cached for each field. The show-fields flag is not stored here; it is read
 * from and written to the parent service.
 */
package com.esri.arcgis.server.core;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.eclipse.swt.widgets.Display;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.RGB;

class Layer extends GISResource{

	protected static Image defaultimage;
	static 
	{
		try {
			// The stream is closed in finally even if image creation fails. An IOException is
			// printed, and defaultimage stays null.
			InputStream in = FileLocator.openStream(Activator.getDefault().getBundle(), new Path("icons/layer.gif"), false);
			try {
				defaultimage = new Image(
						Display.getDefault(),
						in);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	final static int POINT = 1;
	final static int LINE = 3;
	final static int POLYGON = 4;
	
	//the parent of layer is layer service
	private GISService parent;
	
	private int type;
	private Image marker;
	/**
	 * The normal marker starts as this image file name, and marker_highname holds the highlight
	 * counterpart.
	 */
	private String markername = "pin-bl-green-20x20.png"; //$NON-NLS-1$
	private RGB linecolor = LayerDefinitionControl.DEFAULT_LINE_COLOR;
	private RGB fillcolor = LayerDefinitionControl.DEFAULT_FILL_COLOR;
	private int linewidth = LayerDefinitionControl.DEFAULT_LINE_WIDTH;
	private int linetransparency = LayerDefinitionControl.DEFAULT_LINE_TRANSPARENCY;
	private int filltransparency = LayerDefinitionControl.DEFAULT_FILL_TRANSPARENCY;
	
	
	/**
	 * The _high fields mirror the normal symbology fields above. They hold the highlighted
	 * variant, each with its own default.
	 */
	private Image marker_high;
	private String marker_highname = "pin-bl-red-20x20.png"; //$NON-NLS-1$
	private RGB linecolor_high = LayerDefinitionControl.DEFAULT_LINE_COLOR_HIGH;
	private RGB fillcolor_high = LayerDefinitionControl.DEFAULT_FILL_COLOR_HIGH;
	private int linewidth_high = LayerDefinitionControl.DEFAULT_LINE_WIDTH_HIGH;
	private int linetransparency_high = LayerDefinitionControl.DEFAULT_LINE_TRANSPARENCY_HIGH;
	private int filltransparency_high = LayerDefinitionControl.DEFAULT_FILL_TRANSPARENCY_HIGH;

	private boolean customFormat = false;
	private String header;
	private String content;
	private String footer;
	
	private int id;
	private GISField[] fields;
	//for composite layers
	private ArrayList<Layer> sublayers;
	private Layer parentLayer;
	private boolean composite;
	
	/**
	 * Cache from field name to sorted values. It is created lazily by getUniqueValue.
	 */
	private HashMap<String, String[]> uniqueValue;
	
	/**
	 * The first call for a field asks the parent service for the values under this layer's id. It
	 * sorts them case-insensitively, caches them, and returns them. For example, b, A, c comes
	 * back as A, b, c. Later calls return the same cached array, so changes a caller makes to it
	 * show up in later calls. The parent must be set, and the list elements must be Strings for
	 * the toArray call to succeed.
	 */
	public String[] getUniqueValue(String field)
	{
		if (uniqueValue == null)
			uniqueValue = new HashMap<String, String[]>();
		if (!uniqueValue.containsKey(field))
		{
			ArrayList<Object> list = this.getParent().getUniqueValues(this.id, field);
			String[] values = list.toArray(new String[0]);
			Arrays.sort(values,String.CASE_INSENSITIVE_ORDER);
			uniqueValue.put(field, values);
			return values;
		}
		else
			return uniqueValue.get(field);
		
	}
	
	Image getImage() {
		return defaultimage;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getId() {
		return id;
	}

	public Layer(String layername)
	{
		this.label = layername;
	}

	public GISService getParent() {
		return parent;
	}

	public void setParent(GISService parent) {
		this.parent = parent;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public Image getMarker() {
		return marker;
	}

	public void setMarker(Image marker) {
		this.marker = marker;
	}

	public RGB getLinecolor() {
		return linecolor;
	}

	public void setLinecolor(RGB linecolor) {
		this.linecolor = linecolor;
	}

	public RGB getFillcolor() {
		return fillcolor;
	}

	public void setFillcolor(RGB fillcolor) {
		this.fillcolor = fillcolor;
	}

	public int getLinewidth() {
		return linewidth;
	}

	public void setLinewidth(int linewidth) {
		this.linewidth = linewidth;
	}

	public int getLinetransparency() {
		return linetransparency;
	}

	public void setLinetransparency(int linetransparency) {
		this.linetransparency = linetransparency;
	}

	public int getFilltransparency() {
		return filltransparency;
	}

	public void setFilltransparency(int filltransparency) {
		this.filltransparency = filltransparency;
	}

	public Image getMarker_high() {
		return marker_high;
	}

	public void setMarker_high(Image marker_high) {
		this.marker_high = marker_high;
	}

	public RGB getLinecolor_high() {
		return linecolor_high;
	}

	public void setLinecolor_high(RGB linecolor_high) {
		this.linecolor_high = linecolor_high;
	}

	public RGB getFillcolor_high() {
		return fillcolor_high;
	}

	public void setFillcolor_high(RGB fillcolor_high) {
		this.fillcolor_high = fillcolor_high;
	}

	public int getLinewidth_high() {
		return linewidth_high;
	}

	public void setLinewidth_high(int linewidth_high) {
		this.linewidth_high = linewidth_high;
	}

	public int getLinetransparency_high() {
		return linetransparency_high;
	}

	public void setLinetransparency_high(int linetransparency_high) {
		this.linetransparency_high = linetransparency_high;
	}

	public int getFilltransparency_high() {
		return filltransparency_high;
	}

	public void setFilltransparency_high(int filltransparency_high) {
		this.filltransparency_high = filltransparency_high;
	}
	
	/**
	 * The flag lives on the parent service, so every layer that shares that parent sees the same
	 * value. The parent must be set before either accessor is used.
	 */
	public boolean isShowFields() {
		return parent.isShowfields();
	}
	
	public void setShowFields(boolean showFields) {
		parent.setShowfields(showFields);
		
	}

	public GISField[] getFields() {
		return fields;
	}

	/**
	 * Each field's parent is set to this layer. flds must be non-null, and it is stored without
	 * copying.
	 */
	public void setFields(GISField[] flds) {
		this.fields = flds;
		for (int i = 0; i < fields.length; i++)
			fields[i].setParent(this);
	}
	
	/**
	 * Returns null, not an empty array, if no sublayer was ever added. Otherwise it returns a new
	 * array on each call.
	 */
	public Layer[] getSublayers() {
		if (this.sublayers == null)
			return null;
		return this.sublayers.toArray(new Layer[sublayers.size()]);
	}

	/**
	 * Links both ways by setting the child's parentLayer to this layer. It does not change the
	 * composite flag.
	 */
	public void addSublayers(Layer layer) {
		if (this.sublayers == null)
			this.sublayers = new ArrayList<Layer>();
		this.sublayers.add(layer);	
		layer.setParentLayer(this);
	}

	public Layer getParentLayer() {
		return parentLayer;
	}

	public void setParentLayer(Layer parentLayer) {
		this.parentLayer = parentLayer;
	}

	public boolean isComposite() {
		return composite;
	}

	public void setComposite(boolean composite) {
		this.composite = composite;
	}

	public String getMarkername() {
		return markername;
	}

	public void setMarkername(String markername) {
		this.markername = markername;
	}

	public String getMarker_highname() {
		return marker_highname;
	}

	public void setMarker_highname(String marker_highname) {
		this.marker_highname = marker_highname;
	}
	
	private String displayFieldName;

	public void setDisplayFieldName(String displayFieldName) {
		this.displayFieldName = displayFieldName;
	}

	public String getDisplayFieldName() {
		return displayFieldName;
	}
	
	/**
	 * Backs the display field name accessors. The list is stored and returned as given.
	 */
	private ArrayList<String> selection;

	public void setDisplayFieldNames(ArrayList<String> selection) {
		this.selection = selection;
	}

	public ArrayList<String> getDisplayFieldNames() {
		return selection;
	}
	
	/**
	 * The field alias map is stored and returned by reference.
	 */
	private HashMap<String, String> alias;

	public boolean isCustomFormat() {
		return customFormat;
	}

	public void setCustomFormat(boolean customFormat) {
		this.customFormat = customFormat;
	}

	public String getHeader() {
		return header;
	}

	public void setHeader(String header) {
		this.header = header;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public void setAlias(HashMap<String, String> alias) {
		this.alias = alias;
	}

	public HashMap<String, String> getAlias() {
		return alias;
	}

	public void setFooter(String footer) {
		this.footer = footer;
	}

	public String getFooter() {
		return footer;
	}
	
}
