package com.esri.client.app.util;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.client.ClientFactory;
import com.esri.client.util.ClientUtil;
import com.esri.rf.Breadcrumb;
import com.esri.rf.RRequest;
import com.esri.rf.util.RUtil;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * Builds REST, SOAP and viewer urls from the request's base url and named tokens. Token-based
 * methods need the matching tokens (serviceName, serviceType, layerId and so on) to be set on the
 * request.
 */
public class ClientUrlUtil {
	/**
	 * URL for resource: service {uri}/services
	 * @param rreq Request  
	 */
	public static String services(RRequest rreq)
	{
	  return new StringBuilder()
	    .append(RUtil.baseUrl(rreq))
	    .append("/").append("services").toString();
	}

	/**
	 * URL for resource: service {uri}/services/{serviceName}/{serviceType}
	 * @param rreq Request
	 * @param serviceName Name of service
	 * @param serviceType Type of service
	 */
	public static String service(RRequest rreq, String serviceName, String serviceType)
	{
	  // The match is case-insensitive and must cover the whole type string. serviceType must not
	  // be null.
	  if(serviceType.matches("(?i)MapServer")){
		//if this is a new gp result map service that contains result map data
		String jobId = (String)rreq.getNamedToken("jodId");
		if(jobId != null){
	    	return services(rreq) + "/" + RUtil.encodeUrl(serviceName) + "/" + serviceType + "/jobs/" + jobId;
	    }
	  }	
	  // e.g. name "A B", type "MapServer" gives {base}/services/A%20B/MapServer, assuming
	  // encodeUrl escapes spaces.
	  return services(rreq) + "/" + RUtil.encodeUrl(serviceName) + "/" + serviceType;
	}
	
	/**
	 * URL for resource: gp results as Map services
	 * @param rreq Request  
	 * @param serviceName Name of service
	 * @param jobId id of the job 
	 */
	public static String gpResultMapService(RRequest rreq, String serviceName, String jobId)
	{
	  return services(rreq) + "/" + RUtil.encodeUrl(serviceName) + "/MapServer" + "/jobs/" + jobId;
	}


	/**
	 * URL for resource: service {uri}/services/{serviceName}/{serviceType}
	 * @param rreq Request
	 */
	public static String service(RRequest rreq)
	{
	  return service(rreq, (String)rreq.getNamedToken("serviceName"), (String)rreq.getNamedToken("serviceType"));
	}
	
	/**
	 * URL for resource: service info {uri}/services/{serviceName}/{serviceType}/info
	 * @param rreq Request
	 */
	  public static String info(RRequest rreq)
	  {
	    return service(rreq, (String)rreq.getNamedToken("serviceName"), (String)rreq.getNamedToken("serviceType")) + "/info";
	  }

  /**
   * List of all uploaded files, available to the service
   *
   * @param rreq Request
   */
  public static String uploads(RRequest rreq)
  {
    return new StringBuilder()
      .append(service(rreq, (String) rreq.getNamedToken("serviceName"), (String) rreq.getNamedToken("serviceType")))
      .append("/")
      .append("uploads").toString();
  }

  /**
   * url used for uploading a file to a service
   *
   * @param rreq Request
   */
  public static String upload(RRequest rreq)
  {
    return new StringBuilder()
      .append(uploads(rreq))
      .append("/")
      .append("upload").toString();
  }

  public static String uploadItem(RRequest rreq)
  {
    return new StringBuilder()
      .append(service(rreq, (String) rreq.getNamedToken("serviceName"), (String) rreq.getNamedToken("serviceType")))
      .append("/")
      .append("uploads")
      .append("/")
      .append(RUtil.encodeUrl((String) rreq.getNamedToken("itemId")))
      .toString();
  }

	/**
	  * URL for resource: folder {uri}/services/{folderName}
	  * @param rreq Request
	  * @param folderName Folder name
	  */
	  public static String folder(RRequest rreq, String folderName)
	  {
	    return new StringBuilder()
	      .append(RUtil.baseUrl(rreq))
	      .append("/").append("services")
	      .append(ClientUtil.isEmptyString(folderName) ? 
	        "" : "/" + RUtil.encodeUrl(folderName) ).toString();
	  }	
	
