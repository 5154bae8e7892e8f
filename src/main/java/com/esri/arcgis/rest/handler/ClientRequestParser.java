/*
 * Turns the path segments of a services REST request into the handler object that will answer it.
 * Along the way it records named tokens, the operation name and resource breadcrumbs on the shared
 * request. services() is the entry point. It handles help output, a bare folder, or a
 * folder/service/type triple, and for the triple it uses ServiceNameExtractor to strip those
 * segments off the token list. It then either serves the sub-resources common to every service
 * (exts, info, uploads, status, sharedTemplates) or dispatches on the service type to a per-type
 * method. All methods share the inherited token list, the current token and rreq, and each
 * consumes segments from the front. ServiceNameExtractor.invoke therefore has to run before any
 * per-type method, because those methods read the serviceName and serviceType named tokens and the
 * stored service breadcrumb.
 */
package com.esri.arcgis.rest.handler;

import com.esri.arcgis.discovery.servicelib.type.TypeManager;
import com.esri.arcgis.rest.framework.AbstractRequestParser;
import com.esri.arcgis.rest.framework.Breadcrumb;
import com.esri.arcgis.rest.framework.HttpException;
import com.esri.arcgis.rest.framework.RFormat;
import com.esri.arcgis.rest.framework.RHandler;
import com.esri.arcgis.rest.framework.RRequest;
import com.esri.arcgis.rest.framework.util.RUtil;
import com.esri.arcgis.rest.handler.adserver.AnalyticQueryServiceHandler;
import com.esri.arcgis.rest.handler.bigdatacatalogserver.BigDataCatalogServerHandler;
import com.esri.arcgis.rest.handler.catalog.CatalogHandler;
import com.esri.arcgis.rest.handler.custom.CustomServerObjectHandler;
import com.esri.arcgis.rest.handler.exts.ExtensionHandler;
import com.esri.arcgis.rest.handler.featureserver.FeatureLayerAssetHandler;
import com.esri.arcgis.rest.handler.featureserver.FeatureLayerHandler;
import com.esri.arcgis.rest.handler.featureserver.FeatureLayerImageHandler;
import com.esri.arcgis.rest.handler.featureserver.FeatureServerHandler;
import com.esri.arcgis.rest.handler.featureserver.FeatureServiceAllLayersHandler;
import com.esri.arcgis.rest.handler.featureserver.FeatureServiceAttachmentHandler;
import com.esri.arcgis.rest.handler.featureserver.FeatureServiceAttachmentsHandler;
import com.esri.arcgis.rest.handler.featureserver.FeatureServiceFeatureHandler;
import com.esri.arcgis.rest.handler.featureserver.FeatureServiceHtmlPopupHandler;
import com.esri.arcgis.rest.handler.featureserver.FeatureServiceJobHandler;
import com.esri.arcgis.rest.handler.featureserver.FeatureServiceReplicaHandler;
import com.esri.arcgis.rest.handler.featureserver.SharedTemplatesHandler;
import com.esri.arcgis.rest.handler.geocodeserver.GeocodeServerHandler;
import com.esri.arcgis.rest.handler.geodataserver.GeodataReplicaHandler;
import com.esri.arcgis.rest.handler.geodataserver.GeodataServerHandler;
import com.esri.arcgis.rest.handler.geodataserver.GeodataVersionHandler;
import com.esri.arcgis.rest.handler.geoenrichment.GeoEnrichmentServiceHandler;
import com.esri.arcgis.rest.handler.geoenrichment.GeoEnrichmentVersionProvider;
import com.esri.arcgis.rest.handler.geometryserver.GeometryServerHandler;
import com.esri.arcgis.rest.handler.globeserver.GlobeLayerHandler;
import com.esri.arcgis.rest.handler.globeserver.GlobeServerHandler;
import com.esri.arcgis.rest.handler.globeserver.GlobeTileHandler;
import com.esri.arcgis.rest.handler.gpserver.GPInputHandler;
import com.esri.arcgis.rest.handler.gpserver.GPJobHandler;
import com.esri.arcgis.rest.handler.gpserver.GPResultHandler;
import com.esri.arcgis.rest.handler.gpserver.GPServerHandler;
import com.esri.arcgis.rest.handler.gpserver.GPTaskHandler;
import com.esri.arcgis.rest.handler.help.HelpHandler;
import com.esri.arcgis.rest.handler.imageserver.ImageColormapHandler;
import com.esri.arcgis.rest.handler.imageserver.ImageHistogramsHandler;
import com.esri.arcgis.rest.handler.imageserver.ImageICSHandler;
import com.esri.arcgis.rest.handler.imageserver.ImageKeyPropertiesHandler;
import com.esri.arcgis.rest.handler.imageserver.ImageMetadataHandler;
import com.esri.arcgis.rest.handler.imageserver.ImageServerHandler;
import com.esri.arcgis.rest.handler.imageserver.ImageServerKMZHandler;
import com.esri.arcgis.rest.handler.imageserver.ImageServerViewHandler;
import com.esri.arcgis.rest.handler.imageserver.ImageSlicesHandler;
import com.esri.arcgis.rest.handler.imageserver.ImageStatisticsHandler;
import com.esri.arcgis.rest.handler.imageserver.ImageSupportDataHandler;
import com.esri.arcgis.rest.handler.imageserver.ImageTileHandler;
import com.esri.arcgis.rest.handler.imageserver.RasterAttributeTableHandler;
import com.esri.arcgis.rest.handler.imageserver.RasterCatalogItemHandler;
import com.esri.arcgis.rest.handler.imageserver.RasterImageHandler;
import com.esri.arcgis.rest.handler.imageserver.RasterInfoHandler;
import com.esri.arcgis.rest.handler.imageserver.RasterThumbnailHandler;
import com.esri.arcgis.rest.handler.imageserver.wmts.ImageWMTSHandler;
import com.esri.arcgis.rest.handler.knowledgeserver.ClientDataHandler;
import com.esri.arcgis.rest.handler.knowledgeserver.DataModelHandler;
import com.esri.arcgis.rest.handler.knowledgeserver.DataTransferHandler;
import com.esri.arcgis.rest.handler.knowledgeserver.DomainHandler;
import com.esri.arcgis.rest.handler.knowledgeserver.EditDataModelHandler;
import com.esri.arcgis.rest.handler.knowledgeserver.FieldHandler;
import com.esri.arcgis.rest.handler.knowledgeserver.GraphHandler;
import com.esri.arcgis.rest.handler.knowledgeserver.IndexHandler;
import com.esri.arcgis.rest.handler.knowledgeserver.KnowledgeServerHandler;
import com.esri.arcgis.rest.handler.knowledgeserver.KnowledgeServerJobHandler;
import com.esri.arcgis.rest.handler.knowledgeserver.NamedTypeHandler;
import com.esri.arcgis.rest.handler.knowledgeserver.ReplicasHandler;
import com.esri.arcgis.rest.handler.knowledgeserver.SearchHandler;
import com.esri.arcgis.rest.handler.mapserver.AllLayersHandler;
import com.esri.arcgis.rest.handler.mapserver.DynamicLayerAttachmentHandler;
import com.esri.arcgis.rest.handler.mapserver.DynamicLayerAttachmentsHandler;
import com.esri.arcgis.rest.handler.mapserver.DynamicLayerFeatureHandler;
import com.esri.arcgis.rest.handler.mapserver.DynamicLayerHandler;
import com.esri.arcgis.rest.handler.mapserver.LegendHandler;
import com.esri.arcgis.rest.handler.mapserver.MapAttachmentHandler;
import com.esri.arcgis.rest.handler.mapserver.MapAttachmentsHandler;
import com.esri.arcgis.rest.handler.mapserver.MapExportTilesHandler;
import com.esri.arcgis.rest.handler.mapserver.MapFeatureHandler;
import com.esri.arcgis.rest.handler.mapserver.MapHtmlPopupHandler;
import com.esri.arcgis.rest.handler.mapserver.MapImageKMZHandler;
import com.esri.arcgis.rest.handler.mapserver.MapLayerHandler;
import com.esri.arcgis.rest.handler.mapserver.MapLayerImageHandler;
import com.esri.arcgis.rest.handler.mapserver.MapServerHandler;
import com.esri.arcgis.rest.handler.mapserver.MapTileHandler;
import com.esri.arcgis.rest.handler.mapserver.wmts.MapWMTSHandler;
import com.esri.arcgis.rest.handler.mobileserver.MobileLayerHandler;
import com.esri.arcgis.rest.handler.mobileserver.MobileServerHandler;
import com.esri.arcgis.rest.handler.naserver.NALayerHandler;
import com.esri.arcgis.rest.handler.naserver.NAServerHandler;
import com.esri.arcgis.rest.handler.ogcserver.OGCFeatureServerHandler;
import com.esri.arcgis.rest.handler.relationalcatalogserver.RelationalCatalogServerHandler;
import com.esri.arcgis.rest.handler.sceneserver.SceneServerHandler;
import com.esri.arcgis.rest.handler.services.InfoHandler;
import com.esri.arcgis.rest.handler.services.LayerInfoHandler;
import com.esri.arcgis.rest.handler.services.StatusInfoHandler;
import com.esri.arcgis.rest.handler.services.UploadItemHandler;
import com.esri.arcgis.rest.handler.services.UploadsHandler;
import com.esri.arcgis.rest.handler.streamserver.StreamServerHandler;
import com.esri.arcgis.rest.handler.symbolserver.SymbolServerHandler;
import com.esri.arcgis.rest.handler.tileserver3d.TileServer3DHandler;
import com.esri.arcgis.rest.handler.util.ClientAppUtil;
import com.esri.arcgis.rest.handler.util.ClientUrlUtil;
import com.esri.arcgis.rest.handler.vectortileserver.VectorTileHandler;
import com.esri.arcgis.rest.server.UserRoles;
import com.esri.arcgis.rest.server.catalog.ClientFolder;
import com.esri.arcgis.rest.server.util.ClientUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Adds the service-path grammar on top of the token-walking base parser. The tokens list, the
 * current token, rreq and helpers such as nextToken, tokenMatches and
 * setOperationTokenAndBreadcrumb come from the superclass. Every routing method below advances
 * that shared cursor, so the methods must be called in URL order, and a method that reads token
 * relies on its caller having just advanced it.
 */
public abstract class ClientRequestParser extends AbstractRequestParser {
  /** RRequest map key for service breadcrumb. */
  public static String SERVICE_BREADCRUMB = "serviceBreadcrumb";
  /** RRequest map key for layer breadcrumb. */
  public static String LAYER_BREADCRUMB = "layerBreadcrumb";
  /** RRequest map key for dynamic layer breadcrumb. */
  public static String DYNAMIC_LAYER_BREADCRUMB = "dynamicLayerBreadcrumb";

  /** List of tokens representing custom server objects. */
  protected List<String> customServerObjectTokens;

  /**
   * The custom type list starts empty. services() joins its entries with "|" into one
   * case-insensitive regex, so each entry acts as regex text, not as a literal. An entry is only
   * reached if its name ends in "Server", because that suffix is how ServiceNameExtractor finds
   * the type segment.
   */
  public ClientRequestParser() {
    customServerObjectTokens = new ArrayList<String>();
  }

