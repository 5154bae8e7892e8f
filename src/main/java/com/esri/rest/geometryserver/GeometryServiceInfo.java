/*
 * Runs the geometry operations of a named geometry service. Each public operation opens a fresh
 * server context and creates a GeometryServerPort on it. It then applies the caller's AGSInput
 * through ETagUtil, makes one port call and returns the result paired with that port in an
 * AGSResult. The context is released in a finally block, so it is freed whether the call returns
 * or throws, and no context is kept between calls. createGeometryServiceInfo is the only code that
 * sets serviceName and serviceDesc, and every context and configuration lookup passes the
 * serverType built in the static initializer.
 */
package com.esri.rest.geometryserver;

import com.esri.arcgis.server.IServerContext;
import com.esri.arcgis.server.ServerObjectConfigurationInfo;
import com.esri.arcgis.server.ServerObjectManager;
import com.esri.arcgisws.AngularUnit;
import com.esri.arcgisws.EsriAreaUnits;
import com.esri.arcgisws.EsriGeometryOffsetEnum;
import com.esri.arcgisws.EsriGeometryRelationEnum;
import com.esri.arcgisws.Geometry;
import com.esri.arcgisws.GeometryServerPort;
import com.esri.arcgisws.LinearUnit;
import com.esri.arcgisws.Point;
import com.esri.arcgisws.Polygon;
import com.esri.arcgisws.Polyline;
import com.esri.arcgisws.RelationResult;
import com.esri.arcgisws.SpatialReference;
import com.esri.arcgisws.Unit;
import com.esri.arcgisws.runtime.Holder;
import com.esri.rest.ags.AGSConnector;
import com.esri.rest.ags.AGSInput;
import com.esri.rest.ags.AGSResult;
import com.esri.rest.util.ETagUtil;

import java.io.Serializable;

/**
 * <p>Holds metadata info for a geometry service and wraps its geometry operations as well</p>
 */
public final class GeometryServiceInfo implements Serializable {

	private static final long serialVersionUID = 1L;
	/**
	 * Set only by createGeometryServiceInfo; every operation opens its context by this name, so an
	 * instance made any other way leaves it null.
	 */
	String serviceName;
	String serviceDesc;
	
