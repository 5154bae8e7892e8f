/*
 * Reinitializes the connector on every request to this resource, whatever operation is named, and
 * replies with a JSON success flag. There is no page view, so JSON is the only format declared.
 */
package com.esri.discovery.app.admin;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.client.app.templates.StaticResourceTemplate;
import com.esri.discovery.app.DiscoveryContextListener;
import com.esri.rf.RFormat;
import com.esri.rf.RHandler;
import com.esri.rf.RRequest;
import com.esri.rf.util.RUtil;

import java.io.IOException;
import java.util.Map;

import javax.servlet.ServletException;

/**
 *  Reserves resource /admin/reInitializeConnector for
 *   File -> http://host:port/rest[/services]/admin/reInitializeConnector
 */
public class DiscoveryConnectorHandler implements RHandler {
  
  @Override
  
  public void service(RRequest rreq) throws IOException, ServletException {
    reInitialize(rreq);
  }
  
  /**
   * Reinitialize ArcGIS Discovery connector.
   * 
   * GET https://{server}:{port}/{adminPath}/admin/reInitializeConnector
   *
   * {"success":true}
   *
   * @param rreq
   * @throws IOException
   * @throws ServletException
   */
  
  private void reInitialize(RRequest rreq) throws IOException, ServletException {
    RUtil.logger().finest("In reInitialize");
    // The view is null because this resource has no page, only a JSON reply.
    StaticResourceTemplate.Config cfg = new StaticResourceTemplate.Config(rreq, null);
    cfg.supportedFormats(RFormat.JSON);
    new StaticResourceTemplate(cfg) {
      
      @Override
      protected JSONObject doResource() {
        // Reinitialization runs through DiscoveryContextListener, and success is always reported
        // afterward because no failure is checked here.
        DiscoveryContextListener.reInitializeConnector();
        return RUtil.successJson(true);
      }
      
      @Override
      protected Map<String, Object> requestAttributes(JSONObject response) {
        return null;
      }
    }.execute();
  }
}
