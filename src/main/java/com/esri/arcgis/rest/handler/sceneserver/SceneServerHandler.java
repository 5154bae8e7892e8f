/*
 * Serves scene service REST requests by building a client-facing service description and then
 * answering with that description, one layer, all layers, or a tile resource read from a local
 * cache folder or an object store. service() fills the serviceDescription field first, and every
 * response helper reads it, so it must run before any of them. Tile requests go through sceneTile,
 * which rewrites the tileResource field into a concrete stored path, picks content type and
 * encoding, and writes the bytes with an ETag built from the resource's last-modified time. The
 * handler's fields are overwritten during a request, so one instance carries per-request state.
 */
package com.esri.arcgis.rest.handler.sceneserver;

import com.esri.arcgis.discovery.cache.CacheRandomAccessFile;
import com.esri.arcgis.discovery.util.FileUtil;
import com.esri.arcgis.rest.framework.HttpException;
import com.esri.arcgis.rest.framework.RHandler;
import com.esri.arcgis.rest.framework.RRequest;
import com.esri.arcgis.rest.framework.util.RUtil;
import com.esri.arcgis.rest.handler.mapserver.TileDescriptor;
import com.esri.arcgis.rest.handler.util.ClientAppUtil;
import com.esri.arcgis.rest.server.sceneserver.SceneServiceClient;
import com.esri.arcgis.rest.server.util.ClientUtil;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.logging.Level;
import java.util.regex.Pattern;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * SceneServer Tile Service REST Handler
 */
public class SceneServerHandler implements RHandler {
  private static final String IMAGE_JPEG = "image/jpeg";
  private static final String IMAGE_PNG = "image/png";
  private static final String APPLICATION_OCTET_STREAM = "application/octet-stream";
  private static final String APPLICATION_JSON = "application/json;charset=UTF-8";
  private static final String GZIP = "gzip";
  private static final String CONTENT_TYPE = "Content-Type";
  protected static final String CONTENT_ENCODING = "Content-Encoding";
  private static final String CONTENT_DISPOSITION = "Content-Disposition";
  private static final String ACCESS_CONTROL_EXPOSE_HEADERS = "Access-Control-Expose-Headers";
  private static final String CONTENT_LENGTH = "Content-Length";
  private static final String CACHE_CONTROL = "Cache-Control";
  /**
   * 86400 seconds is 60 * 60 * 24, one day.
   */
  private static final String MAX_AGE_ONE_DAY = "max-age=86400";
  /**
   * Appended to node and root paths when the cache uses the i3sObjectStore format, so "nodes/root"
   * is read as "nodes/root_".
   */
  private static final String I3S_OBJECT_FORMAT_SUFFIX = "_";
  /**
   * Case-insensitive and must match the whole path: it accepts paths ending in nodes/root,
   * nodes/<digits> or sublayers/<digits>, with an optional trailing slash. "layers/0/nodes/12"
   * matches, but "nodes/12/geometries/0" does not.
   */
  private static final Pattern ROOT_NODE_REGEX = Pattern.compile("(?i)(.*nodes/(root|\\d+)(/)?|.*sublayers/(\\d+)(/)?)");
  private static final String IMAGE_KTX2 = "image/ktx2";

  /**
   * Rebuilt on every service() call by fixServiceDescription and read by getLayer, alllayers,
   * voxelLayer and sceneserver.
   */
  private JSONObject serviceDescription;
  /**
   * Null or blank means the request names no tile resource, so the layer JSON itself is answered;
   * sceneTile rewrites this value in place while resolving the stored path.
   */
  private String tileResource = null;

  public SceneServerHandler() {
  }

  public SceneServerHandler(String tileResource) {
    this.tileResource = tileResource;
  }