	/**
	  * URL for resource: resource {uri}/services/{serviceName}/{serviceType}/exts/{extensionName}
	  * @param rreq Request
	  * @param extensionName Extension name
	  */
	  public static String extension(RRequest rreq, String extensionName)
	  {
	    return new StringBuilder()
	      .append(service(rreq))
				.append("/").append("exts")
	      .append(ClientUtil.isEmptyString(extensionName) ? 
	        "" : "/" + RUtil.encodeUrl(extensionName) ).toString();
	  }
	  
		  
  public static String customServerObjectResource(RRequest rreq, String extResourceName)
  {
    // An empty part is left out along with its slash, so an empty resource name gives service url
    // plus "/operation".
    return service(rreq)
      + (ClientUtil.isEmptyString(extResourceName) ? "" : "/"
      + RUtil.encodeUrl(extResourceName, true));
  }

  public static String customServerObjectOperation(RRequest rreq, String extResourceName, String operationName)
  {
    return customServerObjectResource(rreq, extResourceName)
      + (ClientUtil.isEmptyString(operationName) ? "" : "/"
      + RUtil.encodeUrl(operationName));
  }

  public static String extensionResource(RRequest rreq, String extensionName, String extResourceName)
  {
    return extension(rreq, extensionName) 
      + (ClientUtil.isEmptyString(extResourceName) ? "" : "/" 
        + RUtil.encodeUrl(extResourceName, true));
  }

  public static String extensionOperation(RRequest rreq, String extensionName, String extResourceName, String operationName)
  {
    return extensionResource(rreq, extensionName, extResourceName) 
      + (ClientUtil.isEmptyString(operationName) ? "" : "/" 
        + RUtil.encodeUrl(operationName)); 
  }  

	/**
	  * URL for resource: all layers  {uri}/services/{serviceName}/{serviceType}/layers
	  * @param rreq Request
	  */
	  public static String allLayers(RRequest rreq)
	  {
	    return new StringBuilder()
	      .append(service(rreq))
	      .append("/")
	      .append("layers").toString();
	  }	
	  /**
	   * URL for resource: all layers (dynamic) {uri}/services/{serviceName}/{serviceType}/layers?dynamicLayers=
	   * @param rreq Request
	   */
	   public static String dynamicAllLayers(RRequest rreq)
	   {
	     return new StringBuilder()
	       .append(service(rreq))
	       .append("/")
	       .append("layers")
	       .append("?")
				 .append("dynamicLayers")
	       .append("=")
	       .append(RUtil.encodeUrl((String)rreq.param("dynamicLayers"), false)).toString();
	   } 
	  /**
	   * URL for resource: legend  {uri}/services/{serviceName}/{serviceType}/legend
	   * @param rreq Request
	   */
 	  public static String legend(RRequest rreq)
 	  {
 	    return new StringBuilder()
 	      .append(service(rreq))
 	      .append("/")
 	      .append("legend").toString();
 	  }
 	  /**
 	   * URL for resource: legend (dynamic) {uri}/services/{serviceName}/{serviceType}/legend?dynamicLayers=
 	   * @param rreq Request
 	   */
 	   public static String dynamicLegend(RRequest rreq)
 	   {
 	     return new StringBuilder()
 	       .append(service(rreq))
 	       .append("/")
 	       .append("legend")
			   .append("?")
				 .append("dynamicLayers")
	       .append("=")
	       .append(RUtil.encodeUrl((String)rreq.param("dynamicLayers"), false)).toString();
 	   }