	public String getServiceDesc() {
		return this.serviceDesc;
	}

	
	/**
	 * see {@link GeometryServerPort#simplify(SpatialReference, Geometry[])}
	 */
	public AGSResult<Geometry[]> simplify(SpatialReference inputSR, Geometry[] geometries, AGSInput agsInput) {

		// Kept outside the try so the finally block can release whatever was created; every
		// operation below repeats this pattern.
		IServerContext svcContext = null;
		try {
			svcContext = AGSConnector.createContext(serviceName, serverType);
			GeometryServerPort gsPort = AGSConnector.createGeometryServerPort(svcContext);
			
			// Applied after the port exists and before the call, because the port is created fresh
			// inside this context for each request.
			ETagUtil.setStubETag(gsPort, agsInput);
			Geometry[] rval = gsPort.simplify(inputSR, geometries);
			// Pairs the result with the port that produced it; the context behind that port is
			// released by the finally block right after this return.
			return new AGSResult<Geometry[]>(rval,gsPort);
		}
		finally {
			AGSConnector.releaseContext(svcContext);
		}

	}
	/**
	 * see {@link GeometryServerPort#project}
	 */
	public AGSResult<Geometry[]> project(SpatialReference inputSR,SpatialReference outputSR, Geometry[] geometries, AGSInput agsInput) {

		IServerContext svcContext = null;
		try {
			svcContext = AGSConnector.createContext(serviceName, serverType);
			GeometryServerPort gsPort = AGSConnector.createGeometryServerPort(svcContext);
			
			ETagUtil.setStubETag(gsPort, agsInput);
			// Only the two spatial references and the geometries come from the caller; the flag is
			// fixed to false and the two arguments before the geometries are null.
			Geometry[] rval = gsPort.project(inputSR, outputSR, false,null, null, geometries);
			return new AGSResult<Geometry[]>(rval,gsPort);
		}
		finally {
			AGSConnector.releaseContext(svcContext);
		}

	}
	/**
	 * see {@link GeometryServerPort#buffer(SpatialReference, SpatialReference, SpatialReference, double[], Unit, boolean, Geometry[])}
	 */
	public AGSResult<Geometry[]> buffer(SpatialReference inputSR, SpatialReference bufferInSR, SpatialReference bufferOutSR
			,double[] distances, int bufferUnitWkid, boolean unionResults, Geometry[] geometries, AGSInput agsInput) {
		IServerContext svcContext = null;
		try {
			svcContext = AGSConnector.createContext(serviceName, serverType);
			GeometryServerPort gsPort = AGSConnector.createGeometryServerPort(svcContext);
			// Stays null when bufferUnitWkid is negative, so the buffer call then gets no unit at
			// all.
			Unit bufferUnit = null;
			if( bufferUnitWkid >= 0) {
				// WKIDs that GeometryUtil reports as linear get a LinearUnit built locally with
				// just the WKID and 0 standard units per unit, with no server lookup.
				if( GeometryUtil.isLinearUnit(bufferUnitWkid)) {
					bufferUnit = new LinearUnit();
					bufferUnit.setWKID(bufferUnitWkid);
					bufferUnit.setStandardUnitsPerUnit(0);
				}
				else if ( bufferUnitWkid >= 9100 && bufferUnitWkid < 9200) {
					bufferUnit = new AngularUnit();
					bufferUnit.setWKID(bufferUnitWkid);
					bufferUnit.setStandardUnitsPerUnit(0);
				}
				else {
					// Any other non-negative WKID is resolved by the server; the stub ETag is set
					// from null for this lookup, so the caller's input is not applied to it.
					ETagUtil.setStubETag(gsPort, null);
					bufferUnit = gsPort.findUnitsByWKID(null, bufferUnitWkid);
				}
			}
			// Reapplied here so the buffer call uses the caller's input whichever branch ran
			// above; in the two local branches this is the only ETag set.
			ETagUtil.setStubETag(gsPort, agsInput);
			Geometry[] rval = gsPort.buffer(inputSR, bufferInSR, bufferOutSR, distances, bufferUnit, unionResults, geometries);
			return new AGSResult<Geometry[]>(rval,gsPort);
		}
		finally {
			AGSConnector.releaseContext(svcContext);
		}

	}
	/**
	 * see {@link GeometryServerPort#getAreasAndLengths2}
	 */
	public AGSResult<Void> getAreasAndLengths(SpatialReference inputSR, Polygon[] polygons
			, LinearUnit lengthUnit, LinearUnit areaUnit, EsriAreaUnits resultAreaEsriUnit
			, Holder<double[]> areaResultHolder, Holder<double[]> lengthResultHolder
			, AGSInput agsInput) {
		IServerContext svcContext = null;
		try {
			svcContext = AGSConnector.createContext(serviceName, serverType);
			GeometryServerPort gsPort = AGSConnector.createGeometryServerPort(svcContext);
			
			ETagUtil.setStubETag(gsPort, agsInput);
			// Results come back through the two holders rather than a return value, so the caller
			// reads areaResultHolder and lengthResultHolder after this method returns.
			gsPort.getAreasAndLengths2(inputSR, polygons, lengthUnit, areaUnit,resultAreaEsriUnit, areaResultHolder, lengthResultHolder);
			// The value is null; the AGSResult here carries only the port.
			return new AGSResult<Void>(null,gsPort);
		}
		finally {
			AGSConnector.releaseContext(svcContext);
		}

	}
	/**
	 * see {@link GeometryServerPort#getLengths2(SpatialReference, Polyline[], LinearUnit)} or {@link GeometryServerPort#getLengthsGeodesic(SpatialReference, Polyline[], LinearUnit)}
	 */
	public AGSResult<double[]> getLengths(SpatialReference inputSR, Polyline[] polylines
			, LinearUnit resultlengthUnit, boolean geodesic, AGSInput agsInput) {
		IServerContext svcContext = null;
		try {
			svcContext = AGSConnector.createContext(serviceName, serverType);
			GeometryServerPort gsPort = AGSConnector.createGeometryServerPort(svcContext);
			double[] rval = null;
			ETagUtil.setStubETag(gsPort, agsInput);
			// The geodesic flag only picks which port method runs; both receive the same spatial
			// reference, polylines and unit.
			if(!geodesic)	rval = gsPort.getLengths2(inputSR, polylines, resultlengthUnit);
			else rval = gsPort.getLengthsGeodesic(inputSR, polylines, resultlengthUnit);
			return new AGSResult<double[]>(rval,gsPort);
		}
		finally {
			AGSConnector.releaseContext(svcContext);
		}

	}
	/**
	 * see {@link GeometryServerPort#relation(SpatialReference, Geometry[], Geometry[], EsriGeometryRelationEnum, String)}
	 */
	public AGSResult<RelationResult[]> relation(SpatialReference inputSR, Geometry[] geometries1,Geometry[] geometries2
			, EsriGeometryRelationEnum relationType, String intersectionMatrix, AGSInput agsInput) {
		IServerContext svcContext = null;
		try {
			svcContext = AGSConnector.createContext(serviceName, serverType);
			GeometryServerPort gsPort = AGSConnector.createGeometryServerPort(svcContext);
			
			ETagUtil.setStubETag(gsPort, agsInput);
			// Both geometry arrays, the relation type and the intersection matrix string are
			// forwarded unchanged; no check of intersectionMatrix happens here.
			RelationResult[] rval = gsPort.relation(inputSR, geometries1, geometries2, relationType, intersectionMatrix);
			return new AGSResult<RelationResult[]>(rval,gsPort);
		}
		finally {
			AGSConnector.releaseContext(svcContext);
		}

	}

