/*
 * Serves the all-layers-and-tables listing of a map service and picks one of four paths from the
 * request. service checks returnAdvancedSymbols first, then a jobId path token, then a
 * dynamicLayers parameter, and otherwise serves the standard listing. Each path builds a
 * MapServiceClient for the service name and passes a config to a template (StaticResourceTemplate
 * or OperationTemplate). Anonymous overrides on that template fetch the JSON and supply the page
 * attributes, and execute then drives the request. The advanced-symbols path is JSON only, while
 * the other three accept HTML or JSON.
 */
package com.esri.arcgis.rest.handler.mapserver;

import com.esri.arcgis.rest.framework.RFormat;
import com.esri.arcgis.rest.framework.RHandler;
import com.esri.arcgis.rest.framework.RRequest;
import com.esri.arcgis.rest.framework.RView;
import com.esri.arcgis.rest.framework.util.RUtil;
import com.esri.arcgis.rest.handler.templates.OperationTemplate;
import com.esri.arcgis.rest.handler.templates.StaticResourceTemplate;
import com.esri.arcgis.rest.handler.util.ClientAppUtil;
import com.esri.arcgis.rest.handler.util.ClientUrlUtil;
import com.esri.arcgis.rest.server.AGSResponse;
import com.esri.arcgis.rest.server.mapserver.MapServiceClient;

import jakarta.servlet.ServletException;

import java.io.IOException;
import java.util.Map;

import org.json.JSONObject;

/**
 * All layers & tables handler.
 */
public class AllLayersHandler implements RHandler
{

  /**
   * @see com.esri.arcgis.rest.framework.RHandler#service(com.esri.arcgis.rest.framework.RRequest)
   */
  @Override
  public void service(final RRequest rreq) throws IOException, ServletException
  {
    String serviceName = rreq.getNamedToken("serviceName");
    String jobId = rreq.getNamedToken("jobId");
    String dynamicLayers = rreq.param("dynamicLayers");
    String returnAdvancedSymbols = rreq.param("returnAdvancedSymbols");
    // The order of checks sets precedence: any non-null returnAdvancedSymbols wins even when jobId
    // or dynamicLayers is also present. A dynamicLayers value is ignored whenever a jobId token
    // exists.
    if (returnAdvancedSymbols != null)
    {
      advancedSymbolsAllLayers(rreq, serviceName);
    }
    else
    {
      if (jobId != null)
      {
        allLayers(rreq, serviceName, jobId);
      }
      else
      {
        if (dynamicLayers != null)
        {
          dynamicAllLayers(rreq, serviceName, dynamicLayers);
        }
        else
        {
          allLayers(rreq, serviceName);
        }
      }
    }
  }

  /**
   * Job-scoped listing, where the layers come from a job of the service rather than from the
   * service itself.
   */
  private void allLayers(RRequest rreq, String serviceName, final String jobId)
      throws IOException, ServletException
  {
    RUtil.logger().finest("In allLayers");
    RView view = RView.newInstanceWithDefaultJsonUrl(ClientAppUtil.clientFilePath("/mapserver/allLayers.jsp"),
        "All Layers and Tables (" + serviceName + ")");
    final MapServiceClient client = new MapServiceClient(serviceName);
    StaticResourceTemplate.Config cfg = new StaticResourceTemplate.Config(rreq, view);
    cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
    new StaticResourceTemplate(cfg)
    {
      @Override
      protected Map<String, Object> requestAttributes(JSONObject response)
      {
        return RUtil.toMap("mapServiceClient", client, "allLayers", response);
      }

      @Override
      protected JSONObject doResource()
      {
        // The resource path embeds the job id, so jobId "abc" gives "jobs/abc/layers". No request
        // parameters are forwarded, only the AGS input built from the request.
        AGSResponse agsResponse = client.handleRequest("jobs/" + jobId + "/layers", "", null,
            ClientAppUtil.createAGSInput(rreq, null, false));
        // The ETag is taken from this job response, so it is set only after the service has
        // answered.
        cfg.etag(agsResponse.getETag());
        return agsResponse.toResponseJson();
      }
    }.execute();
  }


