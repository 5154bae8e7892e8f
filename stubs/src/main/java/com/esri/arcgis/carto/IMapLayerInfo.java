// Stand-in for the GIS engine's COM server API (layer info): a host the IDE plug-in (part 004) connects to.
// It answers from the sample site in gishost.SampleSite.
package com.esri.arcgis.carto;

import java.io.IOException;

import com.esri.arcgis.geodatabase.IFields;
import com.esri.arcgis.system.ILongArray;

public interface IMapLayerInfo {
	int getID() throws IOException;

	String getName() throws IOException;

	int getParentLayerID() throws IOException;

	ILongArray getSubLayers() throws IOException;

	boolean isFeatureLayer() throws IOException;

	boolean isComposite() throws IOException;

	boolean isHasAttributes() throws IOException;

	IFields getFields() throws IOException;
}
