/*
 * Returns the image support data of one raster catalog item as raw JSON or XML bytes. service
 * parses the optional rasterId token, with -1 meaning none was given. imageSupportData then asks
 * the service for rasterCatalogItems/<id>/info/imageSupportData, with a format parameter that
 * follows the request format, and writes the imageSupportData string from the reply as UTF-8. A
 * missing id or a reply without that string ends in an HTTP 500 error.
 */
package com.esri.arcgis.rest.handler.imageserver;

import com.esri.arcgis.rest.framework.HttpException;
import com.esri.arcgis.rest.framework.RFormat;
import com.esri.arcgis.rest.framework.RHandler;
import com.esri.arcgis.rest.framework.RRequest;
import com.esri.arcgis.rest.framework.util.RUtil;
import com.esri.arcgis.rest.handler.util.ClientAppUtil;
import com.esri.arcgis.rest.server.AGSResponse;
import com.esri.arcgis.rest.server.imageserver.ImageServiceClient;

import jakarta.servlet.ServletException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Handles image support data requests for a raster catalog item.
 */
public class ImageSupportDataHandler implements RHandler {
    @Override
    public void service(RRequest rreq) throws IOException, ServletException {
        String serviceName = rreq.getNamedToken("serviceName");
        long rasterId = -1;
        if (!RUtil.isEmptyString(rreq.getNamedToken("rasterId"))) {
            // A non-numeric token makes Long.parseLong throw NumberFormatException, and nothing in
            // this class catches it.
            rasterId = Long.parseLong(rreq.getNamedToken("rasterId"));
        }

        imageSupportData(rreq, serviceName, rasterId);
    }

    private void imageSupportData(RRequest rreq, String serviceName, long rasterId) throws IOException, ServletException {

        RUtil.logger().finest("In imageSupportData");
        ImageServiceClient isclient = new ImageServiceClient(serviceName);
        AGSResponse response = null;
        boolean isJSON = rreq.getFormat() == RFormat.JSON;
        JSONObject params = rreq.paramsToJson();
        // Replaces any format parameter the client sent: a JSON request asks the service for json,
        // and every other format asks for xml.
        params.put("format", isJSON ? "json" : "xml");
        if (rasterId != -1)
            response = isclient.handleRequest("rasterCatalogItems/" + rasterId + "/info/imageSupportData", "", params, ClientAppUtil.createAGSInput(rreq));
        // Covers both the -1 case, where no call was made and response is still null, and a reply
        // whose imageSupportData string is empty.
        if (response == null || response.toResponseJson() == null || RUtil.isEmptyString(response.toResponseJson().optString("imageSupportData")))
            throw new HttpException(500, "Error retrieving image support data");

        // The string is sent as it is, without parsing it again. For XML the content type is set
        // explicitly to text/xml with UTF-8, which matches the encoding used for the bytes.
        if (isJSON)
            rreq.jsonBytesResponse(response.toResponseJson().optString("imageSupportData").getBytes(StandardCharsets.UTF_8));
        else
            rreq.writeByteArrayResponse(response.toResponseJson().optString("imageSupportData").getBytes(StandardCharsets.UTF_8), RUtil.toMap("Content-Type",
                    "text/xml;charset=UTF-8"));
    }
}