  /**
   * <p>
   * <i>path: /arcgis/rest/services OR /{fullyQualifiedServiceName}/{serviceType}</i>
   *
   * @return Handler
   */
  protected RHandler services() {
    // Resolves the request in stages. First the help format, then an empty path (the catalog
    // root), then a single folder segment, and otherwise folder/service/type followed by either a
    // shared sub-resource or a type-specific parser. It returns null instead of a handler after it
    // has answered a conditional request with 304 and marked the request complete.
    String url = null;
    RHandler handler = null;
    String folderName = null;
    String serviceName = null;
    String serviceType = null;

    // Add services breadcrumb
    url = ClientUrlUtil.services(rreq);
    // Added before any branch, so the services entry heads the breadcrumb trail on every path,
    // including help.
    rreq.addResourceBreadcrumb(url, "services");

    // Help output short-circuits before checkUriTokens. The help handler receives the remaining
    // tokens exactly as they arrived.
    if (rreq.isFormatIn(RFormat.HELP)) {
      HelpHandler helpHandler = new HelpHandler();
      helpHandler.setTokens(tokens);
      return helpHandler;
    }

    // An empty token list falls through to the final else, which serves the catalog root.
    if (!tokens.isEmpty()) {
      // Reject invalid tokens.
      checkUriTokens();

      // Exactly one segment is taken as a folder name. It is not checked here against existing
      // folders; CatalogHandler reads it back through the folderName named token. For example,
      // services/Hydro gives folderName "Hydro" plus a breadcrumb for that folder.
      if (tokens.size() == 1) {
        // /arcgis/rest/services/...../[someFolderNameThatExists] - return folder
        // contents
        nextToken();

        rreq.setNamedToken("folderName", token);

        // Add folder breadcrumb
        url = ClientUrlUtil.folder(rreq, token);
        rreq.addResourceBreadcrumb(url, token);

        // Return handler for catalog
        handler = new CatalogHandler();
      } else {
        // This is our last set of tokens - we should have service name and type
        // Extract service type
        ServiceNameExtractor serviceNameExtractor = new ServiceNameExtractor().invoke();
        // invoke() consumes the folder, service and type segments, so afterwards tokens holds only
        // what follows the type. For example, [Hydro, Rivers, MapServer, 0, query] yields folder
        // "Hydro", name "Rivers" and type "MapServer", and leaves [0, query].
        serviceType = serviceNameExtractor.getServiceType();
        folderName = serviceNameExtractor.getFolderName();
        serviceName = serviceNameExtractor.getServiceName();

        // If static data exists for the service and its ETag matches the request,
        // return 304.
        if (rreq.shouldComputeETag() && ClientAppUtil.hasStaticData(rreq.getNamedToken("serviceName"), serviceType)) {
          // Get "If-None-Match" header and, if ETag computes same value, return 304.
          String ifNoneMatch = rreq.getIfNoneMatchRequestHeader();

          // Both static-data checks use the fully qualified serviceName named token set by the
          // extractor, not the bare service name, so a folder-qualified service and a root service
          // with the same name are looked up separately.
          if (ClientAppUtil.staticETagMatch(rreq.getNamedToken("serviceName"), serviceType, ifNoneMatch)) {
            try {
              // If sending the 304 throws, the exception is dropped. The request is still marked
              // complete and no handler is returned.
              rreq.getResponse().sendError(304);
            } catch (IOException e) {
            }

            rreq.setRequestComplete(true);

            return null;
          }
        }

        // The shared sub-resources are tested on the head of tokens before it is consumed, each
        // with a case-insensitive whole-string regex. Only a match consumes the segment; otherwise
        // it stays in place for the type-specific parser below.
        if (!tokens.isEmpty()) {
          if (tokens.get(0).matches("(?i)exts")) {
            // The exts segment is consumed here, and extensions() then takes the following segment
            // as the extension name.
            nextToken();
            handler = extensions();
            return handler;
          } else if (tokens.get(0).matches("(?i)info")) {
            // After info is consumed, an iteminfo, thumbnail or metadata segment sets the
            // operation token. That segment is only read with get(0), not consumed, so it remains
            // in tokens when InfoHandler runs. Any other segment leaves the operation unset, but
            // InfoHandler is still returned.
            url = ClientUrlUtil.service(rreq) + "/" + tokens.get(0);
            rreq.addResourceBreadcrumb(url, tokens.get(0));
            nextToken();
            if (!tokens.isEmpty()) {
              if (tokens.get(0).matches("(?i)iteminfo")) {
                url = ClientUrlUtil.info(rreq) + "/" + tokens.get(0);
                rreq.addResourceBreadcrumb(url, tokens.get(0));
                rreq.setNamedToken(RRequest.OPERATION_TOKEN, "iteminfo");
              } else if (tokens.get(0).matches("(?i)thumbnail")) {
                url = ClientUrlUtil.info(rreq) + "/" + tokens.get(0);
                rreq.addResourceBreadcrumb(url, tokens.get(0));
                rreq.setNamedToken(RRequest.OPERATION_TOKEN, "thumbnail");
              } else if (tokens.get(0).matches("(?i)metadata")) {
                url = ClientUrlUtil.info(rreq) + "/" + tokens.get(0);
                rreq.addResourceBreadcrumb(url, tokens.get(0));
                rreq.setNamedToken(RRequest.OPERATION_TOKEN, "metadata");
              }
            }
            return new InfoHandler();
          } else if (tokens.get(0).matches("(?i)uploads")) {
            // The operation names under uploads are read without being consumed, as under info.
            // The info operation reuses the upload URL for its breadcrumb. Any other segment is
            // treated as an upload item id, and uploadItem() consumes it together with an optional
            // operation.
            url = ClientUrlUtil.service(rreq) + "/" + tokens.get(0);
            rreq.addResourceBreadcrumb(url, tokens.get(0));
            nextToken();
            if (!tokens.isEmpty()) {
              if (tokens.get(0).matches("(?i)upload")) {
                url = ClientUrlUtil.upload(rreq);
                rreq.addResourceBreadcrumb(url, tokens.get(0));
                rreq.setNamedToken(RRequest.OPERATION_TOKEN, "upload");
              } else if (tokens.get(0).matches("(?i)register")) {
                url = ClientUrlUtil.register(rreq);
                rreq.addResourceBreadcrumb(url, tokens.get(0));
                rreq.setNamedToken(RRequest.OPERATION_TOKEN, "register");
              } else if (tokens.get(0).matches("(?i)deleteItems")) {
                url = ClientUrlUtil.deleteItems(rreq);
                rreq.addResourceBreadcrumb(url, tokens.get(0));
                rreq.setNamedToken(RRequest.OPERATION_TOKEN, "deleteItems");
              } else if (tokens.get(0).matches("(?i)info")) {
                url = ClientUrlUtil.upload(rreq);
                rreq.addResourceBreadcrumb(url, tokens.get(0));
                rreq.setNamedToken(RRequest.OPERATION_TOKEN, "info");
              } else {
                return uploadItem();
              }
            }
            return new UploadsHandler();
          } else if (tokens.get(0).matches("(?i)status")) {
            // The status segment is neither consumed nor given a breadcrumb before
            // StatusInfoHandler is returned.
            return new StatusInfoHandler();
          } else if (tokens.get(0).matches("(?i)sharedTemplates")) {
            // The sharedTemplates segment is consumed, and one of five operation names may follow.
            // That name is peeked rather than consumed, and any other segment leaves the operation
            // unset.
            url = ClientUrlUtil.service(rreq) + "/" + tokens.get(0);
            rreq.addResourceBreadcrumb(url, tokens.get(0));
            nextToken();
            if (!tokens.isEmpty()) {
              if (tokens.get(0).matches("(?i)query")) {
                url = ClientUrlUtil.sharedTemplates(rreq);
                rreq.addResourceBreadcrumb(url, tokens.get(0));
                rreq.setNamedToken(RRequest.OPERATION_TOKEN, "query");
              } else if (tokens.get(0).matches("(?i)templates")) {
                url = ClientUrlUtil.sharedTemplates(rreq);
                rreq.addResourceBreadcrumb(url, tokens.get(0));
                rreq.setNamedToken(RRequest.OPERATION_TOKEN, "templates");
              } else if (tokens.get(0).matches("(?i)add")) {
                url = ClientUrlUtil.sharedTemplates(rreq);
                rreq.addResourceBreadcrumb(url, tokens.get(0));
                rreq.setNamedToken(RRequest.OPERATION_TOKEN, "add");
              } else if (tokens.get(0).matches("(?i)update")) {
                url = ClientUrlUtil.sharedTemplates(rreq);
                rreq.addResourceBreadcrumb(url, tokens.get(0));
                rreq.setNamedToken(RRequest.OPERATION_TOKEN, "update");
              } else if (tokens.get(0).matches("(?i)delete")) {
                url = ClientUrlUtil.sharedTemplates(rreq);
                rreq.addResourceBreadcrumb(url, tokens.get(0));
                rreq.setNamedToken(RRequest.OPERATION_TOKEN, "delete");
              }
            }
            return new SharedTemplatesHandler();
          }
        }

        // Switch on service type and call specialized handers so that initial
        // processing can finish
        if (serviceType.matches("(?i)MapServer")) {
          // Each type test uses matches(), which must match the whole string, with (?i) for
          // case-insensitivity. "mapserver" therefore selects mapserver(), while FeatureServer
          // cannot capture OGCFeatureServer or the reverse. The order of the branches matters only
          // for the two registry-based tests, which could in principle return a name that is also
          // tested as a literal.
          handler = mapserver();
        } else if (serviceType.matches("(?i)FeatureServer")) {
          handler = featureserver();
        } else if (serviceType.matches("(?i)GPServer")) {
          handler = gpserver();
        } else if (serviceType.matches("(?i)ImageServer")) {
          handler = imageserver();
        } else if (serviceType.matches("(?i)VectorTileServer")) {
          handler = vectortileserver();
        } else if (serviceType.matches("(?i)3DTilesServer")) {
          handler = tileserver3d();
        } else if (serviceType.matches("(?i)GeocodeServer")) {
          handler = geocodeserver();
        } else if (serviceType.matches("(?i)GeoDataServer")) {
          handler = geodataserver();
        } else if (serviceType.matches("(?i)GeometryServer")) {
          handler = geometryserver();
        } else if (serviceType.matches("(?i)NAServer")) {
          handler = naserver();
        } else if (serviceType.matches("(?i)MobileServer")) {
          handler = mobileserver();
        } else if (serviceType.matches("(?i)GlobeServer")) {
          handler = globeserver();
        } else if (serviceType.matches("(?i)GeoenrichmentServer")) {
          handler = geoenrichmentServer();
        } else if (serviceType.matches("(?i)UtilityNetworkServer")) {
          handler = utilityNetworkServer();
        } else if (serviceType.matches("(?i)VersionManagementServer")) {
          handler = versionManagementServer();
        } else if (serviceType.matches("(?i)NetworkDiagramServer")) {
          handler = networkDiagramServer();
        } else if (serviceType.matches("(?i)ParcelFabricServer")) {
          handler = parcelFabricServer();
        } else if (serviceType.matches("(?i)ValidationServer")) {
          handler = validationServer();
        } else if (serviceType.matches("(?i)TraceNetworkServer")) {
          handler = traceNetworkServer();
        } else if (serviceType.matches("(?i)TopographicProductionServer")) {
          handler = topographicProductionServer();
        } else if (serviceType.matches("(?i)SceneServer")) {
          handler = sceneserver();
        } else if (serviceType.matches("(?i)StreamServer")) {
          handler = streamServer();
        } else if (serviceType.matches("(?i)OGCFeatureServer")) {
          handler = ogcFeatureServer();
        } else if (serviceType.matches("(?i)" + TypeManager.getTypeManager()
            .getServiceTypeByCLSID("esriFakeProgID.AnalyticQueryServer"))) {
          // The accepted segment for these two types is not a literal. It is whatever name
          // TypeManager returns for the given identifier, spliced unescaped into the regex, so it
          // changes with the type registry.
          handler = analyticdataset();
        } else if (serviceType.matches("(?i)" + TypeManager.getTypeManager()
            .getServiceTypeByCLSID("esriFakeProgID.RelationalCatalogServer"))) {
          handler = relationalCatalogServer();
        } else if (serviceType.matches("(?i)BigDataCatalogServer")) {
          handler = bigdataCatalogServer();
        } else if (serviceType.matches("(?i)KnowledgeGraphServer")) {
          handler = knowledgeGraphServer();
        } else if (serviceType.matches("(?i)SymbolServer")) {
          handler = symbolserver();
        } else {
          // Custom types form one alternation: for example ["RoutingServer", "PlanServer"] becomes
          // "(?i)RoutingServer|PlanServer", and the flag covers both alternatives. The custom
          // handler gets the folder-qualified name, the raw type segment and all remaining tokens,
          // which are left unparsed.
          if (serviceType.matches("(?i)" + RUtil.joinStrings(customServerObjectTokens, "|"))) {
            // Create handler for custom object type if registered.
            handler = new CustomServerObjectHandler(ClientUtil.getFullyQualifiedServiceName(folderName, serviceName),
                serviceType, tokens);
          } else {
            // Not one of our supported or registered object types.
            rreq.throwInvalidUrlHE(true);
          }
        }
      }
    } else {
      // We are just returning /arcgis/rest/services - this entails
      // Service Directory base
      handler = new CatalogHandler();
    }

    // handler is null here only if throwInvalidUrlHE(true) returned without throwing. Every other
    // branch assigns a handler or returns early.
    return handler;
  }

  /**
   * /analyticdataset servers...
   * 
   * @return RHandler
   */
  protected RHandler analyticdataset() {
    // Only query and queryInfo become operations, with a breadcrumb under the service URL. Any
    // other first segment is consumed and ignored, and the service-level handler is still
    // returned.
    String url = null;
    if (!tokens.isEmpty()) {
      nextToken();
      if (tokenMatches("query", "queryInfo")) {
        url = ClientUrlUtil.service(rreq) + "/" + token;
        setOperationTokenAndBreadcrumb(token, url);
      }
    }
    return new AnalyticQueryServiceHandler();
  }

  /**
   * /relationalcatalogserver
   * 
   * @return RHandler
   */
  private RHandler relationalCatalogServer() {
    // Parses nothing itself. The remaining tokens are handed over unconsumed for the handler to
    // interpret.
    return new RelationalCatalogServerHandler(tokens);
  }

  /**
   * /symbolServer
   * 
   */
  private RHandler symbolserver() {
    // All three branches build the same handler. They differ only in whether generateImage or
    // generateSymbol has been recorded as the operation; any other first segment is consumed and
    // dropped.
    String url = null;
    RHandler handler = null;

    if (!tokens.isEmpty()) {
      nextToken();
      if (tokenMatches("generateImage", "generateSymbol")) {
        url = ClientUrlUtil.service(rreq) + "/" + token;
        setOperationTokenAndBreadcrumb(token, url);
        handler = new SymbolServerHandler();
      } else {
        handler = new SymbolServerHandler();
      }
    } else {
      handler = new SymbolServerHandler();
    }
    return handler;
  }

  /**
   * /sceneserver/layers/...
   */
  private RHandler sceneserver() {
    // subpathAfterBasePath is captured before further consumption, so the handler receives the
    // path as it stood after layers/<layerName>. For example, layers/0/nodes/3 gives layerName "0"
    // and subpath "nodes/3".
    RHandler handler = null;
    String subpathAfterBasePath = null;

    if (!tokens.isEmpty()) {
      nextToken();

      if (tokenMatches("layers")) {
        if (!tokens.isEmpty()) { // there are more tokens besides layers
          nextToken();

          // The layer name is stored as the raw segment. Unlike the feature and map layers, it is
          // not required to be numeric.
          rreq.setNamedToken("layerName", token);

          // Get the path after layers/<layerName>.
          subpathAfterBasePath = RUtil.joinStrings(tokens, "/");

          // With sublayers the captured subpath still contains the sublayer part. For example,
          // layers/0/sublayers/5/nodes/2 passes "sublayers/5/nodes/2" to the handler, stores
          // subLayerId "5", and calls scenelayer() with token "nodes".
          if (!tokens.isEmpty()) { // there are more tokens
            nextToken();

            if (tokenMatches("sublayers")) {
              // The segment after sublayers is taken as the sublayer id without first checking
              // that one exists. A further segment, if present, is consumed so that scenelayer()
              // starts on it.
              nextToken();

              rreq.setNamedToken("subLayerId", token);

              if (!tokens.isEmpty()) { // there are more tokens besides sublayers/<id>
                nextToken();
                scenelayer();
              }
            } else {
              scenelayer();
            }
          }
        } else { // just layers
          // A bare layers path records only this marker, and the default handler below then
          // receives a null subpath.
          rreq.setNamedToken("all_layers", "all_layers");
        }

      } else if (tokenMatches("layer")) {
        // subpathAfterBasePath is still null on this branch, because it is only assigned under
        // layers.
        rreq.setNamedToken("layer", "layer");
        handler = new SceneServerHandler(subpathAfterBasePath);
      } else if (tokenMatches("variables")) {
        rreq.setNamedToken("voxel", "voxel");
        // The variables or resources segment has already been consumed, so it is prefixed back on.
        // For example, variables/3/data leaves [3, data] and produces "variables/3/data". The
        // voxel marker tells the handler which kind of path it holds.
        subpathAfterBasePath = "variables/" + RUtil.joinStrings(tokens, "/");
        handler = new SceneServerHandler(subpathAfterBasePath);
      } else if (tokenMatches("resources")) {
        rreq.setNamedToken("voxel", "voxel");
        subpathAfterBasePath = "resources/" + RUtil.joinStrings(tokens, "/");
        handler = new SceneServerHandler(subpathAfterBasePath);
      }
    }

    // The fallback covers an empty path, an unrecognised first segment and the layers branch,
    // which never sets handler itself.
    if (handler == null) { // Default scene server handler.
      handler = new SceneServerHandler(subpathAfterBasePath);
    }

    return handler;
  }

  /**
   * /sceneserver/layers/<layerName>/... We are now dealing with tokens after
   * /layerName/
   * 
   */
  private void scenelayer() {
    // Works on the current token, which the caller has just advanced to the first segment after
    // the layer or sublayer id. Each recognised resource is recorded only as a named token; the
    // handler is chosen by sceneserver().
    String resourcePath = null;

    // The value stored under "nodes" is whatever token holds after the check. The later checks are
    // independent ifs in a fixed order, so each one sees the token as the previous checks left it.
    if (tokenMatchesAndMustHaveSubsequentToken("nodes")) {
      rreq.setNamedToken("nodes", token);

      if (!tokens.isEmpty()) { // There is more after nodes already processed
        nextToken();

        if (tokenMatches("shared")) {
          rreq.setNamedToken("shared", "shared");
        }
        if (tokenMatchesAndMustHaveSubsequentToken("features")) {
          rreq.setNamedToken("features", token);
        }
        if (tokenMatchesAndMustHaveSubsequentToken("geometries")) {
          rreq.setNamedToken("geometries", token);
        }
        if (tokenMatchesAndMustHaveSubsequentToken("attributes")) {
          rreq.setNamedToken("attributes", token);
        }
        if (tokenMatchesAndMustHaveSubsequentToken("textures")) {
          rreq.setNamedToken("textures", token);
        }
      }
    } else if (tokenMatchesAndMustHaveSubsequentToken("resources")) {
      // Flattens the rest of the path into one underscore-joined key and consumes every remaining
      // segment. For example, if token holds "textures" and [0, 1] remain, the value becomes
      // "resources_textures_0_1".
      resourcePath = "resources_" + token;

      while (!tokens.isEmpty()) { // There is more
        resourcePath += "_";
        nextToken();
        resourcePath += token;
      }

      rreq.setNamedToken("resources", resourcePath);
    } else if (tokenMatchesAndMustHaveSubsequentToken("nodepages")) {
      rreq.setNamedToken("nodepages", token);
    } else if (tokenMatches("statistics")) {
      // The segment after statistics is consumed unconditionally and stored as the statistics
      // name.
      nextToken();
      rreq.setNamedToken("statistics", token);
    }
  }

