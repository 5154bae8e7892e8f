/*
 * Renders the root page of a knowledge service: service reads the serviceName token, runs the
 * owner-role check and calls knowledgeserver. That method fetches the service resource through a
 * KnowledgeServiceClient inside a StaticResourceTemplate and hands it to the JSP as serviceInfo,
 * in HTML or JSON.
 */
package com.esri.arcgis.rest.handler.knowledgeserver;

import com.esri.arcgis.discovery.servicelib.type.TypeManager;
import com.esri.arcgis.rest.framework.RFormat;
import com.esri.arcgis.rest.framework.RHandler;
import com.esri.arcgis.rest.framework.RRequest;
import com.esri.arcgis.rest.framework.RView;
import com.esri.arcgis.rest.framework.util.RUtil;
import com.esri.arcgis.rest.handler.templates.StaticResourceTemplate;
import com.esri.arcgis.rest.handler.util.ClientAppUtil;
import com.esri.arcgis.rest.server.knowledgeserver.KnowledgeServiceClient;

import jakarta.servlet.ServletException;

import java.io.IOException;
import java.util.Map;

import org.json.JSONObject;

public final class KnowledgeServerHandler implements RHandler {
  /**
   * Resolved once when the class loads, by asking TypeManager for the service type registered
   * under this CLSID; it is shown in the page title.
   */
  private static final String KGS_SERVICE_NAME = TypeManager.getTypeManager()
      .getServiceTypeByCLSID("esriFakeProgID.KnowledgeGraphServer");

  @Override
  public void service(RRequest rreq) throws IOException, ServletException {
    final String serviceName = rreq.getNamedToken("serviceName");
    ClientAppUtil.verifyAndAddOwnerRole(rreq);
    knowledgeserver(rreq, serviceName);
  }

  private void knowledgeserver(RRequest rreq, String serviceName)
      throws IOException, ServletException {
    // e.g. service Roads gives the title Roads followed by the resolved type name in parentheses.
    final RView view = RView.newInstanceWithDefaultJsonUrl(
        ClientAppUtil.clientFilePath("/knowledgeserver/knowledgeserver.jsp"),
        serviceName + " (" + KGS_SERVICE_NAME + ")");
    final KnowledgeServiceClient ksclient = new KnowledgeServiceClient(serviceName);
    final StaticResourceTemplate.Config cfg = new StaticResourceTemplate.Config(rreq, view);
    cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
    new StaticResourceTemplate(cfg) {
      @Override
      protected Map<String, Object> requestAttributes(JSONObject response) {
        return RUtil.toMap("knowledgeServiceClient", ksclient, "serviceInfo", response);
      }

      @Override
      protected JSONObject doResource() {
        return ksclient.knowledgeServerResource();
      }
    }.execute();
  }
}
