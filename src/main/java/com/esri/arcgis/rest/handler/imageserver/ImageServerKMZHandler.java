/*
 * Produces a KMZ download for an image service by loading its service info and geographic initial
 * and full extents onto the request and rendering them through rastersKMZ.jsp.
 */
package com.esri.arcgis.rest.handler.imageserver;

import com.esri.arcgis.rest.framework.RHandler;
import com.esri.arcgis.rest.framework.RRequest;
import com.esri.arcgis.rest.handler.util.ClientAppUtil;
import com.esri.arcgis.rest.server.imageserver.ImageServiceClient;

import jakarta.servlet.ServletException;

import java.io.IOException;

import org.json.JSONObject;

public class ImageServerKMZHandler implements RHandler {

	@Override
	public void service(final RRequest rreq) throws IOException, ServletException {
		final String serviceName = rreq.getNamedToken("serviceName");

        imageServerKMZ(rreq, serviceName);

	}
	        
    private void imageServerKMZ(final RRequest rreq, final String serviceName) throws ServletException, IOException {

        final ImageServiceClient isclient = new ImageServiceClient(serviceName);
        
        final JSONObject serviceInfo = isclient.imageServiceResource();
    	
    	// All three attributes are set before the KMZ is written, so they are already on the
    	// request when the JSP runs.
    	rreq.set("serviceInfo", serviceInfo);

        // Handle initial & full extent
        rreq.set("geogInitExtent", isclient.getGeogInitialExtent());
        rreq.set("geogFullExtent", isclient.getGeogFullExtent());
        
		// Only slashes are replaced, so a service named Folder/Elevation yields
		// Folder_Elevation.kmz while any spaces stay in the name.
		final String fileName = serviceName.replace("/", "_") + ".kmz";
		ClientAppUtil.writeKmzResponseFromJsp(rreq, ClientAppUtil.clientFilePath("/imageserver/rastersKMZ.jsp"), fileName);
    }
}