	/**
	 * see {@link GeometryServerPort#getLabelPoints(SpatialReference, Polygon[])}
	 */
	public AGSResult<Point[]> getLabelPoints(SpatialReference inputSR, Polygon[] polygons
			, AGSInput agsInput) {
		IServerContext svcContext = null;
		try {
			svcContext = AGSConnector.createContext(serviceName, serverType);
			GeometryServerPort gsPort = AGSConnector.createGeometryServerPort(svcContext);
			ETagUtil.setStubETag(gsPort, agsInput);
			// The polygons go to the port as given, with the same per-call context and ETag
			// handling as the other operations.
			Point[] rval = gsPort.getLabelPoints(inputSR, polygons);
			return new AGSResult<Point[]>(rval,gsPort);
		}
		finally {
			AGSConnector.releaseContext(svcContext);
		}

	}

	/**
	 * see {@link GeometryServerPort#getDistance(SpatialReference, Geometry, Geometry, LinearUnit)} or
	 *     {@link GeometryServerPort#getDistanceGeodesic(SpatialReference, Geometry, Geometry, LinearUnit)}
	 */
	public AGSResult<Double> getDistance(SpatialReference inputSR, Geometry sourceGeom,Geometry targetGeom, LinearUnit resultDistanceUnit
			, boolean geodesic, AGSInput agsInput) {
		IServerContext svcContext = null;
		try {
			svcContext = AGSConnector.createContext(serviceName, serverType);
			GeometryServerPort gsPort = AGSConnector.createGeometryServerPort(svcContext);
			// Primitive result; it is autoboxed to Double when passed to the AGSResult constructor
			// below.
			double rval;
			
			ETagUtil.setStubETag(gsPort, agsInput);
			// As in getLengths, the flag only chooses between getDistance and getDistanceGeodesic,
			// which take identical arguments.
			if(!geodesic)	{
				rval = gsPort.getDistance(inputSR, sourceGeom, targetGeom, resultDistanceUnit);
			}
			else rval = gsPort.getDistanceGeodesic(inputSR, sourceGeom, targetGeom, resultDistanceUnit);
			return new AGSResult<Double>(rval,gsPort);
		}
		finally {
			AGSConnector.releaseContext(svcContext);
		}

	}
	/**
	 * see {@link GeometryServerPort#trimExtend(SpatialReference, Polyline[], Polyline, int)}
	 */
	public AGSResult<Polyline[]> trimExtend(SpatialReference inputSR, Polyline[] polylines, Polyline trimExtendToLine, int extendHow
			, AGSInput agsInput) {
		IServerContext svcContext = null;
		try {
			svcContext = AGSConnector.createContext(serviceName, serverType);
			GeometryServerPort gsPort = AGSConnector.createGeometryServerPort(svcContext);
			
			ETagUtil.setStubETag(gsPort, agsInput);
			// extendHow is forwarded as a raw int; its value is not checked here.
			Polyline[] rval = gsPort.trimExtend(inputSR, polylines, trimExtendToLine, extendHow);
			
			return new AGSResult<Polyline[]>(rval,gsPort);
		}
		finally {
			AGSConnector.releaseContext(svcContext);
		}

	}
	/**
	 * see {@link GeometryServerPort#convexHull(SpatialReference, Geometry[])} 
	 */
	public AGSResult<Geometry> convexHull(SpatialReference inputSR, Geometry[] geometries,AGSInput agsInput) {
		IServerContext svcContext = null;
		try {
			svcContext = AGSConnector.createContext(serviceName, serverType);
			GeometryServerPort gsPort = AGSConnector.createGeometryServerPort(svcContext);

			ETagUtil.setStubETag(gsPort, agsInput);
			// Returns a single Geometry for the whole input array rather than one result per
			// input.
			Geometry rval = gsPort.convexHull(inputSR, geometries);
			
			return new AGSResult<Geometry>(rval,gsPort);
		}
		finally {
			AGSConnector.releaseContext(svcContext);
		}

	}
	/**
	 * see {@link GeometryServerPort#densify(SpatialReference, Geometry[], double, boolean, double)}
	 */
	public AGSResult<Geometry[]> densify(SpatialReference inputSR, Geometry[] geometries
			, double maxSegmentLength, boolean useDeviationDensification, double densificationParam
			, AGSInput agsInput) {
		IServerContext svcContext = null;
		try {
			svcContext = AGSConnector.createContext(serviceName, serverType);
			GeometryServerPort gsPort = AGSConnector.createGeometryServerPort(svcContext);
			
			ETagUtil.setStubETag(gsPort, agsInput);
			// The deviation settings are forwarded untouched and no unit is passed, unlike
			// densifyGeodesic, which takes a LinearUnit instead of the deviation settings.
			Geometry[] rval = gsPort.densify(inputSR, geometries, maxSegmentLength, useDeviationDensification, densificationParam);
			
			return new AGSResult<Geometry[]>(rval,gsPort);
		}
		finally {
			AGSConnector.releaseContext(svcContext);
		}

	}
	/**
	 * see {@link GeometryServerPort#densifyGeodesic(SpatialReference, Geometry[], double, LinearUnit)}
	 */
	public AGSResult<Geometry[]> densifyGeodesic(SpatialReference inputSR, Geometry[] geometries
			, double maxSegmentLength, LinearUnit lengthUnit
			, AGSInput agsInput) {
		IServerContext svcContext = null;
		try {
			svcContext = AGSConnector.createContext(serviceName, serverType);
			GeometryServerPort gsPort = AGSConnector.createGeometryServerPort(svcContext);
			
			ETagUtil.setStubETag(gsPort, agsInput);
			// maxSegmentLength goes to the port together with lengthUnit as separate arguments.
			Geometry[] rval = gsPort.densifyGeodesic(inputSR, geometries, maxSegmentLength, lengthUnit);
			
			return new AGSResult<Geometry[]>(rval,gsPort);
		}
		finally {
			AGSConnector.releaseContext(svcContext);
		}

	}
	/**
	 * see {@link GeometryServerPort#union(SpatialReference, Geometry[])} 
	 */
	public AGSResult<Geometry> union(SpatialReference inputSR, Geometry[] geometries,AGSInput agsInput) {
		IServerContext svcContext = null;
		try {
			svcContext = AGSConnector.createContext(serviceName, serverType);
			GeometryServerPort gsPort = AGSConnector.createGeometryServerPort(svcContext);
			
			ETagUtil.setStubETag(gsPort, agsInput);
			// Like convexHull, yields one Geometry for the whole input array.
			Geometry rval = gsPort.union(inputSR, geometries);
			
			return new AGSResult<Geometry>(rval,gsPort);
		}
		finally {
			AGSConnector.releaseContext(svcContext);
		}

	}
	/**
	 * see {@link GeometryServerPort#intersect(SpatialReference, Geometry[], Geometry)}
	 */
	public AGSResult<Geometry[]> intersect(SpatialReference inputSR, Geometry[] inputGeometries
			, Geometry intersectorGeometry, AGSInput agsInput) {
		IServerContext svcContext = null;
		try {
			svcContext = AGSConnector.createContext(serviceName, serverType);
			GeometryServerPort gsPort = AGSConnector.createGeometryServerPort(svcContext);
			
			ETagUtil.setStubETag(gsPort, agsInput);
			// Takes an array plus a single intersector geometry and returns an array.
			Geometry[] rval = gsPort.intersect(inputSR, inputGeometries, intersectorGeometry);

			return new AGSResult<Geometry[]>(rval,gsPort);
		}
		finally {
			AGSConnector.releaseContext(svcContext);
		}

	}
	/**
	 * see {@link GeometryServerPort#difference(SpatialReference, Geometry[], Geometry)}
	 */
	public AGSResult<Geometry[]> difference(SpatialReference inputSR, Geometry[] geometries
			, Geometry erasingGeometry, AGSInput agsInput) {
		IServerContext svcContext = null;
		try {
			svcContext = AGSConnector.createContext(serviceName, serverType);
			GeometryServerPort gsPort = AGSConnector.createGeometryServerPort(svcContext);
			
			ETagUtil.setStubETag(gsPort, agsInput);
			// Same shape as intersect: an array of inputs, one erasing geometry, an array back.
			Geometry[] rval = gsPort.difference(inputSR, geometries, erasingGeometry);
			
			return new AGSResult<Geometry[]>(rval,gsPort);
		}
		finally {
			AGSConnector.releaseContext(svcContext);
		}

	}
	/**
	 * see {@link GeometryServerPort#reshape(SpatialReference, Geometry, Polyline)}
	 */
	public AGSResult<Geometry> reshape(SpatialReference inputSR, Geometry targetGeom, Polyline polyLine
			, AGSInput agsInput) {
		IServerContext svcContext = null;
		try {
			svcContext = AGSConnector.createContext(serviceName, serverType);
			GeometryServerPort gsPort = AGSConnector.createGeometryServerPort(svcContext);
			
			ETagUtil.setStubETag(gsPort, agsInput);
			// Works on one target geometry and one polyline and returns a single Geometry.
			Geometry rval = gsPort.reshape(inputSR, targetGeom, polyLine);
			
			return new AGSResult<Geometry>(rval,gsPort);
		}
		finally {
			AGSConnector.releaseContext(svcContext);
		}

	}
	/**
	 * see {@link GeometryServerPort#cut(SpatialReference, Geometry[], Polyline, Holder, Holder)}
	 */
	public AGSResult<Void> cut(SpatialReference inputSR, Geometry[] targetGeometries, Polyline polylineCutter
			, Holder<Geometry[]> cutGeomsHolder, Holder<int[]> intersectingGeomIndexHolder
			, AGSInput agsInput) {
		IServerContext svcContext = null;
		try {
			svcContext = AGSConnector.createContext(serviceName, serverType);
			GeometryServerPort gsPort = AGSConnector.createGeometryServerPort(svcContext);
			ETagUtil.setStubETag(gsPort, agsInput);
			// Output goes through cutGeomsHolder and intersectingGeomIndexHolder, which the caller
			// supplies and reads after return; as in getAreasAndLengths, the AGSResult value is
			// null.
			gsPort.cut(inputSR, targetGeometries, polylineCutter, cutGeomsHolder, intersectingGeomIndexHolder);
			
			return new AGSResult<Void>(null,gsPort);
		}
		finally {
			AGSConnector.releaseContext(svcContext);
		}
	}
	/**
	 * see {@link GeometryServerPort#generalize(SpatialReference, Geometry[], double, LinearUnit)} 
	 */
	public AGSResult<Geometry[]> generalize(SpatialReference inputSR, Geometry[] geometries
			,double maxDeviation, LinearUnit maxDeviationUnit, AGSInput agsInput) {
		IServerContext svcContext = null;
		try {
			svcContext = AGSConnector.createContext(serviceName, serverType);
			GeometryServerPort gsPort = AGSConnector.createGeometryServerPort(svcContext);
			
			ETagUtil.setStubETag(gsPort, agsInput);
			// maxDeviation and its unit are forwarded as separate arguments without conversion
			// here.
			Geometry[] rval = gsPort.generalize(inputSR, geometries, maxDeviation, maxDeviationUnit);
			
			return new AGSResult<Geometry[]>(rval,gsPort);
		}
		finally {
			AGSConnector.releaseContext(svcContext);
		}
	}
	
