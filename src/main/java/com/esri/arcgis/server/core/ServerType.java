package com.esri.arcgis.server.core;

/**
 * Constants for the supported server types.
 *
 */
public class ServerType {

  /**
   * ArcGIS Server local.
   */
  static final int ARCGISLOCAL = 1; 
  /**
   * ArcGIS Server Internet.
   */
  static final int ARCGISINTERNET = 2; 
  /**
   * ArcIMS Server Local.
   */
  static final int ARCIMSLOCAL = 3;   
  /**
   * OGC(WMS) Service.
   */
  static final int WMS = 4;    
  /**
   * ArcWeb Services.
   */
  static final int ARCWEB = 5;
  /**
   * ArcWeb Services.
   */
  static final String ARCWEB_SERVICES = "ArcWeb Services";
  /**
   * OGC(WMS) Service.
   */
  static final String WMS_SERVICE = "OGC(WMS) Service";
  /**
   * ArcIMS Server Internet.
   */
  static final String ARCIMS_SERVER_INTERNET = "ArcIMS Server Internet";
  /**
   * ArcIMS Server Local.
   */
  static final String ARCIMS_SERVER_LOCAL = "ArcIMS Server Local";
  /**
   * ArcGIS Server Internet.
   */
  static final String ARCGIS_SERVER_INTERNET = "ArcGIS Server Internet";
  /**
   * ArcGIS Server local.
   */
  static final String ARCGIS_SERVER_LOCAL = "ArcGIS Server Local";
  
  /**
   * Specifies the type of server given the complete name of a bean class.
   * @param beanclass The complete name of a bean class.
   * @return A constant that specifies the type of server, or 0 if unknown.
   */
  static int getServerType(String beanclass) {
    
    // Matches only on the end of the class name, so the package is ignored. A null name throws
    // NullPointerException.
    if(beanclass.endsWith("AGSLocalMapResource") ||
       beanclass.endsWith("AGSLocalGeocodeResource") || 
       beanclass.endsWith("AGSLocalGPResource")) {
      
      return ARCGISLOCAL;
      
  } else if(beanclass.endsWith("AGSMapResource") || 
            beanclass.endsWith("AGSGeocodeResource") || 
            beanclass.endsWith("AGSGPResource")) {
    
    return ARCGISINTERNET;
      
    } else if(beanclass.endsWith("WMSMapResource")) {
      
      return WMS;
      
    } else if(beanclass.endsWith("AIMSMapResource")) {
      
      // Every AIMSMapResource maps to ARCIMSLOCAL. ArcIMS Internet has a display name but no
      // numeric constant.
      return ARCIMSLOCAL;
      
    } else if(beanclass.endsWith("AWSMapResource") ||
              beanclass.endsWith("AWSGeocodeResource") ||
              beanclass.endsWith("AWSQueryResource")) {
     
      return ARCWEB;
    }    
    // 0 matches none of the type constants and means the class is not recognised.
    return 0;                                                   
  }

  /**
   * Gets the server object type given the complete name of a bean class.
   * @param beanclass The name of the bean class.
   * @return The server object type, or null if unknown.
   */
  static String getServerObjectType(String beanclass) {

    // A WMS map resource shares "MapServer" with the ArcGIS map resources.
    if(beanclass.endsWith("AGSLocalMapResource") || 
		   beanclass.endsWith("AGSMapResource") || 
		   beanclass.endsWith("WMSMapResource")) {
    	
      return "MapServer";                        
      
    } else if(beanclass.endsWith("AGSLocalGeocodeResource") || 
    		      beanclass.endsWith("AGSGeocodeResource")) {
    	
      return "GeocodeServer";                 
      
    } else if(beanclass.endsWith("AIMSMapResource")) {
    	
      return "ImageServer"; //$NON-NLS-1$ 
      
    } else if(beanclass.endsWith("AWSMapResource")) {
    	
      return "MapImage"; //$NON-NLS-1$
      
    } else if(beanclass.endsWith("AWSGeocodeResource")) {
     
      return "AddressFinder"; //$NON-NLS-1$
      
    } else if(beanclass.endsWith("AWSQueryResource")) {
     
      return "SpatialQuery"; //$NON-NLS-1$
      
    } else if(beanclass.endsWith("AGSLocalGPResource") || 
    		beanclass.endsWith("AGSGPResource")) {
    	
      return "GPServer";    
      
    } else {  
      
    	// Also reached for suffixes that getServerType knows about but that have no object type
    	// here.
    	return null;                   
    }
  }

}
