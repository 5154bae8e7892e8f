/*
 * Reports and toggles whether the services directory is disabled. The "enable" and "disable"
 * operations pass the disabled flag to DiscoveryContextListener. Any other request reads the
 * current state. Both paths fill the same servicesDirectory page and read the current flag back
 * from RFactory.
 */
package com.esri.discovery.app.admin;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.client.app.templates.StaticResourceTemplate;
import com.esri.discovery.app.DiscoveryContextListener;
import com.esri.rf.RFactory;
import com.esri.rf.RFormat;
import com.esri.rf.RHandler;
import com.esri.rf.RRequest;
import com.esri.rf.RView;
import com.esri.rf.util.RUtil;

import java.io.IOException;
import java.util.Map;

import javax.servlet.ServletException;

/**
 *  Reserves resource /admin/servicesDirectory for
 *   File -> http://host:port/rest[/services]/admin/servicesDirectory
 */

public class ServicesDirectoryHandler implements RHandler {
  
  @Override
  public void service(RRequest rreq) throws IOException, ServletException {
    // The boolean is the disabled flag, so "enable" passes false and "disable" passes true.
    if (rreq.isOperation("enable")) {
      servicesDirectory(rreq, false);
      return;
    }
    if (rreq.isOperation("disable")) {
      servicesDirectory(rreq, true);
      return;
    }
    servicesDirectory(rreq);
  }
  
  /**
   * Returns the information about ArcGIS services Directory.
   * Only the JSON format is supported; other formats get the admin error page.
   * 
   * GET https://{server}:{port}/{adminPath}/admin/servicesDirectory
   *
   * @param rreq
   * @throws IOException
   * @throws ServletException
   */
  
  private void servicesDirectory(RRequest rreq) throws IOException, ServletException {
    RUtil.logger().finest("In ServicesDirectory");
    RView view = AdminUtil.newAdminView(RView.appFilePath("/admin/servicesDirectory.jsp"), "Services Directory");
    StaticResourceTemplate.Config cfg = new StaticResourceTemplate.Config(rreq, view);
    cfg.supportedFormats(RFormat.JSON);
    // The read-only path supports only JSON. Other formats are forwarded to the admin error page
    // before the template runs.
    if (rreq.getFormat() != RFormat.JSON) {
      view = AdminUtil.newAdminView(RView.appFilePath("/admin/adminError.jsp"), "ArcGIS REST Admin");
      rreq.forward(view);
      return;
    }
    new StaticResourceTemplate(cfg) {
      
      @Override
      protected Map<String, Object> requestAttributes(JSONObject response) {
        // The page gets only the current flag; doResource returns no JSON body.
        boolean disabled = RFactory.isServicesDirectoryDisabled();
        return RUtil.toMap("disabled", disabled);
      }
      
      @Override
      protected JSONObject doResource() {
        return null;
      }
    }.execute();
  }
  
  /**
   * Enable or disable services directory.
   * 
   * GET https://{server}:{port}/{adminPath}/admin/servicesDirectory/enable  // To enable
   * GET https://{server}:{port}/{adminPath}/admin/servicesDirectory/disable // To disable
   *
   * @param rreq
   * @throws IOException
   * @throws ServletException
   */
  
  private void servicesDirectory(RRequest rreq, final boolean servicesDirectoryDisabled) throws IOException, ServletException {
    RUtil.logger().finest("In ServicesDirectory enable/disable resource");
    RView view = AdminUtil.newAdminView(RView.appFilePath("/admin/servicesDirectory.jsp"), "Services Directory");
    StaticResourceTemplate.Config cfg = new StaticResourceTemplate.Config(rreq, view);
    // Unlike the read-only path, the toggle accepts both HTML and JSON.
    cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
    new StaticResourceTemplate(cfg) {
      
      @Override
      protected Map<String, Object> requestAttributes(JSONObject response) {
        boolean disabled = RFactory.isServicesDirectoryDisabled();
        // The "disabled" value comes from RFactory, not from the requested value, so the page
        // shows whatever state RFactory now reports.
        return RUtil.toMap("servicesDirectoryResponse", response, "disabled", disabled);
      }
      
      @Override
      protected JSONObject doResource() {
        // The change is applied and success is reported in the same step, with no check of whether
        // the new state took effect.
        DiscoveryContextListener.disableServicesDirectory(servicesDirectoryDisabled);
        return RUtil.successJson(true);
      }
    }.execute();
  }
}