  /**
   * /GlobeServer[/{layerId}[/tile/{face}/{level}/{row}/{col}]]
   * 
   */
  private RHandler globeserver() {
    // Only a digit-only first segment is a layer index. Any other first segment is consumed and
    // ignored, and the service handler is returned.
    RHandler handler = null;

    if (!tokens.isEmpty()) {
      nextToken();
      if (tokenIsUnsignedIntOrLong()) {
        // The digit check allows any length, so an index beyond int range makes parseInt throw
        // here rather than becoming an invalid-URL response.
        int globeLayerIndex = Integer.parseInt(token);
        String layerToken = token;

        if (tokens.isEmpty()) {
          handler = globeLayer();
        } else {
          nextToken();
          if (tokenMatches("tile")) {
            int face = -1;
            int level = -1;
            long row = -1;
            long col = -1;
            try {
              // Four segments are read in the fixed order face, level, row, col, and any exception
              // while reading or parsing them becomes an invalid-URL response. For example,
              // 0/tile/2/5/10/20 gives layer 0, face 2, level 5, row 10, col 20. Row and col are
              // parsed as long and face and level as int.
              face = Integer.parseInt(nextToken());
              level = Integer.parseInt(nextToken());
              row = Long.parseLong(nextToken());
              col = Long.parseLong(nextToken());
            } catch (Exception ex) {
              rreq.throwInvalidUrlHE(true);
            }
            handler = new GlobeTileHandler(globeLayerIndex, face, level, row, col);
          } else {
            // token is reset to the layer id because globeLayer() reads token. The extra segment
            // has already been consumed and is dropped.
            token = layerToken;
            handler = globeLayer();
          }
        }
      } else {
        handler = new GlobeServerHandler();
      }
    } else {
      handler = new GlobeServerHandler();
    }

    return handler;
  }

  private RHandler globeLayer() {
    // Relies on token holding the layer id. The breadcrumb is added without a label and is stored
    // on the request under LAYER_BREADCRUMB so it can be reached later.
    rreq.setNamedToken("layerId", token);
    // Set the layer resource breadcrumb.
    String url = ClientUrlUtil.layer(rreq);
    Breadcrumb layerBreadcrumb = rreq.addResourceBreadcrumb(url, null);
    rreq.set(LAYER_BREADCRUMB, layerBreadcrumb);

    return new GlobeLayerHandler();
  }

  /**
   * /exts/{extensionName} handling.
   * 
   * @return RHandler
   */
  private RHandler extensions() {
    String url = null;
    String extName = null;
    String serviceName = null;
    String serviceType = null;
    RHandler handler = null;

    // The segment after exts is the extension name. The service name read next is the
    // folder-qualified one set by ServiceNameExtractor.
    extName = nextToken();
    serviceName = rreq.getNamedToken("serviceName");
    serviceType = rreq.getNamedToken("serviceType");

    // Set the extension name resource breadcrumb.
    rreq.setNamedToken("extensionName", extName);
    url = ClientUrlUtil.extension(rreq, extName);
    rreq.addResourceBreadcrumb(url, extName);

    // Every segment after the extension name is passed to ExtensionHandler unconsumed.
    handler = new ExtensionHandler(serviceName, serviceType, extName, tokens);
    return handler;
  }

  /**
   * /gpserver[/jobs/{jobId}] or /gpserver/{gpTaskName}[[/jobs/{jobId}]
   * 
   */
  private RHandler gpserver() {
    // Any further segment means either a task or the service-level jobs path, and gptask() decides
    // which.
    RHandler handler = null;

    if (!tokens.isEmpty()) {
      return gptask();
    } else {
      handler = new GPServerHandler();
    }

    return handler;
  }

  /**
   * /gpserver/{gpTaskName/jobs}[/[{jobId}][/{operationName}]]
   * 
   */
  private RHandler gptask() {
    RHandler handler = null;
    String url = null;

    // Check for sub-resources
    if (!tokens.isEmpty()) {
      // gpserver() calls this only when tokens is non-empty, so this consume always happens. A
      // leading jobs segment addresses jobs without a task name. For example, GPServer/jobs/j1
      // goes straight to gpjob() with no taskName set.
      nextToken();

      if (tokenMatches("jobs")) {
        return gpjob();
      }
    }

    // Any other first segment is the task name. For example, GPServer/Buffer/submitJob gives
    // taskName "Buffer" and the operation "submitJob".
    String taskName = token;

    // Set gp task name resource breadcrumb.
    rreq.setNamedToken("taskName", taskName);
    url = ClientUrlUtil.task(rreq);
    rreq.addResourceBreadcrumb(url, taskName);

    if (!tokens.isEmpty()) {
      nextToken();

      if (tokenMatches("execute", "submitJob", "metadata", "validate")) {

        // Set the GP operation token and resource breadcrumb
        url = url + "/" + token;
        setOperationTokenAndBreadcrumb(token, url);
      }

      // The operation check and the jobs check test the same token, so at most one of them
      // applies. Buffer/jobs/j1 reaches gpjob() with taskName already set, so job URLs can include
      // the task.
      if (tokenMatches("jobs")) {
        return gpjob();
      }
    }

    handler = new GPTaskHandler();

    return handler;
  }

  /**
   * /gpserver/jobs[/[{jobId}][/results/{operationName}]].
   * 
   */
  private RHandler gpjob() {
    RHandler handler = null;
    String url = null;

    // The job Id
    rreq.throwInvalidUrlHE(tokens.isEmpty());

    // The job id is the first segment after jobs, and it is stored and given a breadcrumb before
    // any job sub-resource is examined.
    String jobId = nextToken();

    // Validate the job Id.
    RUtil.isValidJobId(jobId);

    rreq.setNamedToken("jobId", jobId);

    url = ClientUrlUtil.job(rreq);
    rreq.addResourceBreadcrumb(url, jobId);

    // Check for job sub-resources
    if (!tokens.isEmpty()) {
      nextToken();

      // cancel is recorded as an operation on the job. results and inputs are resource
      // breadcrumbs, each optionally followed by a parameter name. For example,
      // jobs/j1/results/out_fc gives gpResultParamName "out_fc".
      if (tokenMatches("cancel")) {
        // Set the GP operation token and resource breadcrumb
        url = ClientUrlUtil.job(rreq) + "/" + token;
        setOperationTokenAndBreadcrumb(token, url);
        handler = new GPJobHandler();
        return handler;

      } else if (tokenMatches("results")) {
        url = ClientUrlUtil.job(rreq) + "/" + token;
        rreq.addResourceBreadcrumb(url, token);

        if (!tokens.isEmpty()) {
          String gpResultParamName = nextToken();
          rreq.setNamedToken("gpResultParamName", gpResultParamName);
          url = ClientUrlUtil.gpResult(rreq);
          rreq.addResourceBreadcrumb(url, gpResultParamName);
        }

        handler = new GPResultHandler();

        return handler;

      } else if (tokenMatches("inputs")) {
        url = ClientUrlUtil.job(rreq) + "/" + token;
        rreq.addResourceBreadcrumb(url, token);

        if (!tokens.isEmpty()) {
          String gpInputParamName = nextToken();
          rreq.setNamedToken("gpInputParamName", gpInputParamName);
          url = ClientUrlUtil.gpInput(rreq);
          rreq.addResourceBreadcrumb(url, gpInputParamName);
        }

        handler = new GPInputHandler();

        return handler;
      }
    }

    // Reached when the job id is the last segment or when the segment after it is not recognised;
    // an unrecognised segment is consumed and ignored.
    handler = new GPJobHandler();

    return handler;
  }

  /**
   * /MobileServer sub-resource handling.
   * 
   * @return RHandler
   */
  private RHandler mobileserver() {
    String url = null;
    RHandler handler = null;

    if (!tokens.isEmpty()) {
      nextToken();
      // upload and generateReplica are service-level operations. A digit-only segment is a layer
      // id. Anything else is consumed and the service handler is returned.
      if (tokenMatches("upload", "generateReplica")) {
        url = ClientUrlUtil.service(rreq) + "/" + token;
        setOperationTokenAndBreadcrumb(token, url);
        handler = new MobileServerHandler();
        return handler;

      } else if (tokenIsUnsignedIntOrLong()) {
        // Set layer ID
        rreq.setNamedToken("layerId", token);

        // Set the layer resource breadcrumb.
        url = ClientUrlUtil.layer(rreq);
        Breadcrumb layerBreadcrumb = rreq.addResourceBreadcrumb(url, token);
        rreq.set(LAYER_BREADCRUMB, layerBreadcrumb);

        if (!tokens.isEmpty()) {
          nextToken();
          // The four export and import names are layer operations. Any other segment after the
          // layer id is consumed and ignored, and the layer handler is still returned.
          if (tokenMatches("exportChanges", "exportAttachments", "importChanges", "importAttachments")) {
            url = ClientUrlUtil.layer(rreq) + "/" + token;
            setOperationTokenAndBreadcrumb(token, url);
            handler = new MobileLayerHandler();
            return handler;
          } else {
            handler = new MobileLayerHandler();
          }
        } else {
          handler = new MobileLayerHandler();
        }
      } else {
        handler = new MobileServerHandler();
      }
    } else {
      handler = new MobileServerHandler();
    }

    return handler;
  }

  private RHandler ogcFeatureServer() {

    // The Accept header is checked before any segment is examined. Any header containing "json",
    // case-insensitive, forces JSON output; for example "application/geo+json" qualifies.
    String accept = rreq.getRequest().getHeader("Accept");
    if (accept != null && accept.toLowerCase().contains("json")) {
      rreq.setFormat(RFormat.JSON);
    }

    // Dispatches on how many segments remain instead of consuming them, so tokens is left
    // untouched. Segment names are compared with equals, which is case-sensitive, unlike
    // tokenMatches elsewhere, and the breadcrumb URLs are built from a fixed path prefix rather
    // than ClientUrlUtil.
    switch (tokens.size()) {
    case 0: // ../rest/services/{serviceName}/OGCFeatureServer
      return new OGCFeatureServerHandler();
    case 1: // ../rest/services/{serviceName}/OGCFeatureServer/api
      if (tokens.get(0).equals("api")) {
        rreq.setNamedToken("OGCFEATURE_OPERATION_TYPE", "OGCFEATURE_API");
        rreq.addOperationBreadcrumb("/arcgis/rest/services/" + rreq.getNamedToken("serviceName") + "/OGCFeatureServer/api", "api");
        return new OGCFeatureServerHandler();
      }
      else if (tokens.get(0).equals("conformance")) {
        rreq.setNamedToken("OGCFEATURE_OPERATION_TYPE", "OGCFEATURE_CONFORMANCE");
        rreq.addOperationBreadcrumb("/arcgis/rest/services/" + rreq.getNamedToken("serviceName") + "/OGCFeatureServer/conformance", "conformance");
        return new OGCFeatureServerHandler();
      }
      else if (tokens.get(0).equals("collections")) {
        rreq.setNamedToken("OGCFEATURE_OPERATION_TYPE", "OGCFEATURE_COLLECTIONS");
        rreq.addResourceBreadcrumb("/arcgis/rest/services/" + rreq.getNamedToken("serviceName") + "/OGCFeatureServer/collections", "collections"); 
        return new OGCFeatureServerHandler();
      }
      break;
    case 2: // ../rest/services/{serviceName}/OGCFeatureServer/collections/1
      // A collection id must be all digits and becomes layerId. Both collections and the id get
      // resource breadcrumbs.
      if (tokens.get(0).equals("collections") && tokens.get(1).matches("\\d+")) {
        rreq.setNamedToken("layerId", tokens.get(1));
        rreq.setNamedToken("OGCFEATURE_OPERATION_TYPE", "OGCFEATURE_COLLECTIONS_LAYER");
        rreq.addResourceBreadcrumb("/arcgis/rest/services/" + rreq.getNamedToken("serviceName") + "/OGCFeatureServer/collections", "collections");
        rreq.addResourceBreadcrumb("/arcgis/rest/services/" + rreq.getNamedToken("serviceName") + "/OGCFeatureServer/collections/" + tokens.get(1), tokens.get(1));
        return new OGCFeatureServerHandler();
      }
      break;
    case 3: // ../rest/services/{serviceName}/OGCFeatureServer/collections/1/items
      // Three segments address a sub-resource of one collection: items, schema or queryables. Each
      // adds the same two resource breadcrumbs followed by an operation breadcrumb for the
      // sub-resource.
      if (tokens.get(0).equals("collections") && tokens.get(1).matches("\\d+") && tokens.get(2).equals("items")) {
        rreq.setNamedToken("layerId", tokens.get(1));
        rreq.setNamedToken("OGCFEATURE_OPERATION_TYPE", "OGCFEATURE_COLLECTIONS_LAYER_ITEMS");
        rreq.addResourceBreadcrumb("/arcgis/rest/services/" + rreq.getNamedToken("serviceName") + "/OGCFeatureServer/collections", "collections");
        rreq.addResourceBreadcrumb("/arcgis/rest/services/" + rreq.getNamedToken("serviceName") + "/OGCFeatureServer/collections/" + tokens.get(1), tokens.get(1));
        rreq.addOperationBreadcrumb("/arcgis/rest/services/" + rreq.getNamedToken("serviceName") + "/OGCFeatureServer/collections/" + tokens.get(1) + "/items", "items");
        return new OGCFeatureServerHandler();
      }
      else if (tokens.get(0).equals("collections") && tokens.get(1).matches("\\d+") && tokens.get(2).equals("schema")) { 
        rreq.setNamedToken("layerId", tokens.get(1));
        rreq.setNamedToken("OGCFEATURE_OPERATION_TYPE", "OGCFEATURE_COLLECTIONS_LAYER_SCHEMA");
        rreq.addResourceBreadcrumb("/arcgis/rest/services/" + rreq.getNamedToken("serviceName") + "/OGCFeatureServer/collections", "collections");
        rreq.addResourceBreadcrumb("/arcgis/rest/services/" + rreq.getNamedToken("serviceName") + "/OGCFeatureServer/collections/" + tokens.get(1), tokens.get(1));
        rreq.addOperationBreadcrumb("/arcgis/rest/services/" + rreq.getNamedToken("serviceName") + "/OGCFeatureServer/collections/" + tokens.get(1) + "/schema", "schema");
        return new OGCFeatureServerHandler();
      }
      else if (tokens.get(0).equals("collections") && tokens.get(1).matches("\\d+") && tokens.get(2).equals("queryables")) { 
        rreq.setNamedToken("layerId", tokens.get(1));
        rreq.setNamedToken("OGCFEATURE_OPERATION_TYPE", "OGCFEATURE_COLLECTIONS_LAYER_QUERYABLES");
        rreq.addResourceBreadcrumb("/arcgis/rest/services/" + rreq.getNamedToken("serviceName") + "/OGCFeatureServer/collections", "collections");
        rreq.addResourceBreadcrumb("/arcgis/rest/services/" + rreq.getNamedToken("serviceName") + "/OGCFeatureServer/collections/" + tokens.get(1), tokens.get(1));
        rreq.addOperationBreadcrumb("/arcgis/rest/services/" + rreq.getNamedToken("serviceName") + "/OGCFeatureServer/collections/" + tokens.get(1) + "/queryables", "queryables");
        return new OGCFeatureServerHandler();
      }
      break;
    case 4: // ../rest/services/{serviceName}/OGCFeatureServer/collections/1/items/2
      // Four segments address a single feature, for example collections/1/items/2. This gives
      // layerId "1" and featureId "2", with the items breadcrumb kept as the operation.
      if (tokens.get(0).equals("collections") && tokens.get(1).matches("\\d+") && tokens.get(2).equals("items") && tokens.get(3).matches("\\d+")) {
        rreq.setNamedToken("layerId", tokens.get(1));
        rreq.setNamedToken("featureId", tokens.get(3));
        rreq.setNamedToken("OGCFEATURE_OPERATION_TYPE", "OGCFEATURE_COLLECTIONS_LAYER_ITEM_FEATURE_ID");
        rreq.addResourceBreadcrumb("/arcgis/rest/services/" + rreq.getNamedToken("serviceName") + "/OGCFeatureServer/collections", "collections"); 
        rreq.addResourceBreadcrumb("/arcgis/rest/services/" + rreq.getNamedToken("serviceName") + "/OGCFeatureServer/collections/" + tokens.get(1), tokens.get(1));
        rreq.addOperationBreadcrumb("/arcgis/rest/services/" + rreq.getNamedToken("serviceName") + "/OGCFeatureServer/collections/" + tokens.get(1) + "/items", "items");
        return new OGCFeatureServerHandler();
      }
      break;
    default:
      break;
    }

    // Any shape not matched above falls through to the same handler without an
    // OGCFEATURE_OPERATION_TYPE named token.
    return new OGCFeatureServerHandler();
  }

