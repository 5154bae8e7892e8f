package com.esri.arcgis.server.core;

/**
 * Shared type-name constants. Interface fields are public static final anyway, so the modifiers
 * here add nothing.
 */
public interface IServerObjectType {
	final static String MAP = "MapServer"; //$NON-NLS-1$
	final static String GEOCODE = "GeocodeServer"; //$NON-NLS-1$
	final static String NA = "NAServer"; //$NON-NLS-1$
	final static String MOBILE = "MobileServer"; //$NON-NLS-1$
	final static String KML = "KmlServer"; //$NON-NLS-1$
	final static String IMAGE = "ImageServer"; //$NON-NLS-1$
	final static String GP = "GPServer"; //$NON-NLS-1$

	//for task
	final static String MAPIMAGE = "MapImage"; //$NON-NLS-1$
	
	//geocode specific
	final static String FINDADDRESS = "AddressFinder"; //$NON-NLS-1$
	final static String FINDPLACE = "PlaceFinder"; //$NON-NLS-1$
	final static String SPATIALQUERY = "SpatialQuery";
}
