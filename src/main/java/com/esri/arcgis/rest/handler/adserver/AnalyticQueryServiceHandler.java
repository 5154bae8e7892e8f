/*
 * Routes REST requests for an analytic query service to one of three responses: the "query"
 * operation, the "queryInfo" operation, or, for any other request, the service's own resource
 * page. Each path builds a fresh AnalyticQueryServiceClient for the service name taken from the
 * request's "serviceName" token and picks a JSP view. It then runs a template
 * (StaticResourceTemplate or OperationTemplate) whose anonymous subclass supplies the data and the
 * request attributes handed to that view. Both operations forward the parsed parameters and the
 * request's AGS input to the client's handleRequest, naming the operation.
 */
package com.esri.arcgis.rest.handler.adserver;

import com.esri.arcgis.discovery.servicelib.type.TypeManager;
import com.esri.arcgis.rest.framework.RFormat;
import com.esri.arcgis.rest.framework.RHandler;
import com.esri.arcgis.rest.framework.RRequest;
import com.esri.arcgis.rest.framework.RView;
import com.esri.arcgis.rest.framework.util.RUtil;
import com.esri.arcgis.rest.handler.templates.OperationTemplate;
import com.esri.arcgis.rest.handler.templates.StaticResourceTemplate;
import com.esri.arcgis.rest.handler.util.ClientAppUtil;
import com.esri.arcgis.rest.server.AGSResponse;
import com.esri.arcgis.rest.server.adserver.AnalyticQueryServiceClient;

import jakarta.servlet.ServletException;

import java.io.IOException;
import java.util.Map;

import org.json.JSONObject;

public class AnalyticQueryServiceHandler implements RHandler {

  /**
   * Resolved once when the class loads and shown in parentheses after the service name in the
   * resource view's title.
   */
  private static final String ANALYTIC_DATA_SERVICE_NAME =
      TypeManager.getTypeManager().getServiceTypeByCLSID("esriFakeProgID.AnalyticQueryServer");

  public AnalyticQueryServiceHandler() {}

  @Override
  public void service(RRequest r) throws IOException, ServletException {
    final String serviceName = r.getNamedToken("serviceName");
    // A request that is neither "query" nor "queryInfo" falls through to the resource page here
    // rather than being rejected, whatever operation name it carries.
    if (r.isOperation("query")) {
      this.query(r, serviceName);
    } else if (r.isOperation("queryInfo")) {
      this.queryInfo(r, serviceName);
    } else {
      this.analyticQueryService(r, serviceName);
    }
  }

  private void analyticQueryService(final RRequest r, final String serviceName)
      throws IOException, ServletException {
    final RView view =
        RView.newInstanceWithDefaultJsonUrl(
            ClientAppUtil.clientFilePath("/adserver/adservice.jsp"),
            serviceName + " (" + ANALYTIC_DATA_SERVICE_NAME + ")");
    final AnalyticQueryServiceClient adServiceClient =
        new AnalyticQueryServiceClient(serviceName);
    final StaticResourceTemplate.Config cfg = new StaticResourceTemplate.Config(r, view);
    cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
    // An ETag from the client is attached only when security is enabled and the response is not
    // HTML. Secured HTML pages and every unsecured response get no ETag from this config.
    if (r.isSecurityEnabled() && r.getFormat() != RFormat.HTML) {
      cfg.etag(adServiceClient.getServiceETag());
    }
    new StaticResourceTemplate(cfg) {
      @Override
      protected Map<String, Object> requestAttributes(JSONObject resource) {
        // The view receives the client under "adServiceClient" and the resource built by
        // doResource under "serviceInfo".
        return RUtil.toMap("adServiceClient", adServiceClient, "serviceInfo", resource);
      }

      @Override
      protected JSONObject doResource() {
        final JSONObject resource = adServiceClient.ADServiceResource();
        // Admin details are stripped unless the request carries an "admin" named token. The
        // removal changes the JSONObject returned by the client in place.
        if (r.getNamedToken("admin") == null) {
          resource.remove("adminClientInfo");
        }
        return resource;
      }
    }
        .execute();
  }

  private void query(final RRequest r, final String serviceName)
      throws IOException, ServletException {
    final AnalyticQueryServiceClient adServiceClient =
        new AnalyticQueryServiceClient(serviceName);
    final RView view =
        RView.newInstance(
            ClientAppUtil.clientFilePath("/adserver/query.jsp"), "Query : (" + serviceName + ")");
    final OperationTemplate.Config cfg = new OperationTemplate.Config(r, view);
    cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
    cfg.paramsErrorMessage("Unable to perform query operation");
    cfg.executionErrorMessage("Error performing query operation");
    new OperationTemplate(cfg) {
      @Override
      protected AGSResponse doOperation(final JSONObject params) {
        // The service name is given both to the client's constructor and to handleRequest,
        // together with the operation name "query".
        return adServiceClient.handleRequest(
            serviceName, "query", params, ClientAppUtil.createAGSInput(r));
      }

      @Override
      protected Map<String, Object> requestAttributes(final AGSResponse resource) {
        // The view reads the operation result as JSON under "queryResponse", alongside the client
        // itself.
        return RUtil.toMap(
            "adServiceClient", adServiceClient, "queryResponse", resource.toResponseJson());
      }
    }
        .execute();
  }

  /**
   * Mirrors query step for step, differing only in the JSP, the title, the error messages, the
   * operation name and the "queryInfoResponse" attribute key.
   */
  private void queryInfo(RRequest r, final String serviceName) throws IOException, ServletException {
    final AnalyticQueryServiceClient adServiceClient =
        new AnalyticQueryServiceClient(serviceName);
    final RView view =
        RView.newInstance(
            ClientAppUtil.clientFilePath("/adserver/queryInfo.jsp"),
            "Query Info : (" + serviceName + ")");
    final OperationTemplate.Config cfg = new OperationTemplate.Config(r, view);
    cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
    cfg.paramsErrorMessage("Unable to perform queryInfo operation");
    cfg.executionErrorMessage("Error performing queryInfo operation");
    new OperationTemplate(cfg) {
      @Override
      protected AGSResponse doOperation(final JSONObject params) {
        return adServiceClient.handleRequest(
            serviceName, "queryInfo", params, ClientAppUtil.createAGSInput(r));
      }

      @Override
      protected Map<String, Object> requestAttributes(final AGSResponse resource) {
        return RUtil.toMap(
            "adServiceClient", adServiceClient, "queryInfoResponse", resource.toResponseJson());
      }
    }
        .execute();
  }
}
