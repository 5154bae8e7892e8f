/*
 * Serves per-service info resources: a plain info page, item info, a thumbnail and metadata.
 * service reads the folder, service and type tokens, replaces an extension service type with
 * "MapServer", and dispatches on the operation, defaulting to the info page. The item info,
 * thumbnail and metadata come from static methods of DiscoveryAdminUtil located by reflection;
 * each helper logs a warning and returns null when lookup or invocation fails. Item info passes
 * through StaticResourceTemplate after an ETag check, while thumbnail and metadata write their
 * bytes straight to the response.
 */
package com.esri.client.app.services;

import static com.esri.client.app.util.ClientAppUtil.clientFilePath;
import static com.esri.client.app.util.ClientAppUtil.isExtensionServiceType;
import static com.esri.rf.util.RUtil.logger;
import static com.esri.rf.util.RUtil.toMap;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.client.app.templates.StaticResourceTemplate;
import com.esri.client.services.ServiceInfoData;
import com.esri.rf.RFormat;
import com.esri.rf.RHandler;
import com.esri.rf.RRequest;
import com.esri.rf.RView;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.logging.Level;

import javax.servlet.ServletException;

/**
 * Request handler for Service ItemInfo resource.
 *
 */
public class InfoHandler implements RHandler  {
  @Override
  public void service(RRequest rreq) throws IOException, ServletException {
    String folderName = rreq.getNamedToken("folderName");
    String serviceName = rreq.getNamedToken("serviceName");
    String serviceType = rreq.getNamedToken("serviceType");
    // When isExtensionServiceType accepts the type, every lookup below uses "MapServer" in its
    // place.
    if (isExtensionServiceType(serviceType)) {
      serviceType = "MapServer";
    }
    if (rreq.isOperation("iteminfo")) {
      itemInfo(rreq, folderName, serviceName, serviceType);
    } else if (rreq.isOperation("thumbnail")) {
      serviceThumbnail(rreq, folderName, serviceName, serviceType);
    } else if (rreq.isOperation("metadata")) {
      serviceMetadata(rreq, folderName, serviceName, serviceType);
    } else {
      info(rreq, serviceName);
    }
  }

  /**
   * Only HTML is offered, and both hooks return null, so the page gets only what the view and the
   * request already carry.
   */
  private void info(RRequest rreq, String serviceName) throws ServletException, IOException { 

    logger().finest("In info");
    RView view = RView.newInstanceWithDefaultJsonUrl(clientFilePath("/services/info/info.jsp"), "Info ("+serviceName+")");
    StaticResourceTemplate.Config cfg = new StaticResourceTemplate.Config(rreq, view);
    cfg.supportedFormats(RFormat.HTML);
    cfg.executionErrorMessage("Error in getting Info for service ");

    new StaticResourceTemplate(cfg){
      @Override
      protected JSONObject doResource() {
        return null;
      }
      @Override
      protected Map<String,Object> requestAttributes(JSONObject response) {
        return null;
      }
    }.execute();
  }

  private void itemInfo(final RRequest rreq, final String folderName, final String serviceName, final String serviceType) throws ServletException, IOException {
    logger().finest("In itemInfo");
    RView view = RView.newInstanceWithDefaultJsonUrl(clientFilePath("/services/info/iteminfo.jsp"), "ItemInfo");

    StaticResourceTemplate.Config cfg = new StaticResourceTemplate.Config(rreq, view);
    cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
    cfg.executionErrorMessage("Error in getting ItemInfo for service " + serviceName);

    // Item info is fetched here only to derive an ETag, which is the hex form of its JSON text's
    // hashCode; a hash of 255 becomes "ff". On a match the method returns without running the
    // template, and otherwise doResource fetches the item info a second time.
    JSONObject jsonObject = getServiceIteminfo(folderName, serviceName, serviceType);
    // A null result skips the ETag check, so the template still runs.
    if(jsonObject != null) {
      if(rreq.etagMatch(Integer.toHexString(jsonObject.toString().hashCode()))) {
        return;
      }
    }

    new StaticResourceTemplate(cfg){
      @Override
      protected Map<String,Object> requestAttributes(JSONObject response) {
        return toMap("itemInfo", response);
      }

      @Override
      protected JSONObject doResource() {
        JSONObject responseJson;
        try {
          responseJson = getServiceIteminfo(folderName, serviceName, serviceType);
        } catch (Exception e) {
          logger().log(Level.WARNING, "Error in getting ItemInfo for service " + serviceName, e);
          responseJson = null;
        }
        return responseJson;
      }
    }.execute();
  }

