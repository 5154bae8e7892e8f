// Stand-in for the GIS engine's geometry classes (com.esri.arcgis.geometry), used by the search test clients (002/003).
package com.esri.arcgis.geometry;

import com.esri.arcgis.interop.AutomationException;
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

	IPoint getUpperLeft() throws IOException;

	void putCoords(double xmin, double ymin, double xmax, double ymax) throws IOException;

	/**
	 * Here these three throw AutomationException; ArcObjects gives the envelope's height and width
	 * and reprojects it.
	 */
	default double getHeight() throws IOException {
		throw new AutomationException("no GIS engine here");
	}

	default double getWidth() throws IOException {
		throw new AutomationException("no GIS engine here");
	}

	default void project(ISpatialReference a0) throws IOException {
		throw new AutomationException("no GIS engine here");
	}
}