	  /**
	  	* URL for resource: layer {uri}/services/{serviceName}/{serviceType}/{layerId}
	  	* @param rreq Request
	  	*/
	  	public static String layer(RRequest rreq)
	  	{
	  	  // layerId is appended as the token holds it, with no encoding.
	  	  return service(rreq) + "/" + (String)rreq.getNamedToken("layerId");
	  	}
  	/**
  	 * URL for resource: layer {uri}/services/{serviceName}/{serviceType}/{layerId}
  	 * @param rreq Request
  	 */
	 public static String layer(RRequest rreq, long layerId)
  	  {
  	    return service(rreq) + "/" + layerId;
  	  }
  	 
  	 
   	/**
     * URL for resource: dynamicLayer {uri}/services/{serviceName}/{serviceType}/dynamicLayer
   	 * @param rreq Request
   	 */
   	  public static String dynamicLayer(RRequest rreq)
   	  {
   	    return new StringBuilder()
   	      .append(service(rreq))
   	      .append("/").append("dynamicLayer").toString();
   	  }
   	  
	 /**
     * URL for resource: dynamicLayer with layer param {uri}/services/{serviceName}/{serviceType}/dynamicLayer?layer={layer}
   	 * @param rreq Request
   	 */
   	  public static String dynamicLayerWithLayerParameter(RRequest rreq)
   	  {
   	    return new StringBuilder()
   	      .append(dynamicLayer(rreq))
   	      .append("?").append("layer")
   	      .append("=")
   	      .append(RUtil.encodeUrl((String)rreq.param("layer"), false)).toString();
   	  }
   	  
 	 /**
 	 	* URL for resource: dynamicLayer feature with layer param {uri}/services/{serviceName}/{serviceType}/dynamicLayer/{featureId}?layer={layer}
 	 	* @param rreq Request
 	 	*/
 	  public static String dynamicFeatureWithLayerParameter(RRequest rreq, long featureId)
 	  {
 	    return new StringBuilder()
 	      .append(dynamicLayer(rreq))
 	      .append("/")  
 	      .append(featureId)
	      .append("?").append("layer")
	      .append("=")
	      .append(RUtil.encodeUrl((String)rreq.param("layer"), false)).toString();
 	  }
 	  
   	 /**
     * URL for resource: dynamicLayer query {uri}/services/{serviceName}/{serviceType}/dynamicLayer/query
   	 * @param rreq Request
   	 */
   	  public static String dynamicLayerQuery(RRequest rreq)
   	  {
   	    return new StringBuilder()
   	      .append(service(rreq))
   	      .append("/").append("dynamicLayer").
   	      append("/")
   	      .append("query").toString();
   	  }
   	  
	 /**
    * URL for resource: dynamicLayer generateRenderer {uri}/services/{serviceName}/{serviceType}/dynamicLayer/generateRenderer
  	 * @param rreq Request
  	 */
  	  public static String dynamicLayerGenerateRenderer(RRequest rreq)
  	  {
  	    return new StringBuilder()
  	      .append(service(rreq))
  	      .append("/").append("dynamicLayer").
  	      append("/")
  	      .append("generateRenderer").toString();
  	  }
  	  
 	 /**
	    * URL for resource: dynamicLayer query with layer param {uri}/services/{serviceName}/{serviceType}/dynamicLayer/query?layer={layer}
   	 * @param rreq Request
   	 */
   	  public static String dynamicLayerQueryWithLayerParameter(RRequest rreq)
   	  {
   	    return new StringBuilder()
   	      .append(dynamicLayerQuery(rreq))
   	      .append("?").append("layer")
   	      .append("=")
   	      .append(RUtil.encodeUrl((String)rreq.param("layer"), false)).toString();
   	  }  
   	  
   	 /**
     * URL for resource: dynamicLayer generateRenderer with layer param {uri}/services/{serviceName}/{serviceType}/dynamicLayer/generateRenderer?layer={layer}
   	 * @param rreq Request
   	 */
   	  public static String dynamicLayerGenerateRendererWithLayerParameter(RRequest rreq)
   	  {
   	    return new StringBuilder()
   	      .append(dynamicLayerGenerateRenderer(rreq))
   	      .append("?").append("layer")
   	      .append("=")
   	      .append(RUtil.encodeUrl((String)rreq.param("layer"), false)).toString();
   	  }