  /**
   * Standard listing, which serves the client's cached all-layers resource unless a live request
   * is needed.
   */
  private void allLayers(RRequest rreq, String serviceName) throws IOException, ServletException
  {
    RUtil.logger().finest("In allLayers");
    RView view = RView.newInstanceWithDefaultJsonUrl(ClientAppUtil.clientFilePath("/mapserver/allLayers.jsp"),
        "All Layers and Tables (" + serviceName + ")");
    final MapServiceClient msclient = new MapServiceClient(serviceName);
    StaticResourceTemplate.Config cfg = new StaticResourceTemplate.Config(rreq, view);
    cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
    // A service ETag is attached up front only when all three hold: security is enabled, the
    // format is not HTML, and caching is on.
    if (rreq.isSecurityEnabled() && rreq.getFormat() != RFormat.HTML && !msclient.isCachingDisabled())
    {
      cfg.etag(msclient.getServiceETag());
    }
    new StaticResourceTemplate(cfg)
    {
      @Override
      protected Map<String, Object> requestAttributes(JSONObject response)
      {
        return RUtil.toMap("mapServiceClient", msclient, "allLayers", response);
      }

      @Override
      protected JSONObject doResource()
      {
        // A live request is made when caching is disabled or when returnDomainNames has a
        // non-empty value. The other case is served by allLayersResource below.
        if (msclient.isCachingDisabled() ||
            !RUtil.isEmptyString(rreq.param("returnDomainNames")))
        {
          AGSResponse agsResponse = null;
          agsResponse = msclient.handleRequest("/layers", "", rreq.paramsToJson(),
              ClientAppUtil.createAGSInput(rreq));
          // If handleRequest yields null, control falls through to the cached resource instead of
          // returning nothing.
          if (agsResponse != null)
          {
            return agsResponse.toResponseJson();
          }
        }

        return msclient.allLayersResource();
      }
    }.execute();
  }

  private void dynamicAllLayers(RRequest rreq, String serviceName, String dynamicLayers) throws IOException, ServletException
  {
    RUtil.logger().finest("In mapserver dynamic all layers");
    RView view = RView.newInstanceWithDefaultJsonUrl(ClientAppUtil.clientFilePath("/mapserver/dynamicAllLayers.jsp"),
        "Dynamic AllLayers (" + serviceName + ")");
    // Replaces the default JSON link with the dynamic all-layers URL plus f=pjson, so the HTML
    // page links to its own pretty-printed JSON form.
    view.setJsonUrl(ClientUrlUtil.dynamicAllLayers(rreq) + "&f=pjson");
    // An HTML request with no dynamic layers, or only an empty array "[]", just shows the page and
    // never calls the service.
    if (rreq.isFormatIn(RFormat.HTML) && (dynamicLayers == null || dynamicLayers.equals("[]")))
    {
      rreq.forward(view);
      return;
    }
    final MapServiceClient client = new MapServiceClient(serviceName);
    OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
    cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
    cfg.executionErrorMessage("Error getting dynamic alllayers resource");
    cfg.gatherParams(true);
    new OperationTemplate(cfg)
    {
      @Override
      protected AGSResponse doOperation(JSONObject params)
      {
        // The gathered params are sent to "/layers", so the dynamic layer definitions reach the
        // service with the request.
        return client.handleRequest("/layers", "", params, ClientAppUtil.createAGSInput(rreq, null, false));
      }

      @Override
      protected Map<String, Object> requestAttributes(AGSResponse response)
      {
        return RUtil.toMap("mapServiceClient", client, "allLayers", response.toResponseJson());
      }
    }.execute();
  }

  private void advancedSymbolsAllLayers(RRequest rreq, String serviceName) throws IOException, ServletException
  {
    RUtil.logger().finest("In Advanced Symbols all layers");
    final MapServiceClient client = new MapServiceClient(serviceName);
    // No view is given because this path supports only JSON, and an empty query string is
    // rejected.
    OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, null);
    cfg.supportedFormats(RFormat.JSON);
    cfg.emptyQueryStringAllowed(false);
    cfg.gatherParams(true);
    cfg.paramsErrorMessage("Unable to perform Advanced Symbols operation");
    cfg.executionErrorMessage("Error performing Advanced Symbols operation");
    new OperationTemplate(cfg)
    {
      @Override
      protected AGSResponse doOperation(JSONObject params)
      {
        return client.handleRequest("/layers", "", params, ClientAppUtil.createAGSInput(rreq, null, false));
      }

      @Override
      protected Map<String, Object> requestAttributes(AGSResponse response)
      {
        // No page attributes are needed because nothing is rendered through a view.
        return null;
      }
    }.execute();
  }
}