  @Override
  public void service(RRequest rreq) throws IOException, ServletException {
    // A flag counts as set only when its named token is non-blank, and the dispatch below checks
    // the flags in a fixed order, so all_layers takes precedence over layer.
    boolean allLayers = !StringUtils.isBlank(rreq.getNamedToken("all_layers"));
    boolean voxelLayer = !StringUtils.isBlank(rreq.getNamedToken("layer"));
    String serviceName = rreq.getNamedToken("serviceName");
    rreq.getNamedToken("serviceType");
    String layerId = rreq.getNamedToken("layerName");
    String nodeIndex = rreq.getNamedToken("nodes");
    String statsAttribute = rreq.getNamedToken("statistics");
    String nodepageID = rreq.getNamedToken("nodepages");
    String resourceID = rreq.getNamedToken("resources");
    String subLayerId = rreq.getNamedToken("subLayerId");

    SceneServiceClient client = new SceneServiceClient(serviceName);
    boolean isVoxel = !StringUtils.isBlank(rreq.getNamedToken("voxel"));
    boolean isCloudStore = client.isCloudStore();
    //Retrieve the processing Information map containing the DataStore information
    HashMap<String, String> processingInformationMap = client.getProcessingInformation();

    //Rebuild the serviceDescription in the form that is served to the clients
    serviceDescription = fixServiceDescription(serviceName, client.getServiceDescription(subLayerId), processingInformationMap);

    // The Cache-Control and exposed-header values are set before branching, so every response path
    // below carries them.
    setCommonHeaders(rreq);

    if (allLayers) {
      alllayers(rreq);
    } else if (voxelLayer) {
      voxelLayer(rreq);
    } else if (layerId == null && subLayerId == null && !isVoxel) {  //If the layer/maplayer is not specified in the tileRequest
      // Reached only when the request names no layer, no sublayer and no voxel token, so the whole
      // service description is answered.
      sceneserver(rreq);
    } else {
      //Use the subLayerId as the layerId, so that the model layer can be looked up
      if (!StringUtils.isBlank(subLayerId)) {
        layerId = subLayerId;
      }

      // May be null when no layer id matches; a null layer with a blank tileResource falls through
      // to sceneLayer, which then returns without writing anything.
      JSONObject layer = getLayer(layerId);
      //If no tile resource is requested, respond with the layer itself
      if (StringUtils.isBlank(tileResource) && layer != null) {
        layer(rreq, layer);
      } else {
        //Determine if the layer is a PLCS layer (Point Cloud Service) or not
        boolean isPCLSLayer = isPLCSLayer(serviceName, layerId, layer);
        // The point-cloud flag decides the geometry and attribute file suffixes that sceneTile
        // chooses.
        sceneLayer(rreq, serviceName, layerId, subLayerId, nodeIndex, nodepageID, statsAttribute, isVoxel, layer, isPCLSLayer,
            resourceID, isCloudStore, processingInformationMap, client);
      }

    }
  }


  /**
   * Gets the layer from the serviceDescription for the layerId specified
   */
  private JSONObject getLayer(String layerId) {
    // Ids are compared case-insensitively as strings, and the first match wins; an entry without
    // an "id" reads as an empty string and so never matches a real id.
    JSONArray layers = serviceDescription.getJSONArray("layers");
    JSONObject layer = null;
    for (int i = 0; i < layers.length(); i++) {
      layer = layers.getJSONObject(i);
      String lId = layer != null ? layer.optString("id") : null;
      if (lId != null && lId.equalsIgnoreCase(layerId)) {
        return layer;
      }
    }

    return null;

  }

  /**
   * Gets or responds with the sceneLayer corresponding to the layerId for the serviceName
   */
  private void sceneLayer(RRequest rreq, String serviceName, String layerId, String subLayerId, String nodeIndex,
                          String nodepageID, String statsAttribute, boolean isVoxel, JSONObject layer, boolean isPCLSLayer,
                          String resourceID, boolean isCloudStore, HashMap<String, String> processingInformationMap,
                          SceneServiceClient client) throws IOException, ServletException {
    String dataStoreCacheDir = processingInformationMap.get("dataStoreCacheDir");
    // By operator precedence this reads as (no local cache dir and not a cloud store) or no tile
    // resource; in either case nothing is written to the response here.
    if (dataStoreCacheDir == null && !isCloudStore || tileResource == null) {
      return;
    }

    sceneTile(rreq, serviceName, layerId, subLayerId, dataStoreCacheDir, isPCLSLayer, isCloudStore, isVoxel,
        processingInformationMap, client);
  }

