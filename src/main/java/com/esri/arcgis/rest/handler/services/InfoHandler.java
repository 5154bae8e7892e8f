/*
 * Serves per-service info resources: an HTML info page, item info as HTML or JSON, a thumbnail
 * image, and metadata as raw XML, transformed XML or HTML. service reads folder, service and type
 * from the URL tokens, picks the operation, and each operation fetches its data through
 * DiscoveryAdminUtil wrappers that turn admin failures into HttpExceptions. One metadata
 * transformer, built once from client properties, is shared by every request.
 */
package com.esri.arcgis.rest.handler.services;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.security.AuthenticationMode;
import com.esri.arcgis.discovery.admin.security.SecurityFactory;
import com.esri.arcgis.rest.framework.HttpException;
import com.esri.arcgis.rest.framework.RFormat;
import com.esri.arcgis.rest.framework.RHandler;
import com.esri.arcgis.rest.framework.RRequest;
import com.esri.arcgis.rest.framework.RView;
import com.esri.arcgis.rest.framework.util.DiscoveryAdminUtil;
import com.esri.arcgis.rest.framework.util.RUtil;
import com.esri.arcgis.rest.handler.metadata.MetadataTransformer;
import com.esri.arcgis.rest.handler.metadata.MetadataTransformerConfig;
import com.esri.arcgis.rest.handler.templates.StaticResourceTemplate;
import com.esri.arcgis.rest.handler.util.ClientAppUtil;
import com.esri.arcgis.rest.server.ClientFactory;
import com.esri.arcgis.rest.server.featureserver.FeatureServiceClient;
import com.esri.arcgis.rest.server.services.ServiceInfoData;
import com.esri.arcgis.rest.server.util.IOUtil;

import jakarta.servlet.ServletException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Map;
import java.util.logging.Level;

import org.json.JSONObject;

public class InfoHandler implements RHandler {
	/**
	 * Built once at class load from the "metadata-transform-mappings" client property and reused
	 * for all metadata requests.
	 */
	static MetadataTransformerConfig metadataTransformConfig = new MetadataTransformerConfig(ClientFactory.getClientProperties().getProperty("metadata-transform-mappings"));
	static MetadataTransformer metadataTransformer = new MetadataTransformer(metadataTransformConfig);
	
	@Override
	public void service(RRequest rreq) throws IOException ,ServletException
    {
    	String folderName = rreq.getNamedToken("folderName");
    	String serviceName = rreq.getNamedToken("serviceName");
    	String serviceType = rreq.getNamedToken("serviceType");
    	boolean isSDS = false, isCustomdata = false;
    	// Only a FeatureServer can be flagged as SDS or custom data, and only those flags keep an
    	// extension type from being relabelled.
    	if(serviceType.equalsIgnoreCase("FeatureServer")){
	    FeatureServiceClient fsclient = new FeatureServiceClient(serviceName);
	    if(fsclient.isSDSService())
	    	isSDS = true;
	    if(fsclient.isCustomdataService())
	    	isCustomdata = true;
    	}
	// Other extension service types are looked up as their MapServer, so item info, thumbnail and
	// metadata come from the map service.
	if ( ClientAppUtil.isExtensionServiceType(serviceType) && !isSDS && !isCustomdata)
    		serviceType = "MapServer";
    	if ( rreq.isOperation("iteminfo") )
    		itemInfo(rreq, folderName, serviceName, serviceType);
    	else if ( rreq.isOperation("thumbnail") )
    		serviceThumbnail(rreq, folderName, serviceName, serviceType);
    	else if ( rreq.isOperation("metadata") )
    		serviceMetadata(rreq, folderName, serviceName, serviceType);
    	else
    		info(rreq,serviceName);
    }
	
	private void info(final RRequest rreq, final String serviceName) throws ServletException,IOException
    {
    	RUtil.logger().finest("In info");
    	RView view = RView.newInstanceWithDefaultJsonUrl( ClientAppUtil.clientFilePath("/services/info/info.jsp"),"Info ("+serviceName+")");
    	StaticResourceTemplate.Config cfg = new StaticResourceTemplate.Config(rreq, view);
    	cfg.supportedFormats(RFormat.HTML);
    	cfg.executionErrorMessage("Error in getting Info for service ");
    	
    	(new StaticResourceTemplate(cfg) {
			
			@Override
			protected JSONObject doResource() 
    	    {
				return null;
    	    }

			@Override
			protected Map<String, Object> requestAttributes(JSONObject response) {
				return null;
			}
    	}).execute();
    }
	