	  /**
	   * URL for resource: feature {uri}/services/{serviceName}/{serviceType}/{layerId}/{featureId}
	   * @param rreq Request
	   */
 	  public static String feature(RRequest rreq)
 	  {
 	    return layer(rreq) + "/" + (String)rreq.getNamedToken("featureId");
 	  }

 	 public static String attachmentInfos(RRequest rreq)
 	  {
 	    return new StringBuilder()
 	      .append(feature(rreq))
 	      .append("/").append("attachments").toString();
 	  }
 	 
  	public static String dynamicAttachmentInfos(RRequest rreq, long featureId)
  	{
 		return new StringBuilder()
  	      .append(dynamicLayer(rreq))
  	      .append("/")  
  	      .append(featureId)
		  .append("/attachments?").append("layer")
		  .append("=")
		  .append(RUtil.encodeUrl((String)rreq.param("layer"), false)).toString();
  	}

 	 public static String attachment(RRequest rreq)
 	  {
 	    return attachmentInfos(rreq) + "/" + (String)rreq.getNamedToken("attachmentId");
 	  }


  	public static String dynamicAttachment(RRequest rreq, long featureId, long attachmentID)
  	{
 		return new StringBuilder()
  		.append(dynamicLayer(rreq))
  		.append("/")
  		.append(featureId)
  		.append("/attachments/")
  		.append(attachmentID)
  		.append("?").append("layer")
	    .append("=")
	    .append(RUtil.encodeUrl((String)rreq.param("layer"), false))
	    .toString();
  	}
 	 
 	 public static String htmlPopup(RRequest rreq, boolean includeGDBVersion)
 	  {
 	     String htmlPopupUrl = null; 
 	     
 	    //add geodatabase version when value is not empty
 	     if(includeGDBVersion && !RUtil.isEmptyString((String)rreq.param("gdbVersion"))){
 	    	htmlPopupUrl = new StringBuilder()
	 	      .append(feature(rreq))
	 		  .append("/").append("htmlPopup")
	 		  .append("?gdbVersion=")
	 		  .append(RUtil.encodeUrl((String)rreq.param("gdbVersion"))).toString();
 	     }else{
 	    	htmlPopupUrl = new StringBuilder()
	 	      .append(feature(rreq))
	 	      .append("/").append("htmlPopup").toString();
 	     }	
 	    
	 	 return htmlPopupUrl;
 	  }
 	 
 	 public static String rasterAttributeTable(RRequest rreq)
	  	{
	    	 return new StringBuilder()
	      	.append(service(rreq))
	      	.append("/").append("rasterAttributeTable").toString();
	  	}
	  	
	  	
	  	
	 	  /**
	 	 	* URL for resource: rasterCatalogItem {uri}/services/{serviceName}/{serviceType}/{rasterId}
	 	 	* @param rreq Request
	 	 	*/
	 	  	public static String rasterCatalogItem(RRequest rreq)
	 	  	{
	 	  	  return service(rreq) + "/" + (String)rreq.getNamedToken("rasterId");
	 	  	}
	 	  	
	 	public static String rasterCatalogItem(RRequest rreq, long rasterId)
	 	{
	 	    return service(rreq) + "/"+rasterId;
	 	}
 	   	 /**
  	  		* URL for resource: rasterImage {uri}/services/{serviceName}/{serviceType}/{rasterId}/image
  	  		* @param rreq Request
  	  		*/
  	  		public static String rasterImage(RRequest rreq)
  	  		{
  	  		  return new StringBuilder()
  	  		    .append(rasterCatalogItem(rreq))
  	  		   	.append("/").append("image").toString();
  	  		}
   	    /**
  	  		* URL for resource: rasterInfo {uri}/services/{serviceName}/{serviceType}/{rasterId}/info
  	  		* @param rreq Request
  	  	*/
  	  		public static String rasterInfo(RRequest rreq)
  	  		{		
  	  		  return new StringBuilder()
  	  		    .append(rasterCatalogItem(rreq))
  	  		   	.append("/").append("info").toString();
  	  		}
	  	   	 /**
	  	  		* URL for resource: rasterThumbnail {uri}/services/{serviceName}/{serviceType}/{rasterId}/thumbnail
	  	  		* @param rreq Request
	  	  		*/
	  	  		public static String rasterThumbnail(RRequest rreq)
	  	  		{
	  	  		  return new StringBuilder()
	  	  		    .append(rasterCatalogItem(rreq))
	  	  		   	.append("/").append("thumbnail").toString();
	  	  		}
	  	
