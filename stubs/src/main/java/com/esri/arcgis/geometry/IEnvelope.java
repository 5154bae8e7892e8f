// Stand-in for the GIS engine's geometry classes (com.esri.arcgis.geometry), used by the search test clients (002/003).
package com.esri.arcgis.geometry;

import java.io.IOException;

public interface IEnvelope {
	void setXMin(double v) throws IOException;

	void setYMin(double v) throws IOException;

	void setXMax(double v) throws IOException;

	void setYMax(double v) throws IOException;

	double getXMin() throws IOException;

	double getYMin() throws IOException;

	double getXMax() throws IOException;

	double getYMax() throws IOException;
}
