/*
 * Returns the metadata document of an image service, or of one raster catalog item, as XML.
 * service reads serviceName and an optional numeric rasterId token, defaulting to -1, and calls
 * metadata. metadata picks the service-level metadata request or the item's info/metadata path
 * through an ImageServiceClient. It writes only the metadata string of the JSON reply with a
 * text/xml content type.
 */
package com.esri.client.app.imageserver;

import com.esri.client.AGSResponse;
import com.esri.client.app.util.ClientAppUtil;
import com.esri.client.imageserver.ImageServiceClient;
import com.esri.rf.HttpException;
import com.esri.rf.RHandler;
import com.esri.rf.RRequest;
import com.esri.rf.util.RUtil;

import java.io.IOException;

import javax.servlet.ServletException;

public class ImageMetadataHandler implements RHandler {
    @Override
    public void service(RRequest rreq) throws IOException, ServletException {
        String serviceName = rreq.getNamedToken("serviceName");
        // -1 means the service itself rather than a raster catalog item
        long rasterId = -1;
            if (!RUtil.isEmptyString(rreq.getNamedToken("rasterId"))){
                // Long.parseLong throws NumberFormatException for a non-numeric token, so no
                // request is made then.
                rasterId = Long.parseLong(rreq.getNamedToken("rasterId"));
            }
        metadata(rreq, serviceName, rasterId);
    }

    private void metadata(RRequest rreq, final String serviceName, long rasterId) throws IOException, ServletException {
        RUtil.logger().finest("In metadata");
        final ImageServiceClient isclient = new ImageServiceClient(serviceName);
        AGSResponse response = null;
        if (rasterId == -1){
            response = isclient.handleRequest("metadata", "", null, ClientAppUtil.createAGSInput(rreq));
        } else {
            // For example rasterId 12 requests rasterCatalogItems/12/info/metadata.
            response = isclient.handleRequest("rasterCatalogItems/" + rasterId + "/info/metadata", "", null, ClientAppUtil.createAGSInput(rreq));            
        }
        
        // Any of a null response, null JSON, or missing or empty metadata gives HTTP 500.
        if (response == null
                || response.toResponseJson() == null
                || RUtil.isEmptyString(response.toResponseJson().optString("metadata"))) {
            throw new HttpException(500, "Error retrieving metadata");
        }
        // The string is encoded with the platform default charset.
        rreq.writeByteArrayResponse(response.toResponseJson().optString("metadata").getBytes(), RUtil.toMap("Content-Type", "text/xml"));
    }
    
}