  /**
   * Responds with the 3dSceneLayer.json for a layer at serviceURL
   */
  private void layer(RRequest rreq, JSONObject layer) throws IOException {
    if (layer == null) {
      //Do Nothing
    } else {
      //Get the etagValue of the layer
      if (rreq.etagMatch(DigestUtils.shaHex(layer.toString()))) {
        return;
      }

      //serve up the data
      rreq.jsonObjectResponse(layer);
    }
  }

  /**
   * Responds with the allLayers response for a serviceURL
   */
  private void alllayers(RRequest rreq) throws IOException, ServletException {
    JSONObject layers = new JSONObject();
    // Only the layers array is wrapped, so the ETag below changes only when some layer changes.
    layers.put("layers", serviceDescription.getJSONArray("layers"));
    //Get the etagValue of the layer
    String etagValue = DigestUtils.shaHex(layers.toString());
    if (rreq.etagMatch(etagValue)) {  //Not Modified
      return;
    }

    rreq.jsonObjectResponse(layers);
  }

  /**
   * Responds with the Voxel Layer representation
   */
  private void voxelLayer(RRequest rreq) throws IOException {
    JSONArray layersArray = serviceDescription.optJSONArray("layers");
    // Uses the first layer when one exists; otherwise the whole description stands in as the
    // layer.
    JSONObject layer = layersArray != null && layersArray.length() > 0 ? layersArray.optJSONObject(0) : serviceDescription;

    //Get the etagValue of the layer
    if (rreq.etagMatch(DigestUtils.shaHex(layer.toString()))) {  //Not Modified
      return;
    }

    rreq.jsonObjectResponse(layer);
  }

  /**
   * Responds with the serviceDescription for a serviceURL
   */
  private void sceneserver(RRequest rreq) throws IOException, ServletException {
    //Get the etagValue of the layer
    if (rreq.etagMatch(DigestUtils.shaHex(serviceDescription.toString()))) {  //Not Modified
      return;
    }

    String layerType = serviceDescription.optString("layerType");
    if (layerType != null && layerType.equalsIgnoreCase("Voxel")) {
      // Works on a copy parsed from the JSON text, so removing "layers" leaves the shared
      // serviceDescription intact for getLayer and later lookups.
      JSONObject jsonObj = new JSONObject(serviceDescription.toString());
      jsonObj.remove("layers");

      rreq.jsonObjectResponse(jsonObj);
    } else {
      rreq.jsonObjectResponse(serviceDescription);
    }
  }

  /**
   * Set the Common Headers for the response
   */
  private void setCommonHeaders(RRequest rreq) throws IOException {
    Map<String, Object> headers = new HashMap<String, Object>();
    // Lets cross-origin browser scripts read the Content-Length header.
    headers.put(ACCESS_CONTROL_EXPOSE_HEADERS, CONTENT_LENGTH);
    headers.put(CACHE_CONTROL, MAX_AGE_ONE_DAY);
    rreq.setResponseHeaders(headers);
  }


