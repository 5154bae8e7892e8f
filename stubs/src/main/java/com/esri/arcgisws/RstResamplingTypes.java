// Stand-in for the GIS server's SOAP API enumeration (not served): raster resampling of an image export.
package com.esri.arcgisws;

public enum RstResamplingTypes {
	RSP_NearestNeighbor, RSP_BilinearInterpolation, RSP_CubicConvolution;

	public static RstResamplingTypes fromString(String value) {
		return valueOf(value);
	}
}
