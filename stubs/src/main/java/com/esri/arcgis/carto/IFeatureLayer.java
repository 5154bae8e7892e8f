// Stand-in for the GIS engine's COM server API (feature layer): a host the IDE plug-in (part 004) connects to.
// It answers from the sample site in gishost.SampleSite.
package com.esri.arcgis.carto;

import java.io.IOException;

import com.esri.arcgis.geodatabase.IFeatureClass;
import com.esri.arcgis.geodatabase.IFeatureCursor;
import com.esri.arcgis.geodatabase.IQueryFilter;

public interface IFeatureLayer extends ILayer {
	IFeatureCursor search(IQueryFilter filter, boolean recycling) throws IOException;

	IFeatureClass getFeatureClass() throws IOException;
}
