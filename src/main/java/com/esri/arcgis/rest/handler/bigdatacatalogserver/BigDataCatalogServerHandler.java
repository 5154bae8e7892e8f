/*
 * Serves a big data catalog service resource, and its "manifest" operation, as HTML or JSON. The
 * token list given at construction names a path below the service. It is passed to each
 * BigDataCatalogServiceClient this handler creates, so every request through one instance works on
 * the same path. Both paths first fetch the client's resource and reject the URL when it is null,
 * then run a StaticResourceTemplate whose overrides return the data and the attributes for the
 * JSP.
 */
package com.esri.arcgis.rest.handler.bigdatacatalogserver;

import com.esri.arcgis.rest.framework.RFormat;
import com.esri.arcgis.rest.framework.RHandler;
import com.esri.arcgis.rest.framework.RRequest;
import com.esri.arcgis.rest.framework.RView;
import com.esri.arcgis.rest.framework.util.RUtil;
import com.esri.arcgis.rest.handler.templates.StaticResourceTemplate;
import com.esri.arcgis.rest.handler.util.ClientAppUtil;
import com.esri.arcgis.rest.handler.util.ClientUrlUtil;
import com.esri.arcgis.rest.server.bigdatacatalogserver.BigDataCatalogServiceClient;

import jakarta.servlet.ServletException;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class BigDataCatalogServerHandler implements RHandler {

  /**
   * Fixed per handler instance and read on every request, both for client construction and for
   * breadcrumbs and the dataset path.
   */
  private List<String> tokens;

  /**
   * The list must not be null, since toString is called on it at once.
   */
  public BigDataCatalogServerHandler(List<String> tokens) {
    this.tokens = tokens;
    System.out.println("Tokens: " + tokens.toString());
  }

  @Override
  public void service(RRequest r) throws IOException, ServletException {
    final String serviceName = r.getNamedToken("serviceName");
    if (r.isOperation("manifest")) {
      manifest(r, serviceName);
    } else {
      System.out.println(r.getRequest().getRequestURL().toString());
      this.bigdataCatalogServer(r, serviceName);
    }
  }

  public void manifest(final RRequest r, final String serviceName)
      throws IOException, ServletException {
    final RView view =
        RView.newInstanceWithDefaultJsonUrl(
            ClientAppUtil.clientFilePath("/bigdatacatalogserver/manifest.jsp"), "Manifest");
    final BigDataCatalogServiceClient dsClient =
        new BigDataCatalogServiceClient(serviceName, tokens);
    final JSONObject resource = dsClient.resource();
    // The resource is fetched only to confirm the URL names something; the manifest itself comes
    // from separate calls below.
    r.throwInvalidUrlHE(resource == null);
    final StaticResourceTemplate.Config cfg = new StaticResourceTemplate.Config(r, view);
    cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
    new StaticResourceTemplate(cfg) {
      @Override
      protected Map<String, Object> requestAttributes(final JSONObject resource) {
        // This override and doResource each call dsClient.manifest() on their own, so the two do
        // not share one manifest object.
        return RUtil.toMap("manifest", dsClient.manifest());
      }

      @Override
      protected JSONObject doResource() {
        return dsClient.manifest();
      }
    }
        .execute();
  }

  private void bigdataCatalogServer(final RRequest r, final String serviceName)
      throws IOException, ServletException {
    final RView view =
        RView.newInstanceWithDefaultJsonUrl(
            ClientAppUtil.clientFilePath("/bigdatacatalogserver/bigdatacatalogserver.jsp"),
            serviceName + " (BigDataCatalogServer)");
    final BigDataCatalogServiceClient dsClient =
        new BigDataCatalogServiceClient(serviceName, tokens);
    final JSONObject resource = dsClient.resource();
    r.throwInvalidUrlHE(resource == null);

    // Breadcrumbs are cumulative: tokens ["a","b"] add a link to the service URL plus "/a"
    // labelled "a", then one to the service URL plus "/a/b" labelled "b".
    if (tokens.size() > 0) {
      String uri = "";
      for (String token : tokens) {
        uri += "/" + token;
        r.addResourceBreadcrumb(ClientUrlUtil.service(r) + uri, token);
      }
    }

    // Exposes the same path to the view as one string, e.g. "a/b" for tokens ["a","b"].
    r.set("DATASET_PATH", RUtil.joinStrings(tokens, "/"));

    final StaticResourceTemplate.Config cfg = new StaticResourceTemplate.Config(r, view);
    cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
    new StaticResourceTemplate(cfg) {
      @Override
      protected Map<String, Object> requestAttributes(final JSONObject response) {
        // Ignores the template's argument and hands the view the resource fetched before the null
        // check, plus the client's service config and item info.
        return RUtil.toMap(
            "datasetResource",
            resource,
            "serviceConfig",
            dsClient.serviceConfig(),
            "itemInfo",
            dsClient.itemInfo());
      }

      @Override
      protected JSONObject doResource() {
        return resource;
      }
    }
        .execute();

  }
}