	/**
	 * see {@link GeometryServerPort#autoComplete(SpatialReference, Polygon[], Polyline[])} 
	 */
	public AGSResult<Polygon[]> autoComplete(SpatialReference inputSR, Polygon[] polygons
			, Polyline[] polylines, AGSInput agsInput) {
		IServerContext svcContext = null;
	
		try {
			svcContext = AGSConnector.createContext(serviceName, serverType);
			GeometryServerPort gsPort = AGSConnector.createGeometryServerPort(svcContext);
			
			ETagUtil.setStubETag(gsPort, agsInput);
			// Polygons and polylines go to the port as given; the result is an array of polygons.
			Polygon[] rval = gsPort.autoComplete(inputSR, polygons, polylines);
			
			return new AGSResult<Polygon[]>(rval,gsPort);
		}
		finally {
			AGSConnector.releaseContext(svcContext);
		}
	}
	/**
	 * see {@link GeometryServerPort#offset(SpatialReference, Geometry[], double, LinearUnit, EsriGeometryOffsetEnum, double, boolean)}
	 */
	public AGSResult<Geometry[]> offset(SpatialReference inputSR, Geometry[] geometries
			, double offsetDistance, LinearUnit offsetDistanceUnit
			, EsriGeometryOffsetEnum offsetHow, double bevelRatio, boolean simplifyResult
			, AGSInput agsInput) {
		IServerContext svcContext = null;
		
		try {
			svcContext = AGSConnector.createContext(serviceName, serverType);
			GeometryServerPort gsPort = AGSConnector.createGeometryServerPort(svcContext);
			
			ETagUtil.setStubETag(gsPort, agsInput);
			// All seven offset settings, including bevelRatio and simplifyResult, are forwarded in
			// the port's order with no defaults applied here.
			Geometry[] rval = gsPort.offset(inputSR, geometries, offsetDistance, offsetDistanceUnit
					, offsetHow, bevelRatio,simplifyResult);

			return new AGSResult<Geometry[]>(rval,gsPort);
		}
		finally {
			AGSConnector.releaseContext(svcContext);
		}
	}