	  		  public static String task(RRequest rreq)
	  		  {
	  		    return service(rreq) + "/" + RUtil.encodeUrl((String)rreq.getNamedToken("taskName"));
	  		  }
	  		  public static String task(RRequest rreq, String taskName)
	  		  {
	  		    return service(rreq) + "/" + RUtil.encodeUrl(taskName);
	  		  }
	  		  
	  		public static String job(RRequest rreq)
	  		  {
	  		    // The task name comes from the taskName token even when a job id is given
	  		    // directly. Unlike service(), the "jodId" value is encoded here.
	  		    return task(rreq) + "/jobs/" + RUtil.encodeUrl((String)rreq.getNamedToken("jodId"));
	  		  } 		  
	  		  
	  		  public static String job(RRequest rreq, String jobId)
	  		  {
	  		    return task(rreq) + "/jobs/" + RUtil.encodeUrl(jobId);
	  		  } 

	  		
	  		public static String gpResult(RRequest rreq)
	  		  {
	  		    // Builds on job(), so the taskName and "jodId" tokens must both be present.
	  		    return job(rreq) + "/results/" + RUtil.encodeUrl((String)rreq.getNamedToken("gpResultParamName"));
	  		  }
	  		  
	  		public static String gpResult(RRequest rreq, String gpResultParamName)
	  		  {
	  		    return job(rreq) + "/results/" + RUtil.encodeUrl(gpResultParamName);
	  		  }
	  		
	  		public static String gpInput(RRequest rreq)
	  		  {
	  		    return job(rreq) + "/inputs/" + RUtil.encodeUrl((String)rreq.getNamedToken("gpInputParamName"));
	  		  }
	  		
	  		public static String gpInput(RRequest rreq, String gpInputParamName)
	  		  {
	  		    return job(rreq) + "/inputs/" + RUtil.encodeUrl(gpInputParamName);
	  		  }
	  		
	  		  public static String version(RRequest rreq, String versionName)
	  		  {
	  		    return new StringBuilder()
	  		      .append(service(rreq))
	  		      .append("/")
	  		      .append("versions")
	  		      .append("/")
	  		      .append(RUtil.encodeUrl(versionName))
	  		      .toString();
	  		  }
	  				  
	  		  public static String replica(RRequest rreq, String replicaName)
	  		  {
	  		    return new StringBuilder()
	  		      .append(service(rreq))
	  		      .append("/")
	  		      .append("replicas")
	  		      .append("/")
	  		      .append(RUtil.encodeUrl(replicaName))
	  		      .toString();
	  		  }
  	public static String getArcGISDotComUrl( RRequest rreq, JSONObject tileInfo, boolean forLayer )
  	{
    	//compose the arcgis.com url of current SD map service
    	String arcgisBaseUrl = ClientFactory.getClientProperties().getProperty( "arcgis.com.map", "http://www.arcgis.com/home/webmap/viewer.html" );
    	// With forLayer set, the layerId token must be present because layer() reads it.
    	String fullServiceUrl = RUtil.absoluteBaseUrl( rreq ) + ( forLayer ? layer( rreq ) : service( rreq ) );
    	boolean isBaseMap = false;
    	if (tileInfo != null) {
		  JSONObject spatialReference = tileInfo.optJSONObject("spatialReference");
		  Integer wkid = spatialReference != null ? spatialReference.optInt("wkid") : null;
		  // A spatial reference with any wkid other than these three makes the link use basemapUrl
		  // instead of url. Without tileInfo or a spatialReference, wkid is null and url is used.
		  if( wkid != null && wkid != 102100 && wkid != 3857 && wkid != 102113 )
		  {
			isBaseMap = true;
		  }
		}
    	// The whole absolute service url is encoded as one query value, so its own "/", ":" and
    	// "?" do not split the outer viewer query.
    	return arcgisBaseUrl + "?" + ( ( isBaseMap ) ? "basemapUrl=" : "url=" ) + RUtil.encodeUrl( fullServiceUrl, false) + "&source=sd";
  	}
  
