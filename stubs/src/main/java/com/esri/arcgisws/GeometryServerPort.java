// Stand-in for the GIS server's SOAP client of a geometry service (remote GIS server, not rebuilt): the operations the
// server manager (part 019) calls; each fails (unchecked, as the runtime reports call errors), as no GIS server answers here.
package com.esri.arcgisws;

import com.esri.arcgisws.runtime.Holder;

/**
 * Unlike the library's geometry service port, which sends each call as a SOAP request and returns
 * the service's reply, every method here ignores its arguments and sends nothing.
 */
public class GeometryServerPort extends PortStub {
	public Geometry[] simplify(SpatialReference inputSR, Geometry[] geometries) {
		throw noServer();
	}

	public Geometry[] project(SpatialReference inputSR, SpatialReference outputSR, boolean transformForward, Object transformation, Object extent, Geometry[] geometries) {
		throw noServer();
	}

	public Unit findUnitsByWKID(String authority, int wkid) {
		throw noServer();
	}

	public Geometry[] buffer(SpatialReference inputSR, SpatialReference bufferSR, SpatialReference outputSR, double[] distances, Unit unit, boolean unionResults, Geometry[] geometries) {
		throw noServer();
	}

	/**
	 * The library's call fills the areas and lengths holders with results; this stub leaves them
	 * as passed.
	 */
	public void getAreasAndLengths2(SpatialReference inputSR, Polygon[] polygons, LinearUnit lengthUnit, LinearUnit areaUnit, EsriAreaUnits areaUnits, Holder<double[]> areas, Holder<double[]> lengths) {
		throw noServer();
	}

	public double[] getLengths2(SpatialReference inputSR, Polyline[] polylines, LinearUnit lengthUnit) {
		throw noServer();
	}

	public double[] getLengthsGeodesic(SpatialReference inputSR, Polyline[] polylines, LinearUnit lengthUnit) {
		throw noServer();
	}

	public RelationResult[] relation(SpatialReference inputSR, Geometry[] geometries1, Geometry[] geometries2, EsriGeometryRelationEnum relation, String relationParam) {
		throw noServer();
	}

	public Point[] getLabelPoints(SpatialReference inputSR, Polygon[] polygons) {
		throw noServer();
	}

	public double getDistance(SpatialReference inputSR, Geometry geometry1, Geometry geometry2, LinearUnit distanceUnit) {
		throw noServer();
	}

	public double getDistanceGeodesic(SpatialReference inputSR, Geometry geometry1, Geometry geometry2, LinearUnit distanceUnit) {
		throw noServer();
	}

	public Polyline[] trimExtend(SpatialReference inputSR, Polyline[] polylines, Polyline trimExtendTo, int extendHow) {
		throw noServer();
	}

	public Geometry convexHull(SpatialReference inputSR, Geometry[] geometries) {
		throw noServer();
	}

	public Geometry[] densify(SpatialReference inputSR, Geometry[] geometries, double maxSegmentLength, boolean useDeviation, double densificationParameter) {
		throw noServer();
	}

	public Geometry[] densifyGeodesic(SpatialReference inputSR, Geometry[] geometries, double maxSegmentLength, LinearUnit lengthUnit) {
		throw noServer();
	}

	public Geometry union(SpatialReference inputSR, Geometry[] geometries) {
		throw noServer();
	}

	public Geometry[] intersect(SpatialReference inputSR, Geometry[] geometries, Geometry geometry) {
		throw noServer();
	}

	public Geometry[] difference(SpatialReference inputSR, Geometry[] geometries, Geometry geometry) {
		throw noServer();
	}

	public Geometry reshape(SpatialReference inputSR, Geometry target, Polyline reshaper) {
		throw noServer();
	}

	/**
	 * The cutGeometries and indexes holders are likewise never set here.
	 */
	public void cut(SpatialReference inputSR, Geometry[] target, Polyline cutter, Holder<Geometry[]> cutGeometries, Holder<int[]> indexes) {
		throw noServer();
	}

	public Geometry[] generalize(SpatialReference inputSR, Geometry[] geometries, double maxDeviation, LinearUnit deviationUnit) {
		throw noServer();
	}

	public Polygon[] autoComplete(SpatialReference inputSR, Polygon[] polygons, Polyline[] polylines) {
		throw noServer();
	}

	public Geometry[] offset(SpatialReference inputSR, Geometry[] geometries, double offsetDistance, LinearUnit offsetUnit, EsriGeometryOffsetEnum offsetHow, double bevelRatio, boolean simplifyResult) {
		throw noServer();
	}
}