  /**
   * Get or write the resource to the client
   */
  private void sceneTile(RRequest rreq, String serviceName, String layerId, String subLayerId, String cacheDir,
                         boolean isPCLSLayer, boolean isCloudStore, boolean isVoxel, HashMap<String, String> processingInformationMap,
                         SceneServiceClient client) {
    try {
      File tileFile = null;
      String physicalCacheDir = cacheDir;
      String objectStore = null;
      String connectionString = null;
      String cacheURI = null;
      CacheRandomAccessFile.CacheRandomAccessFileType cacheRandomAccessFileType = null;
      boolean isExploadedSlpk = false;
      boolean isI3sObjectStoreFormat = false;
      // Cloud and managed-cache settings come only from the processing information map; for a
      // plain local cache they stay null and only physicalCacheDir is used.
      boolean isManagedCache = Boolean.parseBoolean(processingInformationMap.get("isManagedCache"));
      String sceneCacheFormat = processingInformationMap.get("sceneCacheFormat");
      if (isCloudStore || isManagedCache) {
        connectionString = processingInformationMap.get("connectionString");
        objectStore = processingInformationMap.get("objectStore");
        cacheURI = processingInformationMap.get("cacheURL");
        cacheRandomAccessFileType = CacheRandomAccessFile.CacheRandomAccessFileType.fromString(processingInformationMap.get("mediaStorageType"));
        isExploadedSlpk = Boolean.parseBoolean(processingInformationMap.get("isExploadedSlpk"));
        if (isManagedCache && !StringUtils.isBlank(tileResource)) {
          // Strips the first sublayer segment so the path is relative to the layer folder, e.g.
          // "sublayers/3/nodes/root" becomes "/nodes/root".
          tileResource = tileResource.replaceFirst("sublayers/\\d+", "");
          if (!RUtil.isEmptyString(tileResource)) {
            // The layer folder is looked up by layerId, which service() has already replaced with
            // the subLayerId when one was given; e.g. cacheURI "X" with folder "L" becomes "X/L".
            Map<String, String> cacheConfigMap = getCacheConfigMapFromManagedStore(serviceName, processingInformationMap);
            if (cacheConfigMap != null && cacheConfigMap.size() > 0) {
              String layerFolderPath = cacheConfigMap.get(layerId);
              if (!StringUtils.isBlank(layerFolderPath)) {
                cacheURI = cacheURI + "/" + layerFolderPath;
              }
            }
          }
        }

        if ("i3sObjectStore".equalsIgnoreCase(sceneCacheFormat)) {
          isI3sObjectStoreFormat = true;
        }
      }

      String contentType = null;
      String contentEncoding = null;
      String contentDisposition = null;
      String resource = null;

      // A cloud store that is not an exploded package names its objects by the raw request path,
      // so only default and suffix fixes are applied; every other case goes through the suffix
      // mapping in the else branch.
      if (isCloudStore && !isExploadedSlpk) {
        //For a ManagedCache without a resource, request the layer itself
        if (isManagedCache) {
          if (StringUtils.isBlank(tileResource)) {
            // With no resource, a managed cache reads the layer object itself, either by id or
            // under "/sublayers/<id>".
            tileResource = StringUtils.isBlank(subLayerId) ? layerId : "/sublayers/" + layerId;
            contentType = APPLICATION_JSON;
          }
        } else {
          if (StringUtils.isBlank(tileResource)) {
            // The default resource is node "0", or "0_" in the i3sObjectStore format; "0_" no
            // longer matches ROOT_NODE_REGEX, so it gets no second suffix.
            tileResource = "0";
            if (isI3sObjectStoreFormat) {
              tileResource = tileResource + I3S_OBJECT_FORMAT_SUFFIX;
            }
          }

          if (isI3sObjectStoreFormat && ROOT_NODE_REGEX.matcher(tileResource).matches()) {
            tileResource = tileResource + I3S_OBJECT_FORMAT_SUFFIX;
          }
        }
      } else {
        // These contains checks run in order, and many paths hold several keywords, so
        // "nodes/4/geometries/0" must be caught here before the later "nodes" test; reordering the
        // branches changes which stored file is read.
        if (tileResource.contains("geometries")) {
          // Point-cloud geometry is stored as an uncompressed .bin.pccxyz file, so no gzip
          // encoding is sent for it.
          resource = isPCLSLayer ? ".bin.pccxyz" : ".bin.gz";
          contentType = APPLICATION_OCTET_STREAM;
          contentEncoding = isPCLSLayer ? null : GZIP;
        } else if (tileResource.contains("attributes")) {
          resource = ".bin.gz";
          contentType = APPLICATION_OCTET_STREAM;
          contentEncoding = GZIP;
          if (isPCLSLayer) {
            String attributeIndex = rreq.getNamedToken("attributes");
            // Point-cloud attribute indices 2 and 4 map to uncompressed .bin.pccint and
            // .bin.pccrgb files; any other index keeps the gzipped .bin.gz default.
            if ("2".equals(attributeIndex)) {
              resource = ".bin.pccint";
              contentEncoding = null;
            } else if ("4".equals(attributeIndex)) {
              resource = ".bin.pccrgb";
              contentEncoding = null;
            }
          }
        } else if (tileResource.contains("features") ||
            tileResource.contains("nodepages") ||
            tileResource.contains("statistics")) {
          resource = ".json.gz";
          contentType = APPLICATION_JSON;
          contentEncoding = GZIP;
        } else if (tileResource.contains("shared")) {
          resource = "/sharedResource.json.gz";
          contentType = APPLICATION_JSON;
          contentEncoding = GZIP;
        } else if (tileResource.contains("variables") || tileResource.startsWith("resources")) {
          if (tileResource.contains("index") || tileResource.contains("stats")) {
            resource = ".json.gz";
            contentType = APPLICATION_JSON;
            contentEncoding = GZIP;
          } else {
            //Get the filename part of the request if we are to set the Content-Disposition to force
            //the browser to treat the content as a file
            int idx = tileResource.lastIndexOf("/");
            // Takes the last path segment as the download name, or "0.bin" when there is no slash
            // past position 0; e.g. "variables/temp" gives "temp.bin".
            String filename = idx > 0 ? tileResource.substring(idx + 1) : "0.bin";
            if (!filename.endsWith(".bin")) {
              filename = filename + ".bin";
            }
            if (tileResource.startsWith("resources") && !tileResource.contains(".bin")) {
              resource = ".bin.gz";
            } else {
              resource = ".bin.gz";
            }
            contentType = APPLICATION_OCTET_STREAM;
            contentEncoding = GZIP;
            // Removing ".gz" makes the download name describe the decoded bytes, e.g.
            // "resources/data.gz" gives "data.gz.bin", then "data.bin".
            contentDisposition = "attachment; filename=\"" + filename.replace(".gz", "") + "\"";
          }
        } else if (tileResource.contains("textures")) {
          String textureId = rreq.getNamedToken("textures");
          // Single-digit texture ids select a fixed format; any other id is mapped by its last
          // digit, so "11" reads ".bin.dds.gz" and "12" reads ".bin.ktx.gz".
          switch (textureId) {
            case "0":
            case "3":
            case "4":
              resource = ".jpg";
              contentType = IMAGE_JPEG;
              break;
            case "2":
              resource = ".png";
              contentType = IMAGE_PNG;
              break;
            case "1":
              resource = ".ktx2";
              contentType = IMAGE_KTX2;
              break;
            case "5":
              resource = ".basis";
              contentType = APPLICATION_OCTET_STREAM;
              break;
            default:
              if (textureId.endsWith("1")) {
                resource = ".bin.dds.gz";
              } else if (textureId.endsWith("2")) {
                resource = ".bin.ktx.gz";
              } else {
                //Assume DDS when the textureFormat is not recognized
                resource = ".bin.dds.gz";
              }

              contentType = APPLICATION_OCTET_STREAM;
              contentEncoding = GZIP;
              break;
          }
        } else if (tileResource.contains("nodes")) {
          // Reached for node paths not caught by an earlier keyword, e.g. "nodes/5", which reads
          // "nodes/5/3dNodeIndexDocument.json.gz".
          resource = "/3dNodeIndexDocument.json.gz";
          contentType = APPLICATION_JSON;
          contentEncoding = GZIP;
        } else if (tileResource.contains("resources")) {
          //Determine the actual resource that is being requested
          resource = "";
          String resourceId = rreq.getNamedToken("resources");
          if (resourceId.endsWith("gz")) {
            contentType = APPLICATION_JSON;
            contentEncoding = GZIP;
          } else if (resourceId.endsWith("json")) {
            contentType = APPLICATION_JSON;
            //No contentEncoding since this resource is not in GZIP format
          }
        } else {
          // Any path matching no keyword is treated as a layer document.
          resource = "/3dSceneLayer.json.gz";
          contentType = APPLICATION_JSON;
          contentEncoding = GZIP;
        }

      // Every branch above sets resource, so the path gains its stored suffix, e.g.
      // "nodes/4/geometries/0" becomes "nodes/4/geometries/0.bin.gz".
      tileResource = tileResource + resource; 
      }

      //Get the etagValue of the tile or item
      String reqEtagValue = getRequestEtagWithoutQuotes(rreq);

      // The local reader resolves the path against physicalCacheDir; the cloud reader gets the
      // full object key under cacheURI plus the request's bare ETag.
      TileDescriptor descriptor = (isCloudStore == false) ? SceneTileReader.getTileDescriptor(tileResource, physicalCacheDir)
          : SceneTileCloudReader.getTileDescriptor(cacheURI + "/" + tileResource, objectStore, cacheRandomAccessFileType,
          connectionString, reqEtagValue);

      if (descriptor == null) {
        RUtil
            .logger()
            .log(
                Level.WARNING,
                "Scene resource not found for serviceName: " + serviceName + ", cacheURI: " + cacheURI + ", tileResource: "
                    + tileResource);
        // A missing descriptor becomes a 404 after the warning, and no body is written.
        rreq.getResponse().sendError(HttpServletResponse.SC_NOT_FOUND);
        return;
      }

      InputStream stream = null;
      long contentLength = 0;
      // Let's just stream out the bits
      if (isCloudStore == false) {
        if (descriptor.getTilePath() != null) {
          tileFile = new File(descriptor.getTilePath());
        }
      } else {
        stream = descriptor.getInputStream();
        // For a non-exploded cloud store, the stored object's own metadata replaces the type and
        // encoding derived from the path; a "charset=binary" type is sent as
        // application/octet-stream.
        if (!isExploadedSlpk) {
          contentType = descriptor.getContentType();
          if (contentType != null && contentType.toLowerCase().contains("charset=binary")) {
            contentType = APPLICATION_OCTET_STREAM;
          }
          contentEncoding = descriptor.getContentEncoding();
        }
      }

      // The ETag is the last-modified value in hex, e.g. 255 gives "ff"; hosted services prefix a
      // static tag, giving "S_ff", and the result is then quoted.
      String etagValue = Long.toHexString(descriptor.getTileLastModified());
      if (client.isHostedService()) {
        String staticEtag = client.getStaticServiceETag();
        etagValue = !StringUtils.isBlank(staticEtag) ? (staticEtag + "_" + etagValue) : etagValue;
      }
      etagValue = RUtil.getQuotedETag(etagValue); //Surround the etagValue with quotes
      // On a match, the open bundle or stream is closed before returning, because nothing else
      // will consume it.
      if (rreq.etagMatchTiles(etagValue)) {
        if (isCloudStore == false && descriptor.getTileBundle() != null)
          rreq.closeFile(descriptor.getTileBundle());
        else if (stream != null)
          stream.close();
        return;
      }

      // Content-Length is sent only when the record length is positive, and the same length is
      // reported to bandwidth tracking.
      contentLength = descriptor.getRecordLength();

      // Values derived from the path take precedence; the descriptor's type fills in only when
      // none was set.
      if (contentType == null) {
        contentType = descriptor.getContentType();
      }

      // Only voxel requests take a Content-Disposition from the stored object, and only when the
      // path mapping did not already set one.
      if (isVoxel && contentDisposition == null) {
        contentDisposition = descriptor.getContentDisposition();
      }

      Map<String, Object> headers = new HashMap<String, Object>();
      headers.put("ETag", etagValue);
      if (contentType != null) {
        headers.put(CONTENT_TYPE, contentType);
      }
      if (contentEncoding != null) {
        headers.put(CONTENT_ENCODING, contentEncoding);
      }
      if (contentLength > 0) {
        headers.put(CONTENT_LENGTH, contentLength);
      }
      if (!StringUtils.isBlank(contentDisposition)) {
        headers.put(CONTENT_DISPOSITION, contentDisposition);
      }

      // Runs before the body is written, since headers can no longer change once the response is
      // committed.
      RUtil.processOriginHeader(rreq.getRequest(), rreq.getResponse());

      //write them out to the client
      if (isCloudStore == false) {
        rreq.writeFile(tileFile, headers);
      } else {
        rreq.writeResponse(stream, headers);
      }

      ClientAppUtil.trackBandwidthUsage(rreq, contentLength);
    } catch (Exception e) {
      RUtil
          .logger()
          .log(Level.WARNING, "An error occurred while accessing the Scene resource for service: " + serviceName
              + ", tileResource: " + tileResource, e);
      try {
        // A response already committed cannot take a new status, so only the log entry above
        // remains.
        if (!rreq.getResponse().isCommitted()) {
          // A missing resource keeps its not-found status; other failures are server errors.
          rreq.getResponse().sendError(e instanceof HttpException ? ((HttpException) e).getErrorCode()
              : e instanceof FileNotFoundException ? HttpServletResponse.SC_NOT_FOUND : HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
      } catch (IOException ioe) {
        // Logged rather than rethrown, so a failure while reporting an error never escapes the
        // handler.
        RUtil.logger().log(Level.WARNING, "Unable to send the error status for service: " + serviceName, ioe);
      }
    }
  }

  /**
   * Retrieves the If-None-Match header value without its prefix and surrounding quotes
   */
  private String getRequestEtagWithoutQuotes(RRequest rreq) {
    //Get the If-None-Match request-header, so that it can be passed on when reading the resource
    String reqEtagValue = rreq.getIfNoneMatchRequestHeader();
    // Reverses the format built in sceneTile: everything up to the first underscore and all quotes
    // are dropped, so "\"S_ff\"" becomes "ff". A static tag that itself contains an underscore
    // keeps only the text after its first underscore.
    if (!StringUtils.isBlank(reqEtagValue)) {
      //If the reqEtagValue contains a prefix, retrieve only the etagValue part
      int index = reqEtagValue.indexOf("_");
      // The test is index > 0, so a value that starts with an underscore keeps it.
      if (index > 0) {
        reqEtagValue = reqEtagValue.substring(index + 1);
      }

      reqEtagValue = reqEtagValue.replace("\"", "");
    }

    return reqEtagValue;
  }

  /**
   * Determine if the layer is a PLCS layer (Point Cloud Service) or not
   */
  private boolean isPLCSLayer(final String serviceName, final String layerId, final JSONObject layer) {
    // The cache key joins the service name and layer id, so layers of different services never
    // share an entry; the callable gives true only for a "layerType" equal to "PointCloud",
    // ignoring case.
    Boolean isPCLSLayer = ClientUtil.passThruCache(serviceName + ":PLCS::" + layerId, new Callable<Boolean>() {
      @Override
      public Boolean call() throws Exception {
        if (layer != null && layer.has("layerType") &&
            layer.getString("layerType").equalsIgnoreCase("PointCloud")) {
          return Boolean.TRUE;
        }

        return Boolean.FALSE;
      }
    });

    return isPCLSLayer;
  }


  /**
   * Fix the serviceDescription (service or the layer details) into the form that is served to the clients
   */
  private JSONObject fixServiceDescription(String serviceName, JSONObject serviceDescription,
                                           HashMap<String, String> processingInformationMap) {
    // A null input yields a null description, which the response helpers then read.
    if (serviceDescription == null) {
      return null;
    }

    String trueServiceName = ClientUtil.getTrueServiceName(serviceName);

    JSONObject serviceJsonObj = new JSONObject();
    serviceJsonObj.put("serviceName", trueServiceName);

    String capabilities = processingInformationMap.get("capabilities");
    JSONArray capArray = null;
    if (!StringUtils.isBlank(capabilities)) {
      // Drops the Scene and Data entries, removing the forms with a trailing comma first, e.g.
      // "Scene,Data,Query" becomes "Query"; when nothing remains, no capabilities are published.
      capabilities = capabilities.replace("Scene,", "").replace("Data,", "").replace("Scene", "").replace("Data", "").trim();
      capArray = !StringUtils.isBlank(capabilities) ? RUtil.csvToJsonArray(capabilities) : null;
    }

    JSONArray layersArray = serviceDescription.optJSONArray("layers");
    //This is the layer details object
    JSONObject layer = null;
    // A description without a non-empty layers array is itself the layer details, so it is wrapped
    // as the only entry of a new array.
    if (layersArray == null || layersArray.length() <= 0) {
      //Without a layers array, the description itself is the layer details
      layer = serviceDescription;  //Set as the layer details
      layersArray = new JSONArray();
      layersArray.put(layer);
    } else {
      //Layer details is the first entry in the layers array
      layer = layersArray.optJSONObject(0);
    }

    //Extract the version from the store and the layerType from the layer
    String version = "1.9";
    String layerType = null;
    if (layer != null) {
      JSONObject store = layer.optJSONObject("store");
      if (store != null) {
        // The store version defaults to "1.9" when the layer has no store or the store has no
        // version.
        version = store.optString("version", "1.9");
      }
      layerType = layer.optString("layerType");

      if (capArray != null && capArray.length() > 0) {  //Set the capabilities on the layer object
        layer.put("capabilities", capArray);
      }

      //Replace the layers specified originally with the new layers
      layersArray.put(0, layer);
    }

    //If the description contains the serviceItemId, copy it to the top level
    String serviceItemId = serviceDescription.optString("serviceItemId");
    if (!StringUtils.isBlank(serviceItemId)) {
      serviceJsonObj.put("serviceItemId", serviceItemId);
    }

    //Copy the layerType up to the serviceJsonObj for the Voxel service type
    if ("Voxel".equalsIgnoreCase(layerType)) {
      serviceJsonObj.put("layerType", layerType);
      serviceJsonObj.put("name", trueServiceName);
      //The Voxel service type uses a fixed serviceVersion of 3.0
      serviceJsonObj.put("serviceVersion", "3.0");
    } else {
      // Non-voxel services report the store version as serviceVersion, e.g. "1.9" when none is
      // given.
      serviceJsonObj.put("serviceVersion", version);  //Update the serviceVersion
    }

    serviceJsonObj.put("layers", layersArray);

    JSONArray supportedBindings = new JSONArray();
    supportedBindings.put("REST");
    // The published description always lists "REST" as its only binding.
    serviceJsonObj.put("supportedBindings", supportedBindings);

    if (capArray != null && capArray.length() > 0) {  //Set the capabilities in the serviceJsonObj
      serviceJsonObj.put("capabilities", capArray);
    }

    return serviceJsonObj;
  }

  /**
   * Retrieves the CacheConfig from the ManagedStore and parses the layerMapArray and fills the cacheConfigMap
   */
  @SuppressWarnings("unchecked")
  private Map<String, String> getCacheConfigMapFromManagedStore(String serviceName, HashMap<String, String> processingInformationMap) {
    Map<String, String> cacheConfigMap = new HashMap<String, String>();
    // The config object sits directly under cacheURL, e.g. "X" gives "X/cacheconfig.json", and the
    // cache key combines this path with the service name.
    String resource = "/cacheconfig.json";
    String resourceKey = resource;
    cacheConfigMap = ClientUtil.passThruCache(serviceName + ":CacheConfig::" + resourceKey,
        new Callable<Map<String, String>>() {
          @Override
          public Map<String, String> call() throws Exception {
            String cacheConfig = null;
            String connectionString = processingInformationMap.get("connectionString");
            String objectStore = processingInformationMap.get("objectStore");
            String mediaStorageType = processingInformationMap.get("mediaStorageType");
            CacheRandomAccessFile.CacheRandomAccessFileType cacheRandomAccessFileType = CacheRandomAccessFile.CacheRandomAccessFileType.fromString(mediaStorageType);
            String cacheURI = processingInformationMap.get("cacheURL");
            String path = cacheURI + resourceKey;
            RUtil.logger().fine("Retrieving CacheConfig for " + serviceName + " from " + objectStore + ":" + path);
            TileDescriptor descriptor = SceneTileCloudReader.getTileDescriptor(path, objectStore, cacheRandomAccessFileType,
                connectionString);
            //Read the cache config from the InputStream into a JSONObject
            cacheConfig = FileUtil.convertStreamToString(descriptor.getInputStream());
            JSONObject cacheConfigJSON = new JSONObject(cacheConfig);
            Map<String, String> cacheConfigMap = new HashMap<String, String>();
            // A config without "layers" yields an empty map, which the caller treats the same as
            // no mapping, leaving cacheURI unchanged.
            if (cacheConfigJSON != null && cacheConfigJSON.has("layers")) {
              JSONArray layerMapArray = cacheConfigJSON.optJSONArray("layers");
              if (layerMapArray == null) {
                // A "layers" value that is not an array is logged as severe and gives null, which
                // the caller also skips.
                RUtil.logger().severe("Error in CacheConfig for " + serviceName + ", Layers Array is not valid");
                return null;
              }

              for (int i = 0; i < layerMapArray.length(); i++) {
                JSONObject layerMapJSON = layerMapArray.optJSONObject(i);
                if (layerMapJSON != null) {
                  // Ids are stored as the decimal text of optInt, so an entry without a layerId
                  // lands on key "0", and a later entry with the same id replaces an earlier one.
                  String layerId = String.valueOf(layerMapJSON.optInt("layerId"));
                  String layerFolder = layerMapJSON.optString("layerFolder");
                  cacheConfigMap.put(layerId, layerFolder);
                }
              }
            }

            return cacheConfigMap;
          }
        });

    return cacheConfigMap;
  }

}