  /**
   * /FeatureServer sub-resource handling - note we have already parsed this resource
   * into
   * [fullyQualifiedServiceName]/FeatureServer/...
   * 
   * @return RHandler
   */
  protected RHandler featureserver() {
    String url = null;
    RHandler handler = null;

    if (!tokens.isEmpty()) {
      nextToken();

      // Service-level operation names get the operation token and a breadcrumb under the service
      // URL, and are answered by the service handler.
      if (tokenMatches("createReplica", "unregisterReplica", "applyEdits", "query", "synchronizeReplica",
          "redefineReplica", "queryDomains", "extractChanges", "queryDataElements", "views", "sources", 
          "relationships", "queryContingentValues", "append", "serverGen", "getEstimates")) {
        url = ClientUrlUtil.service(rreq) + "/" + token;
        setOperationTokenAndBreadcrumb(token, url);
        handler = new FeatureServerHandler();
      } else if (tokenMatches("replicas", "replica")) {
        // The replica name is optional. The breadcrumb label is the current token, so it is the
        // replica name when one is given and "replicas" or "replica" otherwise.
        if (!tokens.isEmpty()) {
          nextToken();
          rreq.setNamedToken("replicaName", token);
        }

        url = ClientUrlUtil.replicas(rreq);

        rreq.addResourceBreadcrumb(url, token);

        handler = new FeatureServiceReplicaHandler();
      } else if (tokenMatches("jobs")) {
        // The segment after jobs, if present, becomes the jobId named token for
        // FeatureServiceJobHandler.
        String replicaID = token;
        rreq.addResourceBreadcrumb(ClientUrlUtil.replica(rreq, replicaID), replicaID);
        if (!tokens.isEmpty()) {
          nextToken();
          String jobID = token;
          rreq.setNamedToken("jobId", jobID);
        }

        handler = new FeatureServiceJobHandler();
      } else if (tokenMatches("dynamicLayer")) {
        handler = dynamicLayer();
      }
      // Handle /FeatureServer/layers/
      else if (tokenMatches("layers")) {
        // Only the all-layers breadcrumb is added, and no segment after layers is consumed.
        rreq.addResourceBreadcrumb(ClientUrlUtil.allLayers(rreq), "All Layers and Tables");

        handler = new FeatureServiceAllLayersHandler();
      }
      // Specific layer/table operations
      else {
        // Any first segment that matches none of the names above must be a digit-only layer id;
        // anything else is rejected with 400.
        if (tokenIsUnsignedIntOrLong()) {
          handler = featureLayer();
        } else {
          throw new HttpException(400, "Invalid URL");
        }
      }
    } else {
      // Just return Service metadata
      handler = new FeatureServerHandler();
    }

    return handler;
  }

  private RHandler featureLayer() {
    RHandler handler = null;
    String url = null;

    // Set layer ID
    String layerID = token;
    // The layer id is the current token, which featureserver() has already checked to be all
    // digits. The breadcrumb is added without a label and kept under LAYER_BREADCRUMB.
    rreq.setNamedToken("layerId", layerID);

    // Set the feature layer resource breadcrumb.
    url = ClientUrlUtil.layer(rreq);
    Breadcrumb layerBreadcrumb = rreq.addResourceBreadcrumb(url, null);
    rreq.set(LAYER_BREADCRUMB, layerBreadcrumb);
    String fullyQualifiedServiceName = rreq.getNamedToken("serviceName");

    if (!tokens.isEmpty()) {
      nextToken();

      if (tokenMatches("validateSQL", "query", "query3D", "queryDateBins", "queryBins", "queryRelatedRecords",
          "calculate", "append", "applyEdits", "addFeatures", "updateFeatures", "deleteFeatures", "generateRenderer",
          "lod", "returnObjectIds", "reserveObjectIds", "views", "sources", "queryTopFeatures", "queryAttachments",
          "queryAnalytic", "getEstimates", "hasAssets", "queryAssets", "convert3D", "uploadAssets", "cleanupAssets",
          "relationshipsFor3D", "contingentValues", "fieldGroups")) {
        url = url + "/" + token;
        setOperationTokenAndBreadcrumb(token, url);
        // If a jobId named token is already on the request, the handler is built without the layer
        // id; otherwise with both the service name and the layer id. The same rule applies below
        // when no operation follows.
        if (rreq.getNamedToken("jobId") != null) {
          handler = new FeatureLayerHandler(fullyQualifiedServiceName);
        } else {
          handler = new FeatureLayerHandler(fullyQualifiedServiceName, layerID);
        }
      } else if (tokenMatches("metadata", "thumbnail", "iteminfo")) {
        url = url + "/" + token;
        setOperationTokenAndBreadcrumb(token, url);

        // After metadata, thumbnail or iteminfo, an optional update segment only sets a marker
        // token. Any other segment is consumed and ignored.
        if (tokens.size() >= 1) {
          nextToken();
          if (tokenMatches("update")) {
            rreq.setNamedToken("update", "update");
          }
        }

        handler = new LayerInfoHandler();
      } else {
        // Whatever is not images or assets is taken as a feature id without a digit check. For
        // example, FeatureServer/0/abc stores featureId "abc".
        if (tokenMatches("images")) {
          handler = featureLayerImage();
        } else if (tokenMatches("assets")) {
          handler = featureLayerAssets();
        } else {
          // A feature request
          handler = featureServiceFeature();
        }
      }
    } else {
      if (rreq.getNamedToken("jobId") != null) {
        handler = new FeatureLayerHandler(fullyQualifiedServiceName);
      } else {
        // Return the layer
        handler = new FeatureLayerHandler(fullyQualifiedServiceName, layerID);
      }
    }

    return handler;
  }

  private RHandler featureLayerImage() {
    // An image key segment is required after images, and it is stored as imageKey.
    rreq.throwInvalidUrlHE(tokens.isEmpty());
    nextToken();
    rreq.setNamedToken("imageKey", token);
    return new FeatureLayerImageHandler();
  }

  private RHandler featureLayerAssets() {
    // The asset hash is required and is stored exactly as given.
    rreq.throwInvalidUrlHE(tokens.isEmpty());
    nextToken();
    rreq.setNamedToken("assetHash", token);
    return new FeatureLayerAssetHandler();
  }

  private RHandler featureServiceFeature() {
    RHandler handler = null;
    String url = null;

    // Set the feature ID resource breadcrumb.
    rreq.setNamedToken("featureId", token);
    url = ClientUrlUtil.feature(rreq);
    rreq.addResourceBreadcrumb(url, token);

    if (!tokens.isEmpty()) {
      nextToken();

      // The three attachment edit operations stay on the feature handler. attachments descends one
      // level, htmlPopup gets its own handler, and any other segment is consumed and ignored.
      if (tokenMatches("addAttachment", "updateAttachment", "deleteAttachments")) {
        url = url + "/" + token;
        setOperationTokenAndBreadcrumb(token, url);
        handler = new FeatureServiceFeatureHandler();
      } else if (tokenMatches("attachments")) {
        handler = featureServiceAttachments();
      } else if (tokenMatches("htmlPopup")) {
        url = ClientUrlUtil.htmlPopup(rreq, true);
        rreq.addResourceBreadcrumb(url, "HTML Popup");
        handler = new FeatureServiceHtmlPopupHandler();
      } else {
        handler = new FeatureServiceFeatureHandler();
      }
    } else {
      handler = new FeatureServiceFeatureHandler();
    }

    return handler;
  }

  /**
   * /FeatureServer
   * /layer/id/attachments[/attachmentAttachmentId].
   * 
   * @return RHandler
   */
  private RHandler featureServiceAttachments() {
    String url = null;
    RHandler handler = null;

    // A non-empty gdbVersion parameter is appended to the breadcrumb URL so the link keeps the
    // version. For example, gdbVersion=owner.edits gives ".../attachments?gdbVersion=owner.edits".
    if (RUtil.isEmptyString(rreq.param("gdbVersion"))) {
      url = ClientUrlUtil.attachmentInfos(rreq);
    } else {
      url = ClientUrlUtil.attachmentInfos(rreq) + "?gdbVersion=" + rreq.param("gdbVersion");
    }
    rreq.addResourceBreadcrumb(url, "attachments");

    if (!tokens.isEmpty()) {
      nextToken();
      // A digit-only segment selects a single attachment. A non-numeric segment is consumed and
      // the list handler is returned.
      if (tokenIsUnsignedIntOrLong()) {
        rreq.setNamedToken("attachmentId", token);
        rreq.addResourceBreadcrumb(ClientUrlUtil.attachment(rreq), token);
        handler = new FeatureServiceAttachmentHandler();
      } else {
        handler = new FeatureServiceAttachmentsHandler();
      }
    } else {
      handler = new FeatureServiceAttachmentsHandler();
    }

    return handler;
  }

  /**
   * /NAServer handling.
   * 
   * @return RHandler
   */
  private RHandler naserver() {
    String url = null;
    RHandler handler = null;

    if (!tokens.isEmpty()) {
      nextToken();
      // The first segment is the network layer name, accepted as any text, and its breadcrumb is
      // kept under LAYER_BREADCRUMB.
      rreq.setNamedToken("layerName", token);
      url = ClientUrlUtil.service(rreq) + "/" + token;
      Breadcrumb layerBreadcrumb = rreq.addResourceBreadcrumb(url, token);
      rreq.set(LAYER_BREADCRUMB, layerBreadcrumb);

      if (!tokens.isEmpty()) {
        nextToken();
        // Only the listed solve and locate names become operations. Any other segment is consumed,
        // and the layer handler is returned either way.
        if (tokenMatches("solve", "solveClosestFacility", "solveServiceArea", "solveODCostMatrix",
            "retrieveTravelModes", "locate")) {
          url = url + "/" + token;
          setOperationTokenAndBreadcrumb(token, url);
          handler = new NALayerHandler();
        } else {
          handler = new NALayerHandler();
        }
      } else {
        handler = new NALayerHandler();
      }

    } else {
      handler = new NAServerHandler();
    }
    return handler;
  }

  /**
   * /GeoenrichmentServer handling.
   * 
   * @return RHandler
   */
  private RHandler geoenrichmentServer() {
    RHandler handler = null;

    // Delegate to classic geoenrichment if it is installed.
    boolean useClassic = GeoEnrichmentVersionProvider.isClassicGeoEnrichmentInstalled();

    // When the classic component is installed, the request is served as the BAServer extension of
    // a MapServer-typed service, with the remaining tokens passed on. Otherwise any exception from
    // building the newer handler is rethrown wrapped in RuntimeException.
    if (useClassic) {
      String extensionNameBA = "BAServer";
      String fullyQualifiedServiceName = rreq.getNamedToken("serviceName");
      rreq.setNamedToken("extensionName", extensionNameBA);
      handler = new ExtensionHandler(fullyQualifiedServiceName, "MapServer", extensionNameBA, tokens);
    } else {
      try {
        handler = new GeoEnrichmentServiceHandler();
      } catch (Exception ex) {
        throw new RuntimeException(ex);
      }
    }
    return handler;
  }

  /**
   * /UtilityNetworkServer handling.
   * 
   * @return RHandler
   */
  private RHandler utilityNetworkServer() {
    RHandler handler = null;

    // This and the five methods that follow share one pattern. The service is served as an
    // extension of a MapServer-typed service, the extension name equals the type name, and the
    // remaining tokens pass to ExtensionHandler unconsumed.
    String extensionNameUN = "UtilityNetworkServer";
    String fullyQualifiedServiceName = rreq.getNamedToken("serviceName");
    rreq.setNamedToken("extensionName", extensionNameUN);
    handler = new ExtensionHandler(fullyQualifiedServiceName, "MapServer", extensionNameUN, tokens);
    return handler;
  }

  /**
   * /VersionManagementServer handling.
   * 
   * @return RHandler
   */
  private RHandler versionManagementServer() {
    RHandler handler = null;

    String extensionNameVM = "VersionManagementServer";
    String fullyQualifiedServiceName = rreq.getNamedToken("serviceName");
    rreq.setNamedToken("extensionName", extensionNameVM);
    handler = new ExtensionHandler(fullyQualifiedServiceName, "MapServer", extensionNameVM, tokens);
    return handler;
  }

  /**
   * /NetworkDiagramServer handling.
   * 
   * @return RHandler
   */
  private RHandler networkDiagramServer() {
    RHandler handler = null;

    String extensionNameND = "NetworkDiagramServer";
    String fullyQualifiedServiceName = rreq.getNamedToken("serviceName");
    rreq.setNamedToken("extensionName", extensionNameND);
    handler = new ExtensionHandler(fullyQualifiedServiceName, "MapServer", extensionNameND, tokens);
    return handler;
  }

  /**
   * /ParcelFabricServer handling.
   * 
   * @return RHandler
   */
  private RHandler parcelFabricServer() {
    RHandler handler = null;

    String extensionNamePFS = "ParcelFabricServer";
    String fullyQualifiedServiceName = rreq.getNamedToken("serviceName");
    rreq.setNamedToken("extensionName", extensionNamePFS);
    handler = new ExtensionHandler(fullyQualifiedServiceName, "MapServer", extensionNamePFS, tokens);
    return handler;
  }

  /**
   * /ValidationServer handling.
   * 
   * @return RHandler
   */
  private RHandler validationServer() {
    RHandler handler = null;

    String extensionNameVS = "ValidationServer";
    String fullyQualifiedServiceName = rreq.getNamedToken("serviceName");
    rreq.setNamedToken("extensionName", extensionNameVS);
    handler = new ExtensionHandler(fullyQualifiedServiceName, "MapServer", extensionNameVS, tokens);
    return handler;
  }

  /**
   * /TraceNetworkServer handling.
   * 
   * @return RHandler
   */
  private RHandler traceNetworkServer() {
    RHandler handler = null;

    String extensionNameTN = "TraceNetworkServer";
    String fullyQualifiedServiceName = rreq.getNamedToken("serviceName");
    rreq.setNamedToken("extensionName", extensionNameTN);
    handler = new ExtensionHandler(fullyQualifiedServiceName, "MapServer", extensionNameTN, tokens);
    return handler;
  }

  /**
   * /TopographicProductionServer handling.
   * 
   * @return RHandler
   */
  private RHandler topographicProductionServer() {
    RHandler handler = null;

    String extensionNameTPS = "TopographicProductionServer";
    String fullyQualifiedServiceName = rreq.getNamedToken("serviceName");
    rreq.setNamedToken("extensionName", extensionNameTPS);
    handler = new ExtensionHandler(fullyQualifiedServiceName, "MapServer", extensionNameTPS, tokens);
    return handler;
  }

  /**
   * /streamserver handling.
   * 
   * @return RHandler
   */
  private RHandler streamServer() {
    String url = null;
    RHandler handler = null;

    if (!tokens.isEmpty()) {
      nextToken();
      // broadcast and subscribe become operations. Any other first segment is consumed and
      // ignored.
      if (tokenMatches("broadcast", "subscribe")) {
        url = ClientUrlUtil.service(rreq) + "/" + token;
        setOperationTokenAndBreadcrumb(token, url);
        handler = new StreamServerHandler();
        return handler;
      } else {
        handler = new StreamServerHandler();
      }
    } else {
      handler = new StreamServerHandler();
    }

    return handler;
  }

  /**
   * /BigDataCatalogServer[/{Manifest}]
   * 
   * @return RHandler
   */
  private RHandler bigdataCatalogServer() {
    // The manifest segment is compared case-insensitively before it is consumed. Whatever follows
    // it, or every token when it is absent, is passed to the handler.
    if (tokens.size() > 0 && tokens.get(0).equalsIgnoreCase("manifest")) {
      nextToken();
      setOperationTokenAndBreadcrumb(token, ClientUrlUtil.service(rreq) + "/" + token);
    }

    return new BigDataCatalogServerHandler(tokens);
  }

