/*
 * Serves one file from the application's static folder. The constructor resolves the path once,
 * and each service call looks up the MIME type and streams the resource with a one-day cache
 * header.
 */
package com.esri.arcgis.rest.framework.util;

import com.esri.arcgis.rest.framework.RHandler;
import com.esri.arcgis.rest.framework.RRequest;
import com.esri.arcgis.rest.framework.RView;

import java.io.IOException;
import java.util.Map;

import jakarta.servlet.ServletException;

/**
 *  StaticFileHandler used to serve static content like css,js, images etc.,
 */
public class StaticFileHandler implements RHandler {
    
    private String filePath;
    
    public StaticFileHandler(String relPath) {
        if(RUtil.isEmptyString(relPath))
            throw new IllegalArgumentException("relativePath");
        filePath = RView.appFilePath("/static/"+relPath);
        RUtil.logger().finer("File Path: "+filePath);
    }
    
    /* (non-Javadoc)
     * @see com.esri.arcgis.rest.framework.RHandler#service(com.esri.arcgis.rest.framework.RRequest)
     */
    public void service(RRequest rreq) throws IOException, ServletException {
        RUtil.logger().finest("In StaticFileHandler");
        
        String contentType = rreq.getContext().getMimeType(filePath);
        // Unknown extensions fall back to a generic binary type, so the Content-Type header is
        // never empty.
        if(RUtil.isEmptyString(contentType))
            contentType = "application/octet-stream";
        
        // max-age=86400 is 24 hours expressed in seconds.
        Map<String, Object> headers = RUtil.<String,Object>toMap(
            "Cache-Control", "max-age=86400",
            "Content-Type", contentType
        );
        rreq.writeResponse(rreq.getContext().getResourceAsStream(filePath), headers);
    }
    
}