  private void serviceThumbnail(final RRequest rreq, final String folderName, final String serviceName, final String serviceType) throws ServletException, IOException {
    logger().finest("In serviceThumbnail");
    RView view = RView.newInstanceWithDefaultJsonUrl(clientFilePath("/services/info/iteminfo.jsp"), "ItemInfo");

    StaticResourceTemplate.Config cfg = new StaticResourceTemplate.Config(rreq, view);
    cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
    cfg.executionErrorMessage("Error in getting Thumbnail for service " + serviceName);

    // Bytes are written only when both the data and its stream exist; otherwise this method writes
    // nothing. A missing content type falls back to application/octet-stream.
    ServiceInfoData siData = getServiceThumbnail(folderName, serviceName, serviceType);
    if (siData != null && siData.getInputStream() != null) {
      rreq.writeResponse(siData.getInputStream(), toMap(
          "Content-Type", siData.getContentType() != null ? siData.getContentType() : "application/octet-stream"
      ));
    }
  }

  private void serviceMetadata(final RRequest rreq, final String folderName, final String serviceName, final String serviceType) throws ServletException, IOException {
    logger().finest("In serviceMetadata");
    RView view = RView.newInstanceWithDefaultJsonUrl(clientFilePath("/services/info/iteminfo.jsp"), "Metadata");

    StaticResourceTemplate.Config cfg = new StaticResourceTemplate.Config(rreq, view);
    cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
    cfg.executionErrorMessage("Error in getting Metadata for service " + serviceName);

    // Same rule as for the thumbnail, but a missing content type falls back to text/xml.
    ServiceInfoData siData = getServiceMetadata(folderName, serviceName, serviceType);
    if (siData != null && siData.getInputStream() != null) {
      rreq.writeResponse(siData.getInputStream(), toMap(
          "Content-Type", siData.getContentType() != null ? siData.getContentType() : "text/xml"
      ));
    }
  }

  /**
   * The class is loaded by name on each call, and invoke with a null receiver requires the target
   * method to be static. A missing class, a missing method, a wrong return type, or an exception
   * thrown inside the call all land in the catch, which logs and returns null.
   */
  private JSONObject getServiceIteminfo(String folderName, String serviceName, String serviceType) {
    try {
      Class<?> objClass = Class.forName("com.esri.discovery.app.util.DiscoveryAdminUtil");
      Method m = objClass.getDeclaredMethod("getServiceIteminfo", String.class, String.class, String.class);
      JSONObject json = (JSONObject) m.invoke(null, folderName, serviceName, serviceType);
      return json;
    }
    catch (Exception e) {
      logger().log(Level.WARNING, "Error in getting ItemInfo for service " + serviceName, e);
      return null;
    }
  }

  /**
   * Same reflective pattern as getServiceIteminfo, but it casts the result to ServiceInfoData.
   */
  private ServiceInfoData getServiceThumbnail(String folderName, String serviceName, String serviceType) {
    try {
      Class<?> objClass = Class.forName("com.esri.discovery.app.util.DiscoveryAdminUtil");
      Method m = objClass.getDeclaredMethod("getServiceThumbnail", String.class, String.class, String.class);
      ServiceInfoData siData = (ServiceInfoData) m.invoke(null, folderName, serviceName, serviceType);
      return siData;
    }
    catch (Exception e) {
      logger().log(Level.WARNING, "Error in getting ItemInfo for service " + serviceName, e);
      return null;
    }
  }

  /**
   * Same reflective pattern, targeting getServiceMetadata; failures yield null, so serviceMetadata
   * writes nothing.
   */
  private ServiceInfoData getServiceMetadata(String folderName, String serviceName, String serviceType) {
    try {
      Class<?> objClass = Class.forName("com.esri.discovery.app.util.DiscoveryAdminUtil");
      Method m = objClass.getDeclaredMethod("getServiceMetadata", String.class, String.class, String.class);
      ServiceInfoData siData = (ServiceInfoData) m.invoke(null, folderName, serviceName, serviceType);
      return siData;
    }
    catch (Exception e) {
      logger().log(Level.WARNING, "Error in getting ItemInfo for service " + serviceName, e);
      return null;
    }
  }
}