  /**
   * /GeometryServer/[{OperationName}]
   * 
   * @return RHandler
   */
  private RHandler geometryserver() {
    String url = null;
    RHandler handler = null;

    if (!tokens.isEmpty()) {
      nextToken();
      // Only the listed operation names get the operation token and a breadcrumb. An unrecognised
      // name is consumed, and the handler receives no operation token.
      if (tokenMatches("project", "simplify", "areasAndLengths", "autoComplete", "buffer", "convexHull", "cut",
          "densify", "difference", "distance", "generalize", "intersect", "labelPoints", "lengths", "offset",
          "relation", "reshape", "trimExtend", "union", "toGeoCoordinateString", "fromGeoCoordinateString", "findTransformations")) {
        url = ClientUrlUtil.service(rreq) + "/" + token;
        setOperationTokenAndBreadcrumb(token, url);
        handler = new GeometryServerHandler();
      } else {
        handler = new GeometryServerHandler();
      }
    } else {
      handler = new GeometryServerHandler();
    }

    return handler;
  }

  /**
   * /GeocodeServer/[{OperationName}]
   * 
   * @return RHandler
   */
  private RHandler geocodeserver() {
    String url = null;
    RHandler handler = null;

    if (!tokens.isEmpty()) {
      nextToken();
      if (tokenMatches("findAddressCandidates", "reverseGeocode", "geocodeAddresses", "find", "suggest")) {
        // This is a valid operation for this geocode server.
        url = ClientUrlUtil.service(rreq) + "/" + token;
        setOperationTokenAndBreadcrumb(token, url);
        handler = new GeocodeServerHandler();
      } else {
        // Have geocode server sort this out.
        handler = new GeocodeServerHandler();
      }
    } else {
      // No operation - return the service.
      handler = new GeocodeServerHandler();
    }

    return handler;
  }

  /**
   * /GeoDataServer/[replicas/{replicaName}|versions/{versionName}|unregisterReplica]
   * 
   * @return RHandler
   */
  private RHandler geodataserver() {
    String url = null;
    RHandler handler = null;

    if (!tokens.isEmpty()) {
      nextToken();
      // Replicas are parsed as for FeatureServer: the optional name becomes replicaName, and the
      // breadcrumb label is the current token.
      if (tokenMatches("replicas", "replica")) {
        if (!tokens.isEmpty()) {
          nextToken();
          rreq.setNamedToken("replicaName", token);
        }

        url = ClientUrlUtil.replicas(rreq);
        rreq.addResourceBreadcrumb(url, token);

        handler = new GeodataReplicaHandler();
      } else if (tokenMatches("versions")) {
        // The segment after versions is taken as the version name unconditionally, and its
        // breadcrumb is added before the named token is set.
        nextToken();
        String version = token;

        // Add versions breadcrumb
        url = ClientUrlUtil.version(rreq, version);
        rreq.addResourceBreadcrumb(url, version);

        rreq.setNamedToken("versionName", version);
        handler = new GeodataVersionHandler();
      } else if (tokenMatches("unregisterReplica")) {
        url = ClientUrlUtil.service(rreq) + "/" + token;
        setOperationTokenAndBreadcrumb(token, url);
        handler = new GeodataServerHandler();
      } else {
        handler = new GeodataServerHandler();
      }
    } else {
      handler = new GeodataServerHandler();
    }

    return handler;
  }

  /**
   * /VectorTileServer/[{tile|tilemap[{level}/{row}/{col}[/{w}/{h}]]}]
   * 
   * @return RHandler
   */
  private RHandler vectortileserver() {
    String restPath = null;
    RHandler handler = null;

    // restPath is joined before anything is consumed, so the handler always receives the full
    // path, including its first segment.
    if (!tokens.isEmpty()) {
      // Reconstruct entire REST path for response.
      restPath = RUtil.joinStrings(tokens, "/");

      // Are we returning a tile?
      String token0 = tokens.get(0);
      // tile is matched case-insensitively by lowercasing. Three numbers follow, and the column
      // may carry a file extension. For example, tile/3/2/1.pbf gives restPath "tile/3/2/1.pbf",
      // level 3, row 2, col 1.
      if (token0 != null && token0.toLowerCase().matches("tile")) {
        nextToken(); // consume tile token
        int level = -1;
        long row = -1;
        long col = -1;
        try {
          level = Integer.parseInt(nextToken());
          row = Long.parseLong(nextToken());

          String colToken = nextToken();
          // Everything from the first dot onward is dropped, so "1.pbf" parses as 1. A column
          // without a dot is parsed as it stands.
          int index = colToken.indexOf('.');
          if (index != -1) {
            colToken = colToken.substring(0, index);
          }
          col = Long.parseLong(colToken);
        } catch (Exception ex) {
          rreq.throwInvalidUrlHE(true);
        }
        handler = new VectorTileHandler(restPath, level, row, col);
      } else if (token0 != null && token0.toLowerCase().matches("tilemap")) {
        // Are we returning a tilemap?
        nextToken(); // consume tilemap token

        // A bare tilemap with nothing after it leaves handler null, and the default resource
        // handler below serves it.
        if (!tokens.isEmpty()) {
          rreq.setNamedToken(RRequest.OPERATION_TOKEN, "tilemap");
          int level = -1;
          long row = -1;
          long col = -1;
          short width = -1;
          short height = -1;
          try {
            level = Integer.parseInt(nextToken());
            row = Long.parseLong(nextToken());
            col = Long.parseLong(nextToken());
            // Width and height are parsed as int and cast to short, so only values up to 32767
            // pass unchanged; for example 40000 becomes -25536.
            width = (short) Integer.parseInt(nextToken());
            height = (short) Integer.parseInt(nextToken());
          } catch (Exception ex) {
            rreq.throwInvalidUrlHE(true);
          }
          handler = new VectorTileHandler(null, level, row, col, width, height);
        }
      } else {
        // Check for export tiles request
        if (token0 != null && token0.matches("exportTiles")) {
          nextToken(); // consume exportTiles token
          handler = mapExportTiles("exportTiles", true);
        } else if (token0 != null && token0.matches("jobs")) {
          // jobs/{jobId}
          nextToken(); // consume jobs token
          rreq.throwInvalidUrlHE(tokens.isEmpty());
          String jobId = nextToken();
          // Only a job id ending in "_et" becomes an export-tiles job. Any other id leaves handler
          // null, and the default resource handler is used.
          if (RUtil.isValidJobId(jobId) && jobId.endsWith("_et")) {
            // This is an async export tiles job.
            handler = mapExportTilesJob(jobId, "exportTiles", true);
          }
        }
      }

      if (handler == null) {
        // Default vector tile resource.
        handler = new VectorTileHandler(restPath);
      }
    } else {
      // /arcgis/rest/services/{fullyQualifiedServiceName}/VectorTileServer
      restPath = "/";
      // An empty path under the service is sent to the handler as the root path "/".
      handler = new VectorTileHandler(restPath);
    }

    return handler;
  }

  /**
   * /Tileserver/3DTilesServer/[{tile|tilemap[{level}/{row}/{col}[/{w}/{h}]]}]
   * 
   * @return RHandler
   */
  private RHandler tileserver3d() {
    String restPath = null;
    RHandler handler = null;
    // The 3D tile server does no segment parsing. The handler receives the joined path, or "/" for
    // the service root.
    if (!tokens.isEmpty()) {
      // Reconstruct entire REST path for response.
      restPath = RUtil.joinStrings(tokens, "/");
      // Are we returning a tile, tilemap or anything else?
      handler = new TileServer3DHandler(restPath);
    } else {
      // /arcgis/rest/services/{fullyQualifiedServiceName}/3DTilesServer
      restPath = "/";
      handler = new TileServer3DHandler(restPath);
    }

    return handler;
  }

  /**
   * /ImageServer handling.
   * 
   * @return RHandler
   */
  private RHandler imageserver() {
    String url = null;
    RHandler handler = null;
    // The first segment goes through three passes in order: direct resources and operations, then
    // the export, raster-attribute and KML names, then WMTS. A digit-only segment then means a
    // raster catalog item, and anything left unmatched is rejected with 404, not the 400 that
    // MapServer uses.
    if (!tokens.isEmpty()) {
      nextToken();

      if (tokenMatches("tile")) {
        int level = -1;
        long row = -1;
        long col = -1;
        try {
          // Exactly three numbers follow tile, and any parse failure becomes an invalid-URL
          // response. For example, tile/4/10/12 gives level 4, row 10, col 12.
          level = Integer.parseInt(nextToken());
          row = Long.parseLong(nextToken());
          col = Long.parseLong(nextToken());
        } catch (Exception ex) {
          rreq.throwInvalidUrlHE(true);
        }
        handler = new ImageTileHandler(level, row, col);
      } else // Handle ImageServer/tilemap...
      if (tokenMatches("tilemap")) {
        // The tilemap operation token is set before parsing, so it is already in place even if the
        // invalid-URL path is taken.
        rreq.setNamedToken(RRequest.OPERATION_TOKEN, "tilemap");
        int level = -1;
        long row = -1;
        long col = -1;
        short width = -1;
        short height = -1;
        try {
          level = Integer.parseInt(nextToken());
          row = Long.parseLong(nextToken());
          col = Long.parseLong(nextToken());
          width = (short) Integer.parseInt(nextToken());
          height = (short) Integer.parseInt(nextToken());
        } catch (Exception ex) {
          rreq.throwInvalidUrlHE(true);
        }
        handler = new ImageTileHandler(level, row, col, width, height);
      } else if (tokenMatches("histograms")) {
        // Each of these named resources gets a breadcrumb under the service URL and its own
        // handler; none sets an operation token.
        url = ClientUrlUtil.service(rreq) + "/" + token;
        rreq.addResourceBreadcrumb(url, "histograms");
        handler = new ImageHistogramsHandler();
      } else if (tokenMatches("slices")) {
        url = ClientUrlUtil.service(rreq) + "/" + token;
        rreq.addResourceBreadcrumb(url, "slices");
        handler = new ImageSlicesHandler();
      } else if (tokenMatches("statistics")) {
        url = ClientUrlUtil.service(rreq) + "/" + token;
        rreq.addResourceBreadcrumb(url, "statistics");
        handler = new ImageStatisticsHandler();
      } else if (tokenMatches("colormap")) {
        url = ClientUrlUtil.service(rreq) + "/" + token;
        rreq.addResourceBreadcrumb(url, "colormap");
        handler = new ImageColormapHandler();
      } else if (tokenMatches("metadata")) {
        url = ClientUrlUtil.service(rreq) + "/" + token;
        rreq.addResourceBreadcrumb(url, "metadata");
        handler = new ImageMetadataHandler();
      } else if (tokenMatches("keyProperties")) {
        url = ClientUrlUtil.service(rreq) + "/" + token;
        rreq.addResourceBreadcrumb(url, "keyProperties");
        handler = new ImageKeyPropertiesHandler();
      } else if (tokenMatches("exportImage", "query", "identify", "legend", "file", "download", "add", "update",
          "delete", "measure", "computeHistograms", "computeMultidimensionalInfo", "computeCacheInfo", "getSamples",
          "createView", "deleteView", "updateView", "updateViewProperties", "cacheInfo", "computeClassStatistics",
          "computeTiePoints", "multiDimensionalInfo", "rasterFunctionInfos", "project", "computeStatisticsHistograms",
          "queryBoundary", "queryGPSInfo", "find", "getImageUrl", "imageToMap", "mapToImage", "measureFromImage",
          "imageToMapMultiray", "validate", "calculateVolume", "computeAngles", "computePixelLocation")) {

        // Operation names get the operation token plus a breadcrumb and are all answered by
        // ImageServerHandler, which tells them apart by that token.
        url = ClientUrlUtil.service(rreq) + "/" + token;
        setOperationTokenAndBreadcrumb(token, url);
        handler = new ImageServerHandler();
      } else if (tokenMatches("jobs")) {
        // jobs/{jobId}
        rreq.throwInvalidUrlHE(tokens.isEmpty());
        // If the job id does not end in "_et", handler stays null and token now holds the job id.
        // The checks below then test the job id itself, so an all-digit id would reach
        // rasterCatalogItem().
        String jobId = nextToken();
        if (RUtil.isValidJobId(jobId) && jobId.endsWith("_et")) {
          // This is an async export tiles job.
          handler = mapExportTilesJob(jobId, "exportTiles", false);
        }
      }

      // Otherwise keep checking the current token.
      if (handler == null) {
        // Runs only when the first pass found nothing. Both export names are delegated to
        // mapExportTiles, with the vector-tiles flag off.
        if (tokenMatches("estimateExportTilesSize")) {
          handler = mapExportTiles("estimateExportTilesSize", false);
        } else if (tokenMatches("exportTiles")) {
          handler = mapExportTiles("exportTiles", false);
        } else if (tokenMatches("rasterAttributeTable")) {
          url = ClientUrlUtil.rasterAttributeTable(rreq);
          rreq.addResourceBreadcrumb(url, "Raster Attribute Table");
          handler = new RasterAttributeTableHandler();
        } else if (tokenMatches("kml")) {
          // kml requires one more segment. Only mapImage.kmz yields a handler; any other segment
          // leaves handler null for the remaining checks.
          rreq.throwInvalidUrlHE(tokens.isEmpty());
          nextToken();
          if (tokenMatches("mapImage.kmz")) {
            handler = new ImageServerKMZHandler();
          }
        }
      }

      // With no segments after WMTS, the request uses key-value parameters. request=GetTile,
      // case-insensitive, reads the tile address from parameters; anything else is treated as a
      // capabilities request carrying only the version.
      if (handler == null && tokenMatches("WMTS")) {
        // If there are no more tokens, WMTS is being used for kvp encoding
        if (tokens.isEmpty()) {
          // check if request is getTile or getCapabilities 
          String request = rreq.param("request");
          if (!RUtil.isEmptyString(request) && request.equalsIgnoreCase("gettile")) {
            rreq.setNamedToken(RRequest.OPERATION_TOKEN, "tile");
            String version = rreq.param("version");
            String layer = rreq.param("layer");
            String style = rreq.param("style");                
            String tileMatrixSet = rreq.param("tileMatrixSet");
            String tileMatrix = rreq.param("tileMatrix");
            int level = -1;
            long row = -1;
            long column = -1;
            try {
              // The TileMatrix parameter is parsed directly as the level, and a missing or
              // non-numeric value becomes an invalid-URL response.
              level = Integer.parseInt(tileMatrix);
              row = Long.parseLong(rreq.param("TileRow")); 
              column = Long.parseLong(rreq.param("TileCol"));
            } catch (Exception e) {
              rreq.throwInvalidUrlHE(true);
            }
            String format = rreq.param("format");
            return new ImageWMTSHandler().setVersion(version).setLayer(layer).setStyle(style).
              setTileMatrixSet(tileMatrixSet).setLevel(level).setRow(row).setColumn(column).setFormat(format);
          } else {
            String version = rreq.param("version");
            return new ImageWMTSHandler().setVersion(version);
          }
        } else {
          // The RESTful form is
          // WMTS/tile/{version}/{layer}/{style}/{tileMatrixSet}/{level}/{row}/{col.format}. For
          // example, .../3/5/7.png gives level 3, row 5, column 7, format "png".
          nextToken(); // consume WMTS token
          if (tokenMatches("tile")) {
            rreq.setNamedToken(RRequest.OPERATION_TOKEN, "tile");
            try {
              String version = nextToken();
              String layer = nextToken();
              String style = nextToken();
              String tileMatrixSet = nextToken();
              int level = Integer.parseInt(nextToken());
              long row = Long.parseLong(nextToken()); 
              String[] columnFormat = nextToken().split("\\.");
              rreq.throwInvalidUrlHE(columnFormat.length == 0);
              long column = Long.parseLong(columnFormat[0]);
              // The format is taken only when the last segment splits into exactly two parts. "7"
              // and "7.a.b" both fall back to "jpg".
              String format = (columnFormat.length == 2) ? columnFormat[1] : "jpg"; 
              return new ImageWMTSHandler().setVersion(version).setLayer(layer).setStyle(style).
                setTileMatrixSet(tileMatrixSet).setLevel(level).setRow(row).setColumn(column).setFormat(format);
            } catch (Exception ex) {
              rreq.throwInvalidUrlHE(true);
            }
          }
          // Also reached when tile parsing failed without throwing. For example,
          // WMTS/1.0.0/WMTSCapabilities.xml takes "1.0.0" as the version.
          if (!tokens.isEmpty()) {
            String versionToken = nextToken();                    
            if (tokenMatches("WMTSCapabilities.xml")) {
              return new ImageWMTSHandler().setVersion(versionToken);
            }
          }
        }
      }
      
      // Only a digit-only segment left after every named check is treated as a raster id.
      if (handler == null && tokenIsUnsignedIntOrLong()) {
        handler = rasterCatalogItem();
      }

      if (handler == null) {
        throw new HttpException(404, "Invalid URL");
      }

    } else {
      // Return the image service, or its view if a viewId is given.
      String viewID = rreq.param("viewId", null);

      // With no segments at all, a non-empty viewId parameter selects the view handler instead of
      // the service handler.
      if (!RUtil.isEmptyString(viewID)) {
        handler = new ImageServerViewHandler();
      } else {
        handler = new ImageServerHandler();
      }
    }
    return handler;
  }

