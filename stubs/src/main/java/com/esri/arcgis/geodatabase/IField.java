// Stand-in for the GIS engine's COM server API (field): a host the IDE plug-in (part 004) connects to.
// It answers from the sample site in gishost.SampleSite.
package com.esri.arcgis.geodatabase;

import java.io.IOException;

public interface IField {
	String getName() throws IOException;

	int getType() throws IOException;

	IGeometryDef getGeometryDef() throws IOException;
}