	/**
	 * Creates a service info for a given service
	 * @param serviceName
	 */
	public static GeometryServiceInfo createGeometryServiceInfo(String serviceName) throws Exception {
		// Unlike the operations, no server context is opened here; only the configuration info is
		// read.
		ServerObjectManager soMgr = AGSConnector.getServerObjectManager(AGSConnector.connect());
		GeometryServiceInfo info = new GeometryServiceInfo();
		// Stored so each later operation can open its own context by this name.
		info.serviceName = serviceName;

		// Looked up with the same serverType that every operation uses for createContext.
		ServerObjectConfigurationInfo oinfo = new ServerObjectConfigurationInfo(soMgr.getConfigurationInfo(serviceName, serverType));
		info.serviceDesc = oinfo.getDescription();

		return info;
	}

	/**
	 * Shared by createGeometryServiceInfo and every operation; assigned once in the static
	 * initializer below.
	 */
	private static final String serverType;

	static {
		// the literal is XOR-scrambled with a rolling five-value key
		char[] chars = "".toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 90;
				break;
			case 1:
				key = 18;
				break;
			case 2:
				key = 3;
				break;
			case 3:
				key = 69;
				break;
			default:
				key = 39;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		// intern() returns the canonical String instance for these contents, so the value is built
		// once per class load.
		serverType = new String(chars).intern();
	}
	
}