  private RHandler rasterCatalogItem() {
    RHandler handler = null;
    String url = null;

    // Relies on token holding the digit-only raster id. Its breadcrumb is added before any
    // sub-resource breadcrumb.
    rreq.setNamedToken("rasterId", token);
    url = ClientUrlUtil.rasterCatalogItem(rreq);
    rreq.addResourceBreadcrumb(url, token);

    if (!tokens.isEmpty()) {
      nextToken();
      // image and thumbnail are direct sub-resources of the item, and info opens a second level.
      // Any other segment after the id is consumed, and the item handler is returned.
      if (tokenMatches("image")) {
        url = ClientUrlUtil.rasterImage(rreq);
        rreq.addResourceBreadcrumb(url, "Raster Image");
        handler = new RasterImageHandler();
      }
      // Check for /thumbnail.
      else if (tokenMatches("thumbnail")) {
        handler = new RasterThumbnailHandler();
      }
      // Check for /info.
      else if (tokenMatches("info")) {
        // ics, icsToPixel and sensor share one handler and differ only in the operation token. The
        // other four info names each have their own handler.
        if (!tokens.isEmpty()) {
          nextToken();
          if (tokenMatches("thumbnail")) {
            rreq.addResourceBreadcrumb(ClientUrlUtil.rasterCatalogItem(rreq) + "/" + "info" + "/" + token, "thumbnail");
            handler = new RasterThumbnailHandler();
          } else if (tokenMatches("metadata")) {
            rreq.addResourceBreadcrumb(ClientUrlUtil.rasterCatalogItem(rreq) + "/" + "info" + "/" + token, "metadata");
            handler = new ImageMetadataHandler();
          } else if (tokenMatches("imageSupportData")) {
            rreq.addResourceBreadcrumb(ClientUrlUtil.rasterCatalogItem(rreq) + "/" + "info" + "/" + token,
                "imageSupportData");
            handler = new ImageSupportDataHandler();
          } else if (tokenMatches("keyProperties")) {
            rreq.addResourceBreadcrumb(ClientUrlUtil.rasterCatalogItem(rreq) + "/" + "info" + "/" + token,
                "keyProperties");
            handler = new ImageKeyPropertiesHandler();
          } else if (tokenMatches("histograms")) {
            rreq.addResourceBreadcrumb(ClientUrlUtil.rasterCatalogItem(rreq) + "/" + "info" + "/" + token, "histograms");
            handler = new ImageHistogramsHandler();
          } else if (tokenMatches("ics")) {
            rreq.setNamedToken(RRequest.OPERATION_TOKEN, "ics");
            rreq.addResourceBreadcrumb(ClientUrlUtil.rasterCatalogItem(rreq) + "/" + "info" + "/" + token, "ics");
            handler = new ImageICSHandler();
          } else if (tokenMatches("icsToPixel")) {
            rreq.setNamedToken(RRequest.OPERATION_TOKEN, "icsToPixel");
            rreq.addResourceBreadcrumb(ClientUrlUtil.rasterCatalogItem(rreq) + "/" + "info" + "/" + token, "icsToPixel");
            handler = new ImageICSHandler();
          } else if (tokenMatches("sensor")) {
            rreq.setNamedToken(RRequest.OPERATION_TOKEN, "sensor");
            rreq.addResourceBreadcrumb(ClientUrlUtil.rasterCatalogItem(rreq) + "/" + "info" + "/" + token, "sensor");
            handler = new ImageICSHandler();
          }
        }

        // An info path with no further segment, or with an unknown one, falls back to the general
        // raster info resource.
        if (handler == null) // no known info sub-resource
        {
          url = ClientUrlUtil.rasterInfo(rreq);
          rreq.addResourceBreadcrumb(url, "Raster Info");
          handler = new RasterInfoHandler();
        }
      } else {
        handler = new RasterCatalogItemHandler();
      }
    } else {
      handler = new RasterCatalogItemHandler();
    }

    return handler;
  }

  /**
   * /{fullyQualifiedServiceName}/MapServer/.
   * 
   * @return RHandler
   */
  private RHandler mapserver() {
    String url = null;
    RHandler handler = null;

    if (!tokens.isEmpty()) {
      nextToken();
      // A jobs segment is handled before everything else. An id ending in "_et" is an export-tiles
      // job. Any other id is stored as jobId and parsing continues with the following segment. For
      // example, MapServer/jobs/j7/0/query gives jobId "j7", then layer 0 with operation query.
      if (tokenMatches("jobs")) {

        rreq.throwInvalidUrlHE(tokens.isEmpty());
        String jobId = nextToken();
        if (RUtil.isValidJobId(jobId) && jobId.endsWith("_et")) {
          // This is an async export tiles job.
          handler = mapExportTilesJob(jobId, "exportTiles", false);
          return handler;
        } else {
          // Fall through if jobId and get status.
          rreq.setNamedToken("jobId", jobId);

          // Reset URL for the service breadcrumb.
          Breadcrumb serviceBreadcrumb = (Breadcrumb) rreq.get(SERVICE_BREADCRUMB);
          // The service breadcrumb that ServiceNameExtractor stored is given a URL recomputed
          // after jobId was stored, replacing the one it was created with.
          url = ClientUrlUtil.service(rreq);
          serviceBreadcrumb.setUrl(url);

          // jobs/{id} with nothing after it returns the service handler for that job.
          if (tokens.isEmpty()) {
            return new MapServerHandler();
          }

          // Check for sub-resources.
          nextToken();
        }
      }

      if (tokenMatches("tile")) {
        int level = -1;
        long row = -1;
        long col = -1;
        try {
          // Three numbers follow tile. For example, tile/5/11/23 gives level 5, row 11, col 23,
          // and any parse failure becomes an invalid-URL response.
          level = Integer.parseInt(nextToken());
          row = Long.parseLong(nextToken());
          col = Long.parseLong(nextToken());
        } catch (Exception e) {
          rreq.throwInvalidUrlHE(true);
        }

        handler = new MapTileHandler(level, row, col);
        return handler;

      } else if (tokenMatches("tilemap")) {
        rreq.setNamedToken(RRequest.OPERATION_TOKEN, "tilemap");
        int level = -1;
        long row = -1;
        long col = -1;
        short width = -1;
        short height = -1;
        try {
          level = Integer.parseInt(nextToken());
          row = Long.parseLong(nextToken());
          col = Long.parseLong(nextToken());
          width = (short) Integer.parseInt(nextToken());
          height = (short) Integer.parseInt(nextToken());
        } catch (Exception e) {
          rreq.throwInvalidUrlHE(true);
        }

        handler = new MapTileHandler(level, row, col, width, height);
        return handler;
      } else if (tokenMatches("WMTS")) {
        // If there are no more tokens, WMTS is being used for kvp encoding
        if (tokens.isEmpty()) {
          // check if request is getTile or getCapabilities 
          String request = rreq.param("request");
          if (!RUtil.isEmptyString(request) && request.equalsIgnoreCase("gettile")) {
            rreq.setNamedToken(RRequest.OPERATION_TOKEN, "tile");
            String version = rreq.param("version");
            String layer = rreq.param("layer");
            String style = rreq.param("style");                
            String tileMatrixSet = rreq.param("tileMatrixSet");
            String tileMatrix = rreq.param("tileMatrix");
            int level = -1;
            long row = -1;
            long column = -1;
            try {
              level = Integer.parseInt(tileMatrix);
              row = Long.parseLong(rreq.param("TileRow")); 
              column = Long.parseLong(rreq.param("TileCol"));
            } catch (Exception e) {
              rreq.throwInvalidUrlHE(true);
            }
            String format = rreq.param("format");
            return new MapWMTSHandler().setVersion(version).setLayer(layer).setStyle(style).
              setTileMatrixSet(tileMatrixSet).setLevel(level).setRow(row).setColumn(column).setFormat(format);
          } else {
            String version = rreq.param("version");
            return new MapWMTSHandler().setVersion(version);
          }
        } else {
          nextToken(); // consume WMTS token
          if (tokenMatches("tile")) {
            rreq.setNamedToken(RRequest.OPERATION_TOKEN, "tile");
            try {
              String version = nextToken();
              String layer = nextToken();
              String style = nextToken();
              String tileMatrixSet = nextToken();
              int level = Integer.parseInt(nextToken());
              long row = Long.parseLong(nextToken()); 
              String[] columnFormat = nextToken().split("\\.");
              rreq.throwInvalidUrlHE(columnFormat.length == 0);                    
              // A column segment without an extension gives a one-part split and the default "jpg"
              // format.
              long column = Long.parseLong(columnFormat[0]);
              String format = (columnFormat.length == 2) ? columnFormat[1] : "jpg";                    
              return new MapWMTSHandler().setVersion(version).setLayer(layer).setStyle(style).
                setTileMatrixSet(tileMatrixSet).setLevel(level).setRow(row).setColumn(column).setFormat(format);
            } catch (Exception e) {
              rreq.throwInvalidUrlHE(true);
            }
          }
          if (!tokens.isEmpty()) {
            String versionToken = nextToken();                         
            if (tokenMatches("WMTSCapabilities.xml")) {
              return new MapWMTSHandler().setVersion(versionToken);
            }
          }
        }
      }

      // Reached even after a WMTS segment that matched no form above, so these checks then test
      // whatever token holds at that point.
      if (tokenMatches("export", "identify", "find", "generateKml", "cacheInfo", "queryDomains", "queryLegends",
          "queryDataElements")) {
        url = ClientUrlUtil.service(rreq) + "/" + token;
        setOperationTokenAndBreadcrumb(token, url);
        handler = new MapServerHandler();
      } else if (tokenMatches("estimateExportTilesSize")) {
        handler = mapExportTiles("estimateExportTilesSize", false);
      } else if (tokenMatches("exportTiles")) {
        handler = mapExportTiles("exportTiles", false);
      } else if (tokenMatches("dynamicLayer")) {
        handler = dynamicLayer();
      } else if (tokenMatches("legend")) {
        url = ClientUrlUtil.legend(rreq);
        rreq.addResourceBreadcrumb(url, "Legend");
        handler = new LegendHandler();
      } else if (tokenMatches("layers")) {
        // Add all layers breadcrumb.
        url = ClientUrlUtil.allLayers(rreq);
        rreq.addResourceBreadcrumb(url, "All Layers and Tables");

        handler = new AllLayersHandler();
      } else if (tokenMatches("kml")) {
        rreq.throwInvalidUrlHE(tokens.isEmpty());
        nextToken();
        if (tokenMatches("mapImage.kmz")) {
          handler = new MapImageKMZHandler();
        } else if (token.matches("regions")) {
          rreq.setNamedToken("regions", token);
          if (!tokens.isEmpty()) {
            nextToken();
            if (!RUtil.isEmptyString(token)) {
              rreq.setNamedToken("kmlRegion", token);
            }
          }
          handler = new MapImageKMZHandler();
        }
      }

      // A digit-only segment that matched no name above is a layer id.
      if (handler == null && tokenIsUnsignedIntOrLong()) {
        // A maplayer request.
        handler = mapLayer();
      }

      if (handler == null) {
        // Anything still unmatched is rejected with 400.
        throw new HttpException(400, "Invalid URL");
      }
    } else {
      handler = new MapServerHandler();
    }
    return handler;
  }

  /**
   * 
   * @param estimateOrExport estimateExportTilesSize or exportTiles
   * @param isVectorTiles is export tiles for vector tiles only?
   * @return MapExportTilesHandler
   */
  private RHandler mapExportTiles(String estimateOrExport, boolean isVectorTiles) {
    String url = null;

    // The operation token and breadcrumb come from the current token, which is exportTiles or
    // estimateExportTilesSize. The task name is set to exportTiles in both cases.
    setOperationTokenAndBreadcrumb(token, ClientUrlUtil.service(rreq) + "/" + token);

    // export tiles is a gpserver job.
    rreq.setNamedToken("taskName", "exportTiles");

    // The only segment accepted after the operation is jobs/{jobId}. Any other segment gives an
    // invalid-URL response.
    if (!tokens.isEmpty()) {
      nextToken();
      if (tokenMatches("jobs")) {
        rreq.throwInvalidUrlHE(tokens.isEmpty());
        String jobId = nextToken();

        // Validate the job Id.
        RUtil.isValidJobId(jobId);

        rreq.setNamedToken("jobId", jobId);

        // Each later setOperationTokenAndBreadcrumb call records a new operation after this status
        // one. For example, exportTiles/jobs/j1/results/out ends with operation "results" and
        // gpResultParamName "out".
        setOperationTokenAndBreadcrumb("status", ClientUrlUtil.job(rreq, jobId));

        // Set the GP jobs resource breadcrumb.
        url = ClientUrlUtil.job(rreq, jobId);
        rreq.addResourceBreadcrumb(url, jobId);

        // Check for job sub-resources.
        if (!tokens.isEmpty()) {
          nextToken();

          if (tokenMatches("cancel")) {
            // Set the GP job operation (cancel) token and resource breadcrumb.
            url = ClientUrlUtil.job(rreq) + "/" + token;
            setOperationTokenAndBreadcrumb(token, url);
          }

          // cancel, results and inputs are independent ifs on the same token, so at most one
          // applies. results and inputs each require a parameter name to follow.
          if (tokenMatches("results")) {
            rreq.throwInvalidUrlHE(tokens.isEmpty());

            // Set the GP job operation (results) token.
            setOperationTokenAndBreadcrumb(token, null);

            // Set the GP result param name and resource breadcrumb.
            String gpResultParamName = nextToken();
            rreq.setNamedToken("gpResultParamName", gpResultParamName);
            url = ClientUrlUtil.gpResult(rreq);
            rreq.addResourceBreadcrumb(url, gpResultParamName);
          }

          if (tokenMatches("inputs")) {
            rreq.throwInvalidUrlHE(tokens.isEmpty());

            // Set the GP job operation (inputs) token.
            setOperationTokenAndBreadcrumb(token, null);

            // Set the GP input param name and resource breadcrumb.
            String gpInputParamName = nextToken();
            rreq.setNamedToken("gpInputParamName", gpInputParamName);
            url = ClientUrlUtil.gpInput(rreq);
            rreq.addResourceBreadcrumb(url, gpInputParamName);
          }
        }
      } else {
        // Bad URL
        rreq.throwInvalidUrlHE(true);
      }
    }

    // The estimate flag is a case-insensitive comparison with "estimateExportTilesSize". The
    // vector-tiles flag is passed through from the caller.
    return new MapExportTilesHandler("estimateExportTilesSize".equalsIgnoreCase(estimateOrExport), isVectorTiles);
  }

