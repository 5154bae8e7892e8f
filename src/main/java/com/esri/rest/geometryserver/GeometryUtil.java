package com.esri.rest.geometryserver;

/** Geometry helpers. */
public class GeometryUtil {
	/** True for the well-known ids of linear units (9001-9099 and the 9000s' esri extensions 109001-109099). */
	public static boolean isLinearUnit(int wkid) {
		return (wkid > 9000 && wkid < 9100) || (wkid > 109000 && wkid < 109100);
	}
}