  	public static String getArcGISDotComUrl( RRequest rreq, String serviceName, String serviceType, JSONObject tileInfo, boolean forLayer )
	{
    	//compose the arcgis.com url of current SD map service
    	String arcgisBaseUrl = ClientFactory.getClientProperties().getProperty( "arcgis.com.map", "http://www.arcgis.com/home/webmap/viewer.html" );
    	String fullServiceUrl = RUtil.absoluteBaseUrl( rreq ) + service( rreq, serviceName, serviceType );
    	boolean isBaseMap = false;
    	if (tileInfo != null) {
		  JSONObject spatialReference = tileInfo.optJSONObject("spatialReference");
		  Integer wkid = spatialReference != null ? spatialReference.optInt("wkid") : null;
		  // Same wkid rule as the single-request overload; only the service name and type come
		  // from the caller instead of request tokens.
		  if( wkid != null && wkid != 102100 && wkid != 3857 && wkid != 102113 )
		  {
			isBaseMap = true;
		  }
		}        
	    return arcgisBaseUrl + "?" + ( ( isBaseMap ) ? "basemapUrl=" : "url=" ) + RUtil.encodeUrl( fullServiceUrl, false) + "&source=sd";	    
	}
  	
  	public static String getArcGISDotComUrlForKML(RRequest rreq) {
       	// compose the arcgis.com url of a service, eg.
       	// http://www.arcgis.com/home/webmap/viewer.html?kml=[fullServiceUrl]?f=kmz
       	String arcgisBaseUrl = ClientFactory.getClientProperties().getProperty(
       			"arcgis.com.map",
       			"http://www.arcgis.com/home/webmap/viewer.html");
       	String fullServiceUrl = RUtil.absoluteBaseUrl(rreq) + service( rreq );    	
       	// "?f=kmz" is added after encoding, so it stays raw at the end of the kml value, as in the
       	// example above.
       	return arcgisBaseUrl + "?" + "kml=" + RUtil.encodeUrl(fullServiceUrl, false) + "?f=kmz";
   }  
  	
	/**
   	* Generates a url that is compatible with the viewer.html application to construct
   	* a featureCollection using footPrints option
    */
  	public static String getArcGISDotComFCUrlForService( RRequest rreq )
   	{
     	//compose the arcgis.com url of a service 
     	String arcgisBaseUrl = ClientFactory.getClientProperties().getProperty( "arcgis.com.map", "http://www.arcgis.com/home/webmap/viewer.html" );
     	// The footprints query belongs to the service url, so it is encoded inside the
     	// featurecollection value.
     	String fullServiceUrl = RUtil.absoluteBaseUrl( rreq ) + service( rreq ) + "?f=json&option=footprints";
     	return arcgisBaseUrl + "?" + "featurecollection=" + RUtil.encodeUrl( fullServiceUrl, false) + "&supportsProjection=true&supportsJSONP=true";
   }
  	
  	/**
   	* Generates a url that is compatible with the viewer.html application to construct
   	* a featureCollection using footPrints option
    */
	public static String getArcGISDotComFCUrlForFolder( RRequest rreq, String folderName )
 	{
   	    //compose the arcgis.com url of a folder 
   	    String arcgisBaseUrl = ClientFactory.getClientProperties().getProperty( "arcgis.com.map", "http://www.arcgis.com/home/webmap/viewer.html" );
   	    // An empty or null folder name points at the services root. The folder name is added as
   	    // given and is encoded only as part of the whole value below.
   	    String folderUrl = RUtil.absoluteBaseUrl( rreq ) + services( rreq ) + ( RUtil.isEmptyString( folderName ) ? "" : "/" + folderName ) + "?f=json&option=footprints";
   	    return arcgisBaseUrl + "?" + "featurecollection=" + RUtil.encodeUrl( folderUrl, false) + "&supportsProjection=true&supportsJSONP=true";
 	}
  	
