/*
 * Returns the key properties of an image service, or of one raster catalog item in it, as plain
 * text. service reads the serviceName token and an optional rasterId token, then passes both to
 * keyProperties. That method sends either the service-level keyProperties request or a per-item
 * info request through an ImageServiceClient. Only the properties string from the JSON reply is
 * written back.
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

public class ImageKeyPropertiesHandler implements RHandler {
    @Override
    public void service(RRequest rreq) throws IOException, ServletException {
        String serviceName = rreq.getNamedToken("serviceName");
        // -1 means the service itself rather than a raster catalog item
        long rasterId = -1;
            if (!RUtil.isEmptyString(rreq.getNamedToken("rasterId"))){
                // A non-numeric rasterId makes Long.parseLong throw NumberFormatException before
                // any request is sent; an explicit token of -1 is treated like an absent one.
                rasterId = Long.parseLong(rreq.getNamedToken("rasterId"));
            }
        keyProperties(rreq, serviceName, rasterId);
    }

    private void keyProperties(RRequest rreq, final String serviceName, long rasterId) throws IOException, ServletException {
        RUtil.logger().finest("In keyProperties");
        final ImageServiceClient isclient = new ImageServiceClient(serviceName);
        AGSResponse response = null;
        if (rasterId == -1){
            response = isclient.handleRequest("keyProperties", "", null, ClientAppUtil.createAGSInput(rreq));
        } else {
            // For example rasterId 7 yields the path rasterCatalogItems/7/info/keyProperties.
            response = isclient.handleRequest("rasterCatalogItems/" + rasterId + "/info/keyProperties", "", null, ClientAppUtil.createAGSInput(rreq));            
        }
        
        // A null response, null JSON, or a missing or empty properties value all end in HTTP 500
        // instead of an empty body.
        if (response == null
                || response.toResponseJson() == null
                || RUtil.isEmptyString(response.toResponseJson().optString("properties"))) {
            throw new HttpException(500, "Error retrieving keyProperties");
        }
        // getBytes uses the platform default charset.
        rreq.writeByteArrayResponse(response.toResponseJson().optString("properties").getBytes(), RUtil.toMap("Content-Type", "text/plain"));
    }
}
