package com.esri.arcgis.rest.handler.geoenrichment;

import com.esri.arcgis.discovery.servicelib.type.ServiceTypeInfo;
import com.esri.arcgis.discovery.servicelib.type.TypeManager;

/**
 * This class provides information on the version of GeoEnrichment that is
 * installed (classic or new)
 */
final public class GeoEnrichmentVersionProvider {
	
	private static final int UNKNOWN = -1;
	private static final int GE_VERSION_1 = 1;
	private static final int GE_VERSION_2 = 2;
	
	private static int version = UNKNOWN;
	
	static {
		detectGeoEnrichmentVersion();
	}
	
	/**
	 * Sets version 2 when the type CLSID starts with com.esri.ge and that class loads, and version
	 * 1 when the prefix matches but the class is missing. Otherwise version stays UNKNOWN.
	 */
	private static void detectGeoEnrichmentVersion() 
	{
		TypeManager typeMgr = TypeManager.getTypeManager();
		ServiceTypeInfo typeInfo = typeMgr.getServiceTypeInfo("GeoEnrichmentServer");
		
		// A type CLSID starting with com.esri.ge needs an associated server provider class - let's check...
		boolean useClassic = typeInfo==null || typeInfo.getTypeCLSID()==null || !typeInfo.getTypeCLSID().startsWith("com.esri.ge");
		
		if(!useClassic){
			try{
				String className = typeInfo.getTypeCLSID();
				Class.forName(className);
				version = GE_VERSION_2; // provider class is available
			}catch(ClassNotFoundException e){
				version = GE_VERSION_1; // new class name, but no matching server provider class
			}
		}
	}
	
	/**
	 * @return true if classic GeoEnrichment is installed
	 */
	public static boolean isClassicGeoEnrichmentInstalled() {
		
		// Detection runs again on every call while the version is still UNKNOWN.
		if( version==UNKNOWN ){
			detectGeoEnrichmentVersion();
		}
		
		return (version==GE_VERSION_1);

	}
	
}