  	public static String getArcGISDotComText()
    {
    	// Link text shown for the viewer, configurable with a fixed default.
    	return ClientFactory.getClientProperties().getProperty( "arcgis.com.map.text", "ArcGIS" );
    }
  	
  	/**
   	* Returns the context path that was provided in the original request to the client servlet. 
   	* A custom header (X-Forwarded-Request-Context) should contain the context url that was originally provided to the client servlet.
   	* The custom header is typically instated by a reverse proxy via rewrite rule.
   	*
   	* If the request carries X-Forwarded-For or X-Forwarded-Host, it is treated as coming from a reverse proxy
   	* and the default web context url of the request is used instead.
   	* 
   	* Otherwise X-Forwarded-Url-Base is used if present and it is an absolute path, and getContextPath as the last resort
   	*/
    public static String baseContextUrl(RRequest rreq)
    {
      HttpServletRequest req = rreq.getRequest();
      String xfContextUrl = null;
      xfContextUrl = req.getHeader("X-Forwarded-Request-Context"); // important: case insensitive
      String xForwardedHost = RUtil.nonEmptyString(req.getHeader("X-Forwarded-For"), req.getHeader("X-Forwarded-Host"));      
      boolean isRequestFromReverseProxy = !RUtil.isEmptyString(xForwardedHost);
      // A forwarded-for or forwarded-host header overrides any X-Forwarded-Request-Context value
      // read above.
      if( isRequestFromReverseProxy ) 	
       	xfContextUrl = rreq.getDefaultWebContextUrl();
      if (!RUtil.isEmptyString(xfContextUrl)) {
      	int idx = xfContextUrl.indexOf("//");
        idx = xfContextUrl.indexOf("/", idx + 2);
        if (idx > 0) 
        {
         String contextPath = xfContextUrl.substring(idx, xfContextUrl.length());
         if (isAbsolutePath(contextPath))
         {
           return contextPath;
         }
        }
        // Once a context url is present, a url with no path after the host, or a path that fails
        // isAbsolutePath, yields "/". The X-Forwarded-Url-Base and servlet fallbacks are not
        // tried.
        return "/";
      }
      String xfUrlBase = req.getHeader("X-Forwarded-Url-Base");
      // Used only if it is a bare absolute path, such as "/arcgis". A full url or a value with a
      // query is ignored.
      if (!RUtil.isEmptyString(xfUrlBase) && isAbsolutePath(xfUrlBase))
      {
        return xfUrlBase;
      }

      String cpath = rreq.getRequest().getContextPath();
      // Every "/rest" or "/rest/" is removed, e.g. "/arcgis/rest" becomes "/arcgis". A root
      // context of "" stays "".
      cpath = (cpath == null) ? "/" : (cpath.replaceAll("/rest/?", ""));
      return cpath;
    }
  	    
	 /**
	  * Gets url of the SOAP endpoint
	  * @param rreq Request
	  */
	  public static String getSoapUrl(RRequest rreq)
	  {	    
	    // Absolute host, then the resolved context path, so proxied requests get their outside
	    // path.
	    return new StringBuilder()
	      .append(RUtil.absoluteBaseUrl(rreq))
	      .append(baseContextUrl(rreq))
	      .append("/").append("services").toString();
	  }
	  