  /**
   * 
   * @param jobId the export tiles job id
   * @param estimateOrExport estimateExportTilesSize or exportTiles
   * @param isVectorTiles is export tiles for vector tiles only?
   * @return MapExportTilesHandler
   */
  private RHandler mapExportTilesJob(String jobId, String estimateOrExport, boolean isVectorTiles) {
    String url = null;

    // The job id has already been consumed by the caller. status is the default operation, which
    // cancel, results or inputs may replace below.
    rreq.setNamedToken("jobId", jobId);

    // Get status.
    rreq.setNamedToken(RRequest.OPERATION_TOKEN, "status");

    // Set gp jobs base resource breadcrumb.
    url = ClientUrlUtil.job(rreq);
    // Two breadcrumbs are added, one for the jobs collection and one for the job, before any job
    // sub-resource is examined.
    rreq.addResourceBreadcrumb(url, "jobs");

    // Set gp job resource breadcrumb.
    url = ClientUrlUtil.job(rreq, jobId);
    rreq.addResourceBreadcrumb(url, jobId);

    // Handle job subresources.
    if (!tokens.isEmpty()) {
      nextToken();

      if (tokenMatches("cancel")) {
        // Set the GP job operation (cancel) token and resource breadcrumb.
        url = ClientUrlUtil.job(rreq) + "/" + token;
        setOperationTokenAndBreadcrumb(token, url);
      }

      // results and inputs each reject the URL when their parameter name is missing, then store it
      // and add its breadcrumb.
      if (tokenMatches("results")) {
        rreq.throwInvalidUrlHE(tokens.isEmpty());

        // Set the GP job operation (results) token.
        setOperationTokenAndBreadcrumb(token, null);

        // Set the GP result param name and resource breadcrumb.
        String gpResultParamName = nextToken();
        rreq.setNamedToken("gpResultParamName", gpResultParamName);
        url = ClientUrlUtil.gpResult(rreq);
        rreq.addResourceBreadcrumb(url, gpResultParamName);
      }

      if (tokenMatches("inputs")) {
        rreq.throwInvalidUrlHE(tokens.isEmpty());

        // Set the GP job operation (inputs) token.
        setOperationTokenAndBreadcrumb(token, null);

        // Set the GP input param name and resource breadcrumb.
        String gpInputParamName = nextToken();
        rreq.setNamedToken("gpInputParamName", gpInputParamName);
        url = ClientUrlUtil.gpInput(rreq);
        rreq.addResourceBreadcrumb(url, gpInputParamName);
      }
    }

    // The handler gets the same estimate and vector-tiles flags as in mapExportTiles.
    return new MapExportTilesHandler("estimateExportTilesSize".equalsIgnoreCase(estimateOrExport), isVectorTiles);
  }

  /**
   * /dynamicLayer sub-resource handling - note we have already parsed this resource into
   * [fullyQualifiedServiceName]/{MapServer|FeatureServer}/dynamicLayer/...
   * 
   * @return RHandler
   */

  private RHandler dynamicLayer() {
    String url = null;
    RHandler handler = null;
    // The layer parameter is parsed as JSON before any segment is consumed. For example,
    // {"id":3,"source":{"type":"mapLayer"}} stores the object, sets layerId "3" and uses
    // "mapLayer" as the breadcrumb label.
    String dynamicLayerParam = rreq.param("layer", null);
                                                         
    String dynamicLayerType = null;
    if (dynamicLayerParam != null) {
      try {
        JSONObject dynamicLayer = new JSONObject(dynamicLayerParam);
        dynamicLayerType = dynamicLayer.getJSONObject("source").getString("type");
        rreq.set("layer", dynamicLayer);
        // optLong from org.json gives 0 when id is absent, so layerId becomes "0". If source or
        // its type is missing, getJSONObject or getString throws first, so neither the object nor
        // layerId is stored.
        long layerId = dynamicLayer.optLong("id");
        rreq.setNamedToken("layerId", String.valueOf(layerId));
      } catch (Exception ignore) {
        // just downgrade to breadcrumb URL to a no-param version
        rreq.addErrorMessage("'layer' param invalid");
      }
    }

    Breadcrumb dynamicLayerBreadcrumb = null;
    // The layer type is known only when the JSON parsed fully. In that case the breadcrumb URL
    // carries the layer parameter; otherwise a plain URL and the label "Dynamic Layer" are used.
    if (null != dynamicLayerType) {
      // having dynamicLayer description - include it into the URL as a 'layer' parameter
      url = ClientUrlUtil.dynamicLayerWithLayerParameter(rreq);
      dynamicLayerBreadcrumb = rreq.addResourceBreadcrumb(url, dynamicLayerType);
    } else {
      // no dynamicLayer description:
      url = ClientUrlUtil.dynamicLayer(rreq);
      dynamicLayerBreadcrumb = rreq.addResourceBreadcrumb(url, "Dynamic Layer");
    }
    rreq.set(DYNAMIC_LAYER_BREADCRUMB, dynamicLayerBreadcrumb);
    

    if (!tokens.isEmpty()) {
      nextToken();

      // A digit-only segment is a feature id. Only attachments is recognised after it; any other
      // segment is consumed and the feature handler is returned.
      if (tokenIsUnsignedIntOrLong()) {
        // A single feature request.
        rreq.setNamedToken("featureId", token);

        // Set the feature ID resource breadcrumb.
        url = ClientUrlUtil.dynamicFeatureWithLayerParameter(rreq, Long.parseLong(token));
        rreq.addResourceBreadcrumb(url, token);

        if (tokens.isEmpty()) {
          handler = new DynamicLayerFeatureHandler();
        } else {
          nextToken();

          if (tokenMatches("attachments")) {
            handler = dynamicLayerAttachments();
          } else {
            handler = new DynamicLayerFeatureHandler();
          }
        }
      }

      else if (tokenMatches("query")) {
        // query, generateRenderer and queryAttachments each build their breadcrumb URL with the
        // layer parameter when the JSON parsed, and without it otherwise. All three go to
        // DynamicLayerHandler, which tells them apart by the operation token.
        url = null;
        if (null != dynamicLayerType) {
          // including 'layer' parameter into URL
          url = ClientUrlUtil.dynamicLayerQueryWithLayerParameter(rreq);
        } else {
          // going without 'layer' parameter
          url = ClientUrlUtil.dynamicLayerQuery(rreq);
        }
        setOperationTokenAndBreadcrumb(token, url);
        handler = new DynamicLayerHandler();
      }

      else if (tokenMatches("generateRenderer")) {
        url = null;
        if (null != dynamicLayerType) {
          // including 'layer' parameter into URL
          url = ClientUrlUtil.dynamicLayerGenerateRendererWithLayerParameter(rreq);
        } else {
          // going without 'layer' parameter
          url = ClientUrlUtil.dynamicLayerGenerateRenderer(rreq);
        }
        setOperationTokenAndBreadcrumb(token, url);
        handler = new DynamicLayerHandler();
      }

      else if (tokenMatches("queryAttachments")) {
        url = null;
        if (null != dynamicLayerType) {
          // including 'layer' parameter into URL
          url = ClientUrlUtil.dynamicLayerQueryAttachmentsWithLayerParameter(rreq);
        } else {
          // going without 'layer' parameter
          url = ClientUrlUtil.dynamicLayerQueryAttachments(rreq);
        }
        setOperationTokenAndBreadcrumb(token, url);
        handler = new DynamicLayerHandler();
      }

      else {
        // An unrecognised segment is consumed, and the layer handler is returned without an
        // operation token.
        handler = new DynamicLayerHandler();
      }

    } else {
      handler = new DynamicLayerHandler();
    }

    return handler;
  }

  /**
   * /{fullyQualifiedServiceName}/MapServer/0 OR 5, etc.
   * 
   * @return RHandler
   */
  private RHandler mapLayer() {
    RHandler handler = null;
    String url = null;

    // Set layer ID
    String layerID = token;
    // Relies on token holding the digit-only layer id checked by mapserver(). The unlabelled
    // breadcrumb is kept under LAYER_BREADCRUMB.
    rreq.setNamedToken("layerId", layerID);

    // Set the map layer resource breadcrumb.
    url = ClientUrlUtil.layer(rreq);
    Breadcrumb layerBreadcrumb = rreq.addResourceBreadcrumb(url, null);
    rreq.set(LAYER_BREADCRUMB, layerBreadcrumb);
    String fullyQualifiedServiceName = rreq.getNamedToken("serviceName");

    if (!tokens.isEmpty()) {
      nextToken();

      if (tokenMatches("query", "queryRelatedRecords", "generateRenderer", "queryAttachments", "queryAnalytic", "getEstimates")) {
        url = url + "/" + token;
        setOperationTokenAndBreadcrumb(token, url);
        // A jobId stored by the jobs path in mapserver() makes the handler be built without the
        // layer id.
        if (rreq.getNamedToken("jobId") != null) {
          handler = new MapLayerHandler(fullyQualifiedServiceName);
        } else {
          handler = new MapLayerHandler(fullyQualifiedServiceName, layerID);
        }
      } else if (tokenMatches("metadata", "thumbnail", "iteminfo")) {
        url = url + "/" + token;
        setOperationTokenAndBreadcrumb(token, url);
        handler = new LayerInfoHandler();
      } else {
        // Unlike featureLayer(), a non-numeric segment that is not images is rejected with 400
        // here instead of being taken as a feature id.
        if (tokenMatches("images")) {
          // A map layer images request.
          handler = mapLayerImage();
        } else if (tokenIsUnsignedIntOrLong()) {
          // A map feature request.
          handler = mapFeature();
        } else {
          throw new HttpException(400, "Invalid URL");
        }
      }
    } else {
      // Default resource - a MapLayerHandler
      if (rreq.getNamedToken("jobId") != null) {
        handler = new MapLayerHandler(fullyQualifiedServiceName);
      } else {
        handler = new MapLayerHandler(fullyQualifiedServiceName, layerID);
      }
    }

    return handler;
  }

  /**
   * /layer/images/1412098451339838.png ...
   * 
   * @return MapLayerImageHandler
   */
  private RHandler mapLayerImage() {
    // A segment is required after images, and it is stored as imageKey.
    rreq.throwInvalidUrlHE(tokens.isEmpty());
    nextToken();
    rreq.setNamedToken("imageKey", token);
    return new MapLayerImageHandler();
  }

  /**
   * Handle MapServer/layer/featureID[[/attachments] OR 75[[/htmlPopup].
   * 
   * @return MapFeatureHandler
   */
  private RHandler mapFeature() {
    String url = null;
    RHandler handler = null;

    // Set the feature ID resource breadcrumb.
    rreq.setNamedToken("featureId", token);
    url = ClientUrlUtil.feature(rreq);
    rreq.addResourceBreadcrumb(url, token);

    if (!tokens.isEmpty()) {
      nextToken();

      if (tokenMatches("attachments")) {
        handler = mapAttachments();
      } else if (tokenMatches("htmlPopup")) {
        url = ClientUrlUtil.htmlPopup(rreq, true);
        rreq.addResourceBreadcrumb(url, "HTML Popup");
        handler = new MapHtmlPopupHandler();
      } else {
        handler = new MapFeatureHandler();
      }
    } else {
      handler = new MapFeatureHandler();
    }

    return handler;
  }

  /**
   * Handle MapServer/layer/featureID/attachments[/attachmentID].
   * 
   * @return MapAttachmentsHandler
   */
  private RHandler mapAttachments() {
    // This is a map server /attachments request.
    String url = null;
    RHandler handler = null;

    // Unlike the feature-service attachments, the breadcrumb URL here never carries gdbVersion.
    url = ClientUrlUtil.attachmentInfos(rreq);
    rreq.addResourceBreadcrumb(url, "attachments");

    if (!tokens.isEmpty()) {
      nextToken();
      if (tokenIsUnsignedIntOrLong()) {
        rreq.setNamedToken("attachmentId", token);
        rreq.addResourceBreadcrumb(ClientUrlUtil.attachment(rreq), token);
        handler = new MapAttachmentHandler();
      } else {
        handler = new MapAttachmentsHandler();
      }
    } else {
      handler = new MapAttachmentsHandler();
    }

    return handler;
  }

  /**
   * Handle MapServer/dynamicLayer/featureID/attachments[/attachmentID].
   * 
   * @return DynamicLayerAttachmentsHandler
   */
  private RHandler dynamicLayerAttachments() {
    // This is a dynamic layer /attachments request.
    RHandler handler = null;
    // Set the attachments resource breadcrumb.
    String url = ClientUrlUtil.dynamicAttachmentInfos(rreq, Long.parseLong(rreq.getNamedToken("featureId")));
    // featureId is read back from the named token and parsed as long. dynamicLayer() set it only
    // after a digit check, so the value is all digits.
    rreq.addResourceBreadcrumb(url, "attachments");

    // Handle the attachment ID if we have it.
    if (!tokens.isEmpty()) {
      nextToken();
      if (tokenIsUnsignedIntOrLong()) {
        // The attachment URL is built from both ids parsed as long. The attachment id passed the
        // digit check just above.
        rreq.setNamedToken("attachmentId", token);
        // Set the attachment ID resource breadcrumb.
        url = ClientUrlUtil.dynamicAttachment(rreq, Long.parseLong(rreq.getNamedToken("featureId")),
            Long.parseLong(rreq.getNamedToken("attachmentId")));
        rreq.addResourceBreadcrumb(url, token);
        handler = new DynamicLayerAttachmentHandler();
      } else {
        handler = new DynamicLayerAttachmentsHandler();
      }
    } else {
      handler = new DynamicLayerAttachmentsHandler();
    }

    return handler;
  }

  /**
   * Handle services/uploads/{itemId}[operation] resources.
   * 
   * @return UploadItemHandler
   */
  private RHandler uploadItem() {
    String url = null;

    // services() only peeked at the item id, so it is still at the head of tokens and is consumed
    // here. An unknown operation after the id leaves the operation token unset.
    if (!tokens.isEmpty()) {
      nextToken();
      // Set itemId resource breadcrumb.
      rreq.setNamedToken("itemId", token);
      rreq.addResourceBreadcrumb(ClientUrlUtil.uploadItem(rreq), token);
      if (!tokens.isEmpty()) {
        nextToken();

        if (tokenMatches("parts")) {
          url = ClientUrlUtil.uploadItem(rreq) + "/" + token;
          rreq.addResourceBreadcrumb(url, token);
          rreq.setNamedToken(RRequest.OPERATION_TOKEN, "parts");
        } else if (tokenMatches("uploadPart")) {
          url = ClientUrlUtil.uploadItem(rreq) + "/" + token;
          rreq.addResourceBreadcrumb(url, token);
          rreq.setNamedToken(RRequest.OPERATION_TOKEN, "uploadPart");
        } else if (tokenMatches("commit")) {
          url = ClientUrlUtil.uploadItem(rreq) + "/" + token;
          rreq.addResourceBreadcrumb(url, token);
          rreq.setNamedToken(RRequest.OPERATION_TOKEN, "commit");
        } else if (tokenMatches("delete")) {
          url = ClientUrlUtil.uploadItem(rreq) + "/" + token;
          rreq.addResourceBreadcrumb(url, token);
          rreq.setNamedToken(RRequest.OPERATION_TOKEN, "delete");
        } else if (tokenMatches("download")) {
          url = ClientUrlUtil.uploadItem(rreq) + "/" + token;
          rreq.addResourceBreadcrumb(url, token);
          rreq.setNamedToken(RRequest.OPERATION_TOKEN, "download");
        }
      }
    }

    return new UploadItemHandler();
  }