	private void itemInfo(final RRequest rreq, final String folderName, final String serviceName, final String serviceType) throws ServletException,IOException
    {
    	RUtil.logger().finest("In itemInfo");
    	RView view = RView.newInstanceWithDefaultJsonUrl( ClientAppUtil.clientFilePath("/services/info/iteminfo.jsp"),"ItemInfo");
    	StaticResourceTemplate.Config cfg = new StaticResourceTemplate.Config(rreq, view);
    	cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
    	cfg.executionErrorMessage("Error in getting ItemInfo for service " + serviceName);
    	
    	// Item info is fetched before rendering so its hash can serve as an ETag.
    	JSONObject jsonObject = getServiceIteminfo(folderName, serviceName, serviceType);
    	
    	if(jsonObject!= null )
    	{
    		// The ETag is the hex hashCode of the JSON text; on a match the method returns without
    		// running the template.
    		if( rreq.etagMatch(Integer.toHexString(jsonObject.toString().hashCode())))
    			return;
    	}
    	
    	(new StaticResourceTemplate(cfg) {
			
			@Override
			protected Map<String, Object> requestAttributes(JSONObject response) {
				return RUtil.toMap("itemInfo", response);
			}

			@Override
			protected JSONObject doResource() {
				try {
		            // Fetches the item info a second time for the template's response body.
		            return getServiceIteminfo(folderName, serviceName, serviceType);
		        }
		        catch (Exception e) {
		            RUtil.logger().log(Level.WARNING, "Error in getting ItemInfo for service " + serviceName, e);
		            // getServiceIteminfo already throws HttpException; this wrap covers anything
		            // else raised inside the call.
		            throw new HttpException(e.getMessage(), e);
		        }
			}
    		
    	}).execute();
    }

	private void serviceThumbnail(final RRequest rreq, final String folderName, final String serviceName, final String serviceType) throws ServletException,IOException
    {
    	RUtil.logger().finest("In serviceThumbnail");
    	RView view = RView.newInstanceWithDefaultJsonUrl( ClientAppUtil.clientFilePath("/services/info/iteminfo.jsp"),"ItemInfo");
    	StaticResourceTemplate.Config cfg = new StaticResourceTemplate.Config(rreq, view);
    	cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
    	cfg.executionErrorMessage("Error in getting Thumbnail for service " + serviceName);
    	// Non-HTTP lookup failures come back as null and end in the 404 below.
    	ServiceInfoData siData = getServiceThumbnail(folderName, serviceName, serviceType);
    	if(siData != null && siData.getInputStream() != null)
    	{
    		// The thumbnail stream is written directly with its own content type, or
    		// application/octet-stream when none is given, so the view and formats set above do
    		// not shape this response.
    		rreq.writeResponse(siData.getInputStream(), 
    				RUtil.toMap("Content-Type", siData.getContentType() != null? siData.getContentType():"application/octet-stream") );
    	}
    	else 
    		throw new HttpException(404,"Thumbnail not found");
    }
	