	  /**
	    * Gets url of the rest reference document
	    * @param rreq Request
	    */
	    public static String getRESTAPIReferenceUrl(RRequest rreq)
	    {
    		String requestURI = "/rest/services";
	    	
    		List<Breadcrumb> breadcrumbs = new ArrayList<Breadcrumb>( rreq.getBreadcrumbs() );
	    	if( breadcrumbs != null && ! breadcrumbs.isEmpty() )
	    	{
	    		// The last breadcrumb, the current page, replaces the default "/rest/services".
	    		requestURI = (breadcrumbs.get(breadcrumbs.size() - 1 )).getUrl();
	    	}
	    	
	    	String baseURL = RUtil.absoluteBaseUrl(rreq)+ baseContextUrl(rreq);
    		// The url must contain "/rest", or indexOf gives -1 and substring throws. Any query is
    		// cut off before "?f=help" is added. For example,
    		// "/arcgis/rest/services/A/MapServer?f=json" becomes
    		// "/rest/services/A/MapServer?f=help".
    		String helpURL = baseURL + requestURI.substring(requestURI.indexOf("/rest"), ( requestURI.indexOf("?") > 0 ) ? requestURI.indexOf("?") : requestURI.length()) + "?f=help";
    		return helpURL;
	    }
	  	  
	    public static String getRESTHelpUrl(RRequest rreq)
	    {
	      // Rooted at the same context as the SOAP and reference urls.
	      return RUtil.absoluteBaseUrl(rreq) + baseContextUrl(rreq)+ "/sdk/rest/servicesdirectory.html";
	    }
  
	  /**
	    * Gets url to the soap service endpoint, e.g. {uri}/services/{serviceName}/{serviceType)
	    * @param rreq Request
	    */
	    public static String soapService(RRequest rreq)
	    {
	      String serviceTypeToken = (String)rreq.getNamedToken("serviceType");
	      // These types are addressed under the map service. For example, type FeatureServer gives
	      // {soap}/{name}/MapServer/FeatureServer.
	      if (serviceTypeToken.matches("(?i)FeatureServer|NAServer|MobileServer"))
	      {
	        serviceTypeToken = "MapServer/" + serviceTypeToken;
	      }
	      return getSoapUrl(rreq) + "/" + 
	        RUtil.encodeUrl((String)rreq.getNamedToken("serviceName")) + "/" + 
	        RUtil.encodeUrl(serviceTypeToken);
	    }
	  
	public static String getArcGISJSAPIUrl()
	{
		// The JS API location is configurable; the default applies when the property is absent.
		return ClientFactory.getClientProperties().getProperty( "jsapi.arcgis", "http://serverapi.arcgisonline.com/jsapi/arcgis/?v=2.6" );	  	 		  	
	}
	
	public static String getArcGISJSAPICssUrl()
	{
		return ClientFactory.getClientProperties().getProperty( "jsapi.arcgis.css", "http://serverapi.arcgisonline.com/jsapi/arcgis/2.6/js/dojo/dijit/themes/tundra/tundra.css" );	  	
	}  
	
	public static String getArcGISJSAPISDKUrl()
	{
		return ClientFactory.getClientProperties().getProperty( "jsapi.arcgis.sdk", "http://help.arcgis.com/en/webapi/javascript/arcgis/" );
	}
	
	public static String getRESTAPIReferenceBaseUrl( RRequest rreq )
	{
		return RUtil.absoluteBaseUrl(rreq) + baseContextUrl(rreq)+ "/sdk/rest/";
	}

	/**
	 * Accepts only a path that starts with "/" and parses as a URI with no scheme, authority,
	 * query or fragment. "//host/x" starts with "/" but parses with an authority, so it is
	 * rejected; "/a?b" is rejected for its query.
	 */
	private static boolean isAbsolutePath(String value)
	{
		if (!value.startsWith("/"))
		{
			return false;
		}
		try
		{
			URI uri = new URI(value);
			return uri.getScheme() == null && uri.getRawAuthority() == null
				&& uri.getRawQuery() == null && uri.getRawFragment() == null;
		}
		catch (URISyntaxException e)
		{
			// A value that does not parse counts as not absolute rather than failing the caller.
			return false;
		}
	}

	/**
	 * Static helpers only; never instantiated.
	 */
	private ClientUrlUtil() {}
}