  /**
   * /KnowledgeGraphServer sub-resource handling.
   * 
   * @return RHandler
   */
  protected RHandler knowledgeGraphServer() {
    String url = null;
    RHandler rHandler = null;

    if (!tokens.isEmpty()) {
      nextToken();

      // A segment after graph becomes the operation and must be the last one. For example,
      // graph/query is accepted and graph/query/x is rejected.
      if (tokenMatches("graph")) {
        url = ClientUrlUtil.graphUrl(rreq);
        rreq.addResourceBreadcrumb(url, token);
        if (!tokens.isEmpty()) {
          nextToken();
          rreq.setNamedToken(RRequest.OPERATION_TOKEN, token);
          rreq.throwInvalidUrlHE(!tokens.isEmpty());
        }
        rHandler = new GraphHandler();
      } else if (tokenMatches("dataModel")) {
        url = ClientUrlUtil.dataModelUrl(rreq);
        rreq.addResourceBreadcrumb(url, token);
        // edit, domains and searchIndex descend to their own parsers. Any other segment after
        // dataModel is an operation that must end the path.
        if (!tokens.isEmpty()) {
          nextToken();
          if (tokenMatches("edit")) {
            rHandler = kgsEditDataModel();
          } else if (tokenMatches("domains")) {
            rHandler = kgsDomains();
          } else if (tokenMatches("searchIndex")) {
            rHandler = kgsSearch();
          } else {
            rreq.setNamedToken(RRequest.OPERATION_TOKEN, token);
            rreq.throwInvalidUrlHE(!tokens.isEmpty());
            rHandler = new DataModelHandler();
          }

        } else {
          rHandler = new DataModelHandler();
        }

      } else if (tokenMatches("jobs")) {
        rHandler = kgsJobs();
      } else if (tokenMatches("clientData")) {
        url = ClientUrlUtil.clientDataUrl(rreq);
        rreq.addResourceBreadcrumb(url, token);
        if (!tokens.isEmpty()) {
          nextToken();
          rreq.setNamedToken(RRequest.OPERATION_TOKEN, token);
          rreq.throwInvalidUrlHE(!tokens.isEmpty());
        }
        rHandler = new ClientDataHandler();
      } else if (tokenMatches("dataTransfer")) {
        rHandler = kgsDataTransfer();
      } else if (tokenMatches("replicas")) {
        rHandler = kgsReplicas();
      } else {
        // A first segment outside the six knowledge graph resources gives an invalid-URL response.
        rreq.throwInvalidUrlHE(true);
      }
    } else {
      rHandler = new KnowledgeServerHandler();
    }

    return rHandler;
  }

  /**
   * /EditDataModel sub-resource handling.
   * 
   * @return RHandler
   */
  private RHandler kgsEditDataModel() {
    RHandler rHandler = null;
    String url = null;

    // The breadcrumb label is the current token, edit. namedTypes descends further, and any other
    // segment is a final operation.
    url = ClientUrlUtil.editDataModelUrl(rreq);
    rreq.addResourceBreadcrumb(url, token);

    if (!tokens.isEmpty()) {
      nextToken();
      if (tokenMatches("namedTypes")) {
        rHandler = kgsNamedTypes();
      } else {
        rreq.setNamedToken(RRequest.OPERATION_TOKEN, token);
        rreq.throwInvalidUrlHE(!tokens.isEmpty());
        rHandler = new EditDataModelHandler();
      }
    } else {
      rHandler = new EditDataModelHandler();
    }

    return rHandler;
  }

  /**
   * /namedTypes sub-resource handling.
   * 
   * @return RHandler
   */
  private RHandler kgsNamedTypes() {
    RHandler rHandler = null;
    String url = null;

    url = ClientUrlUtil.namedTypeUrl(rreq);
    rreq.addResourceBreadcrumb(url, token);

    if (!tokens.isEmpty()) {
      nextToken();
      // add, case-insensitive, is the operation for creating a type and must end the path. Every
      // other segment is a type name, so a type named "add" cannot be addressed here.
      if (token.equalsIgnoreCase("add")) {
        rreq.setNamedToken(RRequest.OPERATION_TOKEN, token);
        rreq.throwInvalidUrlHE(!tokens.isEmpty());
        rHandler = new NamedTypeHandler();
      } else {
        rreq.setNamedToken("NamedType", token);
        url = ClientUrlUtil.namedType(rreq);
        rreq.addResourceBreadcrumb(url, token);
      }

      // After a type name, fields or indexes descends further, and any other segment is a final
      // operation on the type. For example, namedTypes/Person/fields/add gives NamedType "Person"
      // and the operation add in kgsFields().
      if (!tokens.isEmpty()) {
        nextToken();
        if (tokenMatches("fields")) {
          rHandler = kgsFields();
        } else if (tokenMatches("indexes")) {
          rHandler = kgsIndexes();
        } else {
          rreq.setNamedToken(RRequest.OPERATION_TOKEN, token);
          rreq.throwInvalidUrlHE(!tokens.isEmpty());
          rHandler = new NamedTypeHandler();
        }
      } else {
        rHandler = new NamedTypeHandler();
      }
    } else {
      rHandler = new NamedTypeHandler();
    }

    return rHandler;
  }

  /**
   * /domains sub-resource handling.
   * 
   * @return RHandler
   */
  private RHandler kgsDomains() {
    RHandler rHandler = null;
    String url = null;

    url = ClientUrlUtil.kgsDomainsUrl(rreq);
    rreq.addResourceBreadcrumb(url, token);

    if (!tokens.isEmpty()) {
      nextToken();
      // add ends the path as an operation. Any other segment is a domain name, and a single
      // operation segment may follow it.
      if (token.equalsIgnoreCase("add")) {
        rreq.setNamedToken(RRequest.OPERATION_TOKEN, token);
        rreq.throwInvalidUrlHE(!tokens.isEmpty());
        rHandler = new DomainHandler();
      } else {
        rreq.setNamedToken("DomainName", token);
        url = ClientUrlUtil.domainName(rreq);
        rreq.addResourceBreadcrumb(url, token);

        if (!tokens.isEmpty()) {
          nextToken();
          rreq.setNamedToken(RRequest.OPERATION_TOKEN, token);
          rreq.throwInvalidUrlHE(!tokens.isEmpty());
          rHandler = new DomainHandler();
        } else {
          rHandler = new DomainHandler();
        }
      }
    } else {
      rHandler = new DomainHandler();
    }
    return rHandler;
  }

  /**
   * /fields sub-resource handling.
   * 
   * @return RHandler
   */
  private RHandler kgsFields() {
    RHandler rHandler = null;
    String url = null;

    url = ClientUrlUtil.kgsFieldsUrl(rreq);
    rreq.addResourceBreadcrumb(url, token);
    // At most one segment, the operation, may follow. A second one gives an invalid-URL response.
    if (!tokens.isEmpty()) {
      nextToken();
      rreq.setNamedToken(RRequest.OPERATION_TOKEN, token);
      rreq.throwInvalidUrlHE(!tokens.isEmpty());
    }

    rHandler = new FieldHandler();

    return rHandler;
  }

  /**
   * /indexes sub-resource handling.
   * 
   * @return RHandler
   */
  private RHandler kgsIndexes() {
    RHandler rHandler = null;
    String url = null;

    url = ClientUrlUtil.kgsIndexesUrl(rreq);
    rreq.addResourceBreadcrumb(url, token);
    if (!tokens.isEmpty()) {
      nextToken();
      rreq.setNamedToken(RRequest.OPERATION_TOKEN, token);
      rreq.throwInvalidUrlHE(!tokens.isEmpty());
    }

    rHandler = new IndexHandler();

    return rHandler;
  }

  /**
   * /searchIndex sub-resource handling.
   * 
   * @return RHandler
   */
  private RHandler kgsSearch() {
    RHandler rHandler = null;
    String url = null;

    url = ClientUrlUtil.kgsSearchIndexUrl(rreq);
    rreq.addResourceBreadcrumb(url, token);
    // As under fields, one optional operation segment is allowed and must end the path.
    if (!tokens.isEmpty()) {
      nextToken();
      rreq.setNamedToken(RRequest.OPERATION_TOKEN, token);
      rreq.throwInvalidUrlHE(!tokens.isEmpty());

      rHandler = new SearchHandler();
    } else {
      rHandler = new SearchHandler();
    }

    return rHandler;
  }

  /**
   * /jobs sub-resource handling.
   * 
   * @return RHandler
   */
  private RHandler kgsJobs() {
    RHandler rHandler = null;
    String url = null;

    url = ClientUrlUtil.kgsJobsUrl(rreq);
    rreq.addResourceBreadcrumb(url, token);

    if (!tokens.isEmpty()) {
      // The segment after jobs is the job id. An optional final segment names the operation; for
      // example, jobs/abc/status gives jobId "abc" and operation "status".
      String jobId = nextToken();

      // Validate the job Id.
      RUtil.isValidJobId(jobId);

      rreq.setNamedToken("jobId", jobId);

      if (!tokens.isEmpty()) {
        String operationName = nextToken();

        rreq.setNamedToken(RRequest.OPERATION_TOKEN, operationName);
        rreq.throwInvalidUrlHE(!tokens.isEmpty());

        rHandler = new KnowledgeServerJobHandler();
      } else {
        rHandler = new KnowledgeServerJobHandler();
      }
    } else {
      rHandler = new KnowledgeServerJobHandler();
    }

    return rHandler;
  }

  private RHandler kgsReplicas() {
    RHandler rHandler = null;
    String url = null;

    url = ClientUrlUtil.kgsReplicasUrl(rreq);
    rreq.addResourceBreadcrumb(url, token);

    if (!tokens.isEmpty()) {
      nextToken();
      // create, unregister and trimChangeLog, compared case-insensitively, are collection
      // operations. Any other segment is a replica id, optionally followed by one final operation.
      // For example, replicas/r1/sync gives replicaId "r1" and operation "sync".
      if (!token.equalsIgnoreCase("create") && !token.equalsIgnoreCase("unregister")
          && !token.equalsIgnoreCase("trimChangeLog")) {
        rreq.setNamedToken("replicaId", token);
        url = ClientUrlUtil.kgsReplicaId(rreq);
        rreq.addResourceBreadcrumb(url, token);

        if (!tokens.isEmpty()) {
          nextToken();
          rreq.setNamedToken(RRequest.OPERATION_TOKEN, token);
          rreq.throwInvalidUrlHE(!tokens.isEmpty());
          rHandler = new ReplicasHandler();
        } else {
          rHandler = new ReplicasHandler();
        }

      } else {
        rreq.setNamedToken(RRequest.OPERATION_TOKEN, token);
        rreq.throwInvalidUrlHE(!tokens.isEmpty());
        rHandler = new ReplicasHandler();
      }
    } else {
      rHandler = new ReplicasHandler();
    }

    return rHandler;
  }

  /**
   * /dataTransfer sub-resource handling.
   * 
   * @return RHandler
   */
  private RHandler kgsDataTransfer() {
    RHandler rHandler = null;
    String url = null;

    url = ClientUrlUtil.kgsDataTransferUrl(rreq);
    rreq.addResourceBreadcrumb(url, token);

    // One optional operation segment may follow dataTransfer, and it must be the last segment.
    if (!tokens.isEmpty()) {
      nextToken();
      rreq.setNamedToken(RRequest.OPERATION_TOKEN, token);
      rreq.throwInvalidUrlHE(!tokens.isEmpty());
    }

    rHandler = new DataTransferHandler();

    return rHandler;
  }

  protected boolean tokenIsUnsignedIntOrLong() {
    // Accepts one or more ASCII digits of any length, so "007" passes while "-1" and "1.5" do not.
    // Passing does not prove the value fits in an int or long.
    return token.matches("\\d+");
  }

  /**
   * Inner, non-static class, so invoke() reads and consumes the enclosing parser's tokens and
   * writes to its rreq. The three fields are only meaningful after invoke() has returned.
   */
  public class ServiceNameExtractor {
    private String folderName;
    private String serviceName;
    private String serviceType;

    public String getFolderName() {
      return folderName;
    }

    public String getServiceName() {
      return serviceName;
    }

    public String getServiceType() {
      return serviceType;
    }

    public ServiceNameExtractor invoke() {
      // Reset to empty strings, so a service directly under the services root reports folderName
      // "" rather than null.
      folderName = "";
      serviceName = "";
      serviceType = "";

      // At least a service name and a type are required, so fewer than two segments give an
      // invalid-URL response.
      rreq.throwInvalidUrlHE(tokens.size() < 2);

      // Get the service type index.
      int sti = getServiceTypeIndex();

      // Reject the URL if no service type was found.
      rreq.throwInvalidUrlHE(sti == -1);

      // Set service type.
      serviceType = tokens.get(sti--);

      // Get service name.
      serviceName = tokens.get(sti--);

      // A leading token is the folder name.
      if (sti == 0) {
        // sti reaches 0 only when the type was found at index 2. For example, [Hydro, Rivers,
        // MapServer] gives type MapServer, name Rivers and folder Hydro; with the type at index 1,
        // sti ends at -1 and there is no folder.
        folderName = tokens.get(sti);
        // The folder segment is consumed first, then the name and type, leaving tokens positioned
        // on the first segment after the type.
        nextToken();
      }

      // Consume service name token.
      nextToken();

      // Consume service type token.
      nextToken();

      // Set resource breadcrumbs and named tokens.
      String url = null;
      rreq.setNamedToken("folderName", folderName);

      // Get UserRole for checking if folder is secured.
      ClientFolder folder = ClientFolder.getFolder(folderName, (UserRoles) rreq.get("userRoles"),
          rreq.isSecurityEnabled(), null);

      // If folder is web encrypted, check request is secure.
      if (folder != null && folder.isWebEncrypted()) {
        // A folder flagged as web-encrypted refuses requests that did not arrive over a secure
        // channel, returning 403 with sub-code 4.
        if (!rreq.getRequest().isSecure()) {
          throw new HttpException(403, 4, "SSL Required");
        }
      }

      // The name is combined with the folder. Later code reads this qualified value through the
      // serviceName named token rather than the bare name.
      rreq.setNamedToken("serviceName",
          ClientUtil.getFullyQualifiedServiceName(folderName, serviceName));
      rreq.setNamedToken("serviceType", serviceType);

      // Service folder (optional) breadcrumb
      if (!ClientUtil.isEmptyString(folderName)) {
        // When an admin named token is present and non-empty, the folder breadcrumb gets an empty
        // URL instead of the folder link.
        if (rreq.getNamedToken("admin") != null && !rreq.getNamedToken("admin").isEmpty()) {
          url = "";
        } else {
          url = ClientUrlUtil.folder(rreq, folderName);
        }
        rreq.addResourceBreadcrumb(url, folderName);
      }

      // Service breadcrumb (base URL).
      url = ClientUrlUtil.service(rreq);
      // The label joins name and type, for example "Rivers (MapServer)". The breadcrumb is stored
      // so that mapserver() can later replace its URL for job paths.
      Breadcrumb serviceBreadcrumb = rreq.addResourceBreadcrumb(url, serviceName + " (" + serviceType + ")");
      rreq.set(SERVICE_BREADCRUMB, serviceBreadcrumb);
      return this;
    }

    /**
     * Finds the index of the service type token.
     * 
     * @return int
     */
    private int getServiceTypeIndex() {
      // Only indices 2 and 1 are tested, and index 2 wins. For example, [Rivers, MapServer,
      // ZoneServer] takes ZoneServer as the type and Rivers as the folder. The case-insensitive
      // pattern needs at least one character before "Server", so a bare "Server" segment never
      // counts.
      int numTokens = (tokens == null) ? 0 : tokens.size();
      int serviceTypeIndex = -1;

      if (numTokens > 2 && tokens.get(2).matches("(?i).+Server$")) {
        serviceTypeIndex = 2;
      } else if (tokens.get(1).matches("(?i).+Server$")) {
        serviceTypeIndex = 1;
      }

      return serviceTypeIndex;
    }
  }
}
