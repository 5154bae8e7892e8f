/*
 * Builds a KMZ download for an image service. The service's resource JSON and its initial and full
 * extents in geographic coordinates are stored as request attributes. The rastersKMZ.jsp page
 * renders them, and the result is written as a KMZ attachment named after the serviceName path
 * token.
 */
package com.esri.client.app.imageserver;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.client.app.util.ClientAppUtil;
import com.esri.client.imageserver.ImageServiceClient;
import com.esri.rf.RHandler;
import com.esri.rf.RRequest;
import com.esri.rf.util.RUtil;

import java.io.IOException;

import javax.servlet.ServletException;

public class ImageServerKMZHandler implements RHandler {

  @Override
  public void service(RRequest rreq) throws IOException, ServletException {
    String serviceName = rreq.getNamedToken("serviceName");

    imageServerKMZ(rreq, serviceName);
  }

  private void imageServerKMZ(RRequest rreq, String serviceName) throws ServletException, IOException {
    RUtil.logger().finest("In mapImage.kmz");
    ImageServiceClient isclient = new ImageServiceClient(serviceName);
    JSONObject serviceInfo = isclient.imageServiceResource();

    rreq.set("serviceInfo", serviceInfo);
    rreq.set("geogInitExtent", isclient.getGeogInitialExtent());
    rreq.set("geogFullExtent", isclient.getGeogFullExtent());

    // Slashes in folder-qualified names become underscores, so the attachment name has no path
    // separators; folder/imagery gives folder_imagery.kmz.
    String fileName = serviceName.replace("/", "_") + ".kmz";
    
    ClientAppUtil.writeKmzResponseFromJsp(rreq, ClientAppUtil.clientFilePath("/imageserver/rastersKMZ.jsp"), fileName);
  }

}