	private void serviceMetadata(final RRequest rreq, final String folderName, final String serviceName, final String serviceType) throws ServletException,IOException
    {
    	RUtil.logger().finest("In serviceMetadata");
    	RView view = RView.newInstanceWithDefaultJsonUrl( ClientAppUtil.clientFilePath("/services/info/iteminfo.jsp"),"Metadata");
    	StaticResourceTemplate.Config cfg = new StaticResourceTemplate.Config(rreq, view);
    	cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
    	cfg.executionErrorMessage("Error in getting Metadata for service " + serviceName);
    	try{
    		ServiceInfoData siData = getServiceMetadata(folderName, serviceName, serviceType);
    		if(siData != null && siData.getInputStream() != null)
    		{	
				String format = rreq.param("format");
				String output = rreq.param("output");
				if(RUtil.isEmptyString(output)){
					String fParam = rreq.param("f");
					// When output is not given, an f value containing "html" in any case, such as
					// f=html, switches the output to HTML.
					if(fParam != null && fParam.matches("(?i).*html.*"))
						output = "html";
				}
				// The whole metadata document is read into memory so it can be written as is or
				// fed to the transformer from a fresh stream.
				byte[] bytes = IOUtil.readFromStream(siData.getInputStream());
				String xmlout = null;
				String contentType = "text/xml;charset=UTF-8";
				// With no format, the stored bytes are written unchanged as text/xml.
				if( !RUtil.isEmptyString(format) ){
					if(format.equalsIgnoreCase("default")){
						// "default" is replaced by the portal account's default format only under
						// portal token authentication; otherwise the literal "default" reaches the
						// transformer.
						if(SecurityFactory.getSecurityConfig().getAuthMode() == AuthenticationMode.ARCGIS_PORTAL_TOKEN)
							format = ClientAppUtil.getPortalAccountDefaultMetadataFormat(rreq);
					}
					ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
					if( RUtil.isEmptyString(output) ){ // xml output
						xmlout = metadataTransformer.transformDocToXML(bis, format, null);
					}else{
						// HTML takes two passes: this one converts to XML in the requested format,
						// and the next renders that XML with the output style.
						xmlout = metadataTransformer.transformDocToXML(bis, format, null);
						if(RUtil.isEmptyString(xmlout)){
							RUtil.logger().log(Level.WARNING, "Error transforming metadata for the service");
							// An empty XML result ends the request after logging, without writing
							// a response body.
							return;
						}
						xmlout = metadataTransformer.transformDocToXML(new ByteArrayInputStream(xmlout.getBytes("UTF-8")), format, output); // html
						contentType = "text/html;charset=UTF-8";
					}
	    			if( xmlout == null ){
	    				RUtil.logger().log(Level.WARNING, "Error transforming metadata for the service");
	    				return;
	    			}
	    			// The transformed text replaces the stored bytes as UTF-8, matching the
	    			// charset in the content type.
	    			bytes = xmlout.getBytes("UTF-8");
				}
	    		rreq.writeByteArrayResponse(bytes,RUtil.toMap("Content-Type", contentType));
	        		
			}
	        return;
    	}catch(Exception e){
    		RUtil.logger().log(Level.WARNING, "Error transforming metadata for the service");
    		// HttpExceptions are rethrown unchanged so statuses such as 404 survive; anything else
    		// is wrapped.
    		if(e instanceof HttpException)
    			throw (HttpException)e;
    		throw new HttpException(e.getMessage(), e);
    	}
    }
	
	private JSONObject getServiceIteminfo(String folderName, String serviceName, String serviceType )
	  {
		  try {
			  return DiscoveryAdminUtil.getServiceIteminfo(folderName, serviceName, serviceType );
		    }
		  catch (Exception e) {
		      RUtil.logger().log(Level.WARNING, "Error in getting ItemInfo for service " + serviceName, e);
		      // Wraps every failure, so callers only ever see HttpException from this lookup.
		      throw new HttpException(e.getMessage(), e);
		    }
	  }
	
	private ServiceInfoData getServiceThumbnail(String folderName, String serviceName, String serviceType)
    {
        try {
            return DiscoveryAdminUtil.getServiceThumbnail(folderName, serviceName, serviceType);
        }
        catch (Exception e) {
            RUtil.logger().log(Level.WARNING, "Error in getting ItemInfo for service " + serviceName, e);
            // Only HttpExceptions propagate; other failures are logged and give null.
            if (e instanceof HttpException) {
                throw (HttpException)e;
            }
        }
        return null;
    }
	
	private ServiceInfoData getServiceMetadata(String folderName, String serviceName, String serviceType)
    {
        try {
            return DiscoveryAdminUtil.getServiceMetadata(folderName, serviceName, serviceType);
        }
        catch (Exception e) {
        	// An AdminException whose message contains "not found" becomes a 404; every other
        	// failure is logged and wrapped.
        	if(e instanceof AdminException && 
         	   e.getMessage() != null && e.getMessage().contains("not found") )
        		throw new HttpException(404, "Metadata not found");
            RUtil.logger().log(Level.WARNING, "Error in getting ItemInfo for service " + serviceName, e);
            throw new HttpException(e.getMessage(), e);
        }
    }
}
