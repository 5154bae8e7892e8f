package com.esri.arcgis.rest.handler.util;

import com.esri.arcgis.rest.framework.Breadcrumb;
import com.esri.arcgis.rest.framework.RRequest;
import com.esri.arcgis.rest.framework.util.AppUtil;
import com.esri.arcgis.rest.framework.util.RUtil;
import com.esri.arcgis.rest.server.ClientFactory;
import com.esri.arcgis.rest.server.util.ClientUtil;

import jakarta.servlet.http.HttpServletRequest;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * This utility class contains the URL fragments appended to client URLs (like breadcrumbs)
 */
public class ClientUrlUtil {
  /**
   * Gets services URL.
   *
   * @param rreq the rreq
   * @return the services
   */
  public static String services(RRequest rreq) {
    return RUtil.baseUrl(rreq) + "/services";
  }

  /**
   * Gets admin services URL.
   *
   * @param rreq the rreq
   * @return the adminServices
   */
  public static String adminServices(RRequest rreq) {
    return RUtil.baseUrl(rreq) + "/admin/services";
  }

  /**
   * Gets service URL.
   *
   * @param rreq the rreq
   * @param serviceName the serviceName
   * @param serviceType the serviceType
   * @return the service
   */
  public static String service(RRequest rreq, String serviceName, String serviceType) {
    // This overload always URL-encodes the service name.
    return service(rreq, serviceName, serviceType, true);
  }

  /**
   * Gets service URL.
   *
   * @param rreq the rreq
   * @param serviceName the serviceName
   * @param serviceType the serviceType
   * @param urlEncode whether to URL-encode the service name
   * @return the service
   */
  public static String service(RRequest rreq, String serviceName, String serviceType, boolean urlEncode) {
    String isAdmin = rreq.getNamedToken("admin");
    String serviceUrl;
    // An admin token that is present and non-empty switches the prefix to /admin/services. A null
    // or empty token keeps the public /services prefix.
    if ((isAdmin != null) && !isAdmin.isEmpty()) {
      serviceUrl = adminServices(rreq) + "/" + (urlEncode ? RUtil.encodeUrl(serviceName) : serviceName) + "/" + serviceType;
    } else {
      serviceUrl = services(rreq) + "/" + (urlEncode ? RUtil.encodeUrl(serviceName) : serviceName) + "/" + serviceType;
    }
    // serviceType must not be null here, because matches is called on it directly. From this point
    // only MapServer URLs can gain a jobs segment; every other type returns the bare service URL.
    if (serviceType.matches("(?i)MapServer")) {
      String jobId = rreq.getNamedToken("jobId");
      String taskName = rreq.getNamedToken("taskName");
      // A jobId together with any task other than exportTiles or estimateExportTilesSize leaves
      // the service URL without a jobs segment. That job URL is built from the task instead.
      if (jobId != null && taskName != null && !taskName.matches("(?i)(exportTiles|estimateExportTilesSize)")) {
        return serviceUrl;
      } else if (jobId != null && !jobId.endsWith("_et")) {
        return serviceUrl + "/jobs/" + jobId;
      }
    }
    return serviceUrl;
  }

  /**
   * Gets admin service URL.
   *
   * @param rreq the rreq
   * @return the adminService
   */
  public static String adminService(RRequest rreq) {
    String serviceName = rreq.getNamedToken("serviceName");
    String serviceType = rreq.getNamedToken("serviceType");
    // This always uses the admin prefix and always encodes the name, whatever the admin token
    // says.
    return adminServices(rreq) + "/" + RUtil.encodeUrl(serviceName) + "/" + serviceType;
  }

  public static String gpResultMapService(RRequest rreq, String serviceName, String jobId) {
    // This always uses the public prefix and the MapServer type. jobId is appended without
    // encoding.
    return services(rreq) + "/" + RUtil.encodeUrl(serviceName) + "/" + "MapServer" + "/jobs/" + jobId;
  }

  /**
   * Gets service URL.
   *
   * @param rreq the rreq
   * @return the service
   */
  public static String service(RRequest rreq) {
    return service(rreq, true);
  }

  /**
   * Gets service URL.
   *
   * @param rreq the rreq
   * @param urlEncode Whether to URL Encode service name or not
   * @return the service
   */
  public static String service(RRequest rreq, boolean urlEncode) {
    // All single-argument helpers built on service(rreq) take serviceName and serviceType from the
    // request tokens, so both tokens must be set.
    return service(rreq, rreq.getNamedToken("serviceName"), rreq.getNamedToken("serviceType"), urlEncode);
  }

  /**
   * Gets info URL.
   *
   * @param rreq the rreq
   * @return the info
   */
  public static String info(RRequest rreq) {
    return service(rreq, rreq.getNamedToken("serviceName"), rreq.getNamedToken("serviceType")) + "/info";
  }

  public static String uploads(RRequest rreq) {
    return service(rreq, rreq.getNamedToken("serviceName"), rreq.getNamedToken("serviceType")) + "/uploads";
  }

  public static String upload(RRequest rreq) {
    return uploads(rreq) + "/upload";
  }

  public static String register(RRequest rreq) {
    return uploads(rreq) + "/register";
  }

  public static String deleteItems(RRequest rreq) {
    return uploads(rreq) + "/deleteItems";
  }

  public static String uploadItem(RRequest rreq) {
    return service(rreq, rreq.getNamedToken("serviceName"), rreq.getNamedToken("serviceType")) + "/uploads/" + RUtil.encodeUrl(rreq.getNamedToken("itemId"));
  }

  /**
   * Gets folder URL.
   *
   * @param rreq the rreq
   * @param folderName the folderName
   * @return the folder
   */
  public static String folder(RRequest rreq, String folderName) {
    // A null or empty folderName yields the services root with no trailing slash.
    return services(rreq) + (ClientUtil.isEmptyString(folderName) ? "" : "/" + RUtil.encodeUrl(folderName));
  }

  /**
   * Gets extension URL.
   *
   * @param rreq the rreq
   * @param extensionName the extensionName
   * @return the extension
   */
  public static String extension(RRequest rreq, String extensionName) {
    // For a BAServer extension on a GeoenrichmentServer service, the service URL is returned
    // unchanged and the extension name is not used.
    if (extensionName != null && extensionName.equalsIgnoreCase("BAServer") && rreq.getNamedToken("serviceType") != null && rreq.getNamedToken("serviceType").equalsIgnoreCase("GeoenrichmentServer")) {
      // NOTE: Business Analyst geoenrichment is an exception. It gets invoked
      // directly at the service level, so there is no exts in the URL.
      return service(rreq);
    } else if (extensionName != null && (extensionName.equalsIgnoreCase("UtilityNetworkServer") || extensionName.equalsIgnoreCase("VersionManagementServer") || extensionName.equalsIgnoreCase("NetworkDiagramServer") || extensionName.equalsIgnoreCase("ParcelFabricServer") || extensionName.equalsIgnoreCase("ValidationServer") || extensionName.equalsIgnoreCase("TraceNetworkServer") || extensionName.equalsIgnoreCase("TopographicProductionServer"))) {
      // NOTE: These are exceptions. They are treated as service types rather than extensions.
      // There is no 'exts/' after the service name in the URL format
      rreq.setNamedToken("serviceType", extensionName);
      return service(rreq);
    } else {
      // A null or empty extensionName gives the bare ".../exts" URL.
      return service(rreq) + "/exts" + (ClientUtil.isEmptyString(extensionName) ? "" : "/" + RUtil.encodeUrl(extensionName));
    }
  }

  /**
   * Gets custom server object resource URL.
   *
   * @param rreq the rreq
   * @param extResourceName the extResourceName
   * @return the customServerObjectResource
   */
  public static String customServerObjectResource(RRequest rreq, String extResourceName) {
    return service(rreq) + (ClientUtil.isEmptyString(extResourceName) ? "" : "/" + RUtil.encodeUrl(extResourceName, true));
  }

  /**
   * Gets custom server object operation URL.
   *
   * @param rreq the rreq
   * @param extResourceName the extResourceName
   * @param operationName the operationName
   * @return the customServerObjectOperation
   */
  public static String customServerObjectOperation(RRequest rreq, String extResourceName, String operationName) {
    // An empty operationName gives the resource URL. An empty resource name as well gives the
    // service URL.
    return customServerObjectResource(rreq, extResourceName) + (ClientUtil.isEmptyString(operationName) ? "" : "/" + RUtil.encodeUrl(operationName));
  }

  /**
   * Gets extension resource URL.
   *
   * @param rreq the rreq
   * @param extensionName the extensionName
   * @param extResourceName the extResourceName
   * @return the extensionResource
   */
  public static String extensionResource(RRequest rreq, String extensionName, String extResourceName) {
    // This goes through extension(), so the BAServer and service-type special cases, including the
    // serviceType token change, also apply here.
    return extension(rreq, extensionName) + (ClientUtil.isEmptyString(extResourceName) ? "" : "/" + RUtil.encodeUrl(extResourceName, true));
  }

  /**
   * Gets extension operation URL.
   *
   * @param rreq the rreq
   * @param extensionName the extensionName
   * @param extResourceName the extResourceName
   * @param operationName the operationName
   * @return the extensionOperation
   */
  public static String extensionOperation(RRequest rreq, String extensionName, String extResourceName, String operationName) {
    return extensionResource(rreq, extensionName, extResourceName) + (ClientUtil.isEmptyString(operationName) ? "" : "/" + RUtil.encodeUrl(operationName));
  }

  /**
   * Gets allLayers URL.
   *
   * @param rreq the rreq
   * @return the allLayers
   */
  public static String allLayers(RRequest rreq) {
    return service(rreq) + "/layers";
  }

  /**
   * Gets dynamicAllLayers URL.
   *
   * @param rreq the rreq
   * @return the dynamicAllLayers
   */
  public static String dynamicAllLayers(RRequest rreq) {
    return service(rreq) + "/layers?dynamicLayers=" + RUtil.encodeUrl(rreq.param("dynamicLayers"), false);
  }

  /**
   * Gets legend URL.
   *
   * @param rreq the rreq
   * @return the legend
   */
  public static String legend(RRequest rreq) {
    return service(rreq) + "/legend";
  }

  /**
   * Gets dynamicLegend URL.
   *
   * @param rreq the rreq
   * @return the dynamicLegend
   */
  public static String dynamicLegend(RRequest rreq) {
    return service(rreq) + "/legend?dynamicLayers=" + RUtil.encodeUrl(rreq.param("dynamicLayers"), false);
  }

  /**
   * Gets layer URL.
   *
   * @param rreq the rreq
   * @return the layer
   */
  public static String layer(RRequest rreq) {
    // The layerId token is appended without encoding.
    return service(rreq) + "/" + rreq.getNamedToken("layerId");
  }

  /**
   * Gets layer URL.
   *
   * @param rreq the rreq
   * @param layerId the layerId
   * @return the layer
   */
  public static String layer(RRequest rreq, long layerId) {
    return service(rreq) + "/" + layerId;
  }

  /**
   * Gets admin layer URL.
   *
   * @param rreq the rreq
   * @param layerId the layerId
   * @return the adminLayer
   */
  public static String adminLayer(RRequest rreq, long layerId) {
    return adminService(rreq) + "/" + layerId;
  }

  /**
   * Gets dynamicLayer URL.
   *
   * @param rreq the rreq
   * @return the dynamicLayer
   */
  public static String dynamicLayer(RRequest rreq) {
    return service(rreq) + "/dynamicLayer";
  }

  /**
   * Gets dynamicLayer URL with layer parameter.
   *
   * @param rreq the rreq
   * @return the dynamicLayerWithLayerParameter
   */
  public static String dynamicLayerWithLayerParameter(RRequest rreq) {
    // The layer parameter is HTML-encoded first and then URL-encoded.
    return dynamicLayer(rreq) + "?layer=" + RUtil.encodeUrl(RUtil.encodeHtml(rreq.param("layer")), false);
  }

  /**
   * Gets dynamicFeature URL with layer parameter.
   *
   * @param rreq the rreq
   * @param featureId Feature ID to be appended to URL
   * @return the dynamicfeatureWithLayerParameter
   */
  public static String dynamicFeatureWithLayerParameter(RRequest rreq, long featureId) {
    return dynamicLayer(rreq) + "/" + featureId + "?layer=" + RUtil.encodeUrl(RUtil.encodeHtml(rreq.param("layer")), false);
  }

  /**
   * Gets dynamicLayer query URL.
   *
   * @param rreq the rreq
   * @return the dynamicLayerQuery
   */
  public static String dynamicLayerQuery(RRequest rreq) {
    return service(rreq) + "/dynamicLayer/query";
  }

  /**
   * Gets dynamicLayer generate renderer URL.
   *
   * @param rreq the rreq
   * @return the dynamicLayerGenerateRenderer
   */
  public static String dynamicLayerGenerateRenderer(RRequest rreq) {
    return service(rreq) + "/dynamicLayer/generateRenderer";
  }

  /**
   * Gets dynamicLayer query attachments URL with layer parameter.
   *
   * @param rreq the rreq
   * @return the dynamicLayerQueryAttachmentsWithLayerParameter
   */
  public static String dynamicLayerQueryAttachmentsWithLayerParameter(RRequest rreq) {
    return dynamicLayerQueryAttachments(rreq) + "?layer=" + RUtil.encodeUrl(RUtil.encodeHtml(rreq.param("layer")), false);
  }

  /**
   * Gets dynamicLayer query attachments URL.
   *
   * @param rreq the rreq
   * @return the dynamicLayerQueryAttachments
   */
  public static String dynamicLayerQueryAttachments(RRequest rreq) {
    return service(rreq) + "/dynamicLayer/queryAttachments";
  }

  /**
   * Gets dynamicLayer query URL with layer parameter.
   *
   * @param rreq the rreq
   * @return the dynamicLayerQueryWithLayerParameter
   */
  public static String dynamicLayerQueryWithLayerParameter(RRequest rreq) {
    return dynamicLayerQuery(rreq) + "?layer=" + RUtil.encodeUrl(RUtil.encodeHtml(rreq.param("layer")), false);
  }

  /**
   * Gets dynamicLayer generate renderer URL with layer parameter.
   *
   * @param rreq the rreq
   * @return the dynamicLayerGenerateRendererWithLayerParameter
   */
  public static String dynamicLayerGenerateRendererWithLayerParameter(RRequest rreq) {
    return dynamicLayerGenerateRenderer(rreq) + "?layer=" + RUtil.encodeUrl(RUtil.encodeHtml(rreq.param("layer")), false);
  }

  /**
   * Gets feature URL.
   *
   * @param rreq the rreq
   * @return the feature
   */
  public static String feature(RRequest rreq) {
    return layer(rreq) + "/" + rreq.getNamedToken("featureId");
  }

  /**
   * Gets attachmentInfos URL.
   *
   * @param rreq the rreq
   * @return the attachmentInfos
   */
  public static String attachmentInfos(RRequest rreq) {
    return feature(rreq) + "/attachments";
  }

  /**
   * Gets dynamicAttachmentInfos URL.
   *
   * @param rreq The request
   * @param featureId The feature ID
   * @return The dynamicAttachmentInfos URL
   */
  public static String dynamicAttachmentInfos(RRequest rreq, long featureId) {
    // Unlike the WithLayerParameter helpers, the layer value here is only URL-encoded, not
    // HTML-encoded first.
    return dynamicLayer(rreq) + "/" + featureId + "/attachments?layer=" + RUtil.encodeUrl(rreq.param("layer"), false);
  }

  /**
   * Gets attachment URL.
   *
   * @param rreq the rreq
   * @return the attachment
   */
  public static String attachment(RRequest rreq) {
    return attachmentInfos(rreq) + "/" + rreq.getNamedToken("attachmentId");
  }

  /**
   * Gets dynamicAttachment URL.
   *
   * @param rreq The request
   * @param featureId The feature ID
   * @param attachmentID the attachment ID
   * @return The dynamic attachment URL
   */
  public static String dynamicAttachment(RRequest rreq, long featureId, long attachmentID) {
    // The layer value here is also only URL-encoded.
    return dynamicLayer(rreq) + "/" + featureId + "/attachments/" + attachmentID + "?layer=" + RUtil.encodeUrl(rreq.param("layer"), false);
  }

  /**
   * Gets the htmlPopup URL for the current feature
   *
   * @param rreq The request
   * @param includeGDBVersion Whether to append the gdbVersion parameter when present
   * @return The htmlPopupUrl
   */
  public static String htmlPopup(RRequest rreq, boolean includeGDBVersion) {
    String htmlPopupUrl = null;
    // gdbVersion is added only when the caller asks for it and the parameter is non-empty.
    // Otherwise the plain htmlPopup URL is returned.
    if (includeGDBVersion && !RUtil.isEmptyString(rreq.param("gdbVersion"))) {
      htmlPopupUrl = feature(rreq) + "/htmlPopup?gdbVersion=" + RUtil.encodeUrl(rreq.param("gdbVersion"));
    } else {
      htmlPopupUrl = feature(rreq) + "/htmlPopup";
    }
    return htmlPopupUrl;
  }
  
  /**
   * Gets the rasterAttributeTable URL for the current image service
   *
   * @param rreq the request
   * @return the URL
   */
  public static String rasterAttributeTable(RRequest rreq) {
    return service(rreq) + "/rasterAttributeTable";
  }

  /**
   * Gets the raster catalog item URL for the current image service
   *
   * @param rreq the request
   * @return the raster catalog item URL
   */
  public static String rasterCatalogItem(RRequest rreq) {
    return service(rreq) + "/" + rreq.getNamedToken("rasterId");
  }

  /**
   * Gets the raster catalog item URL for the current image service
   *
   * @param rreq the request
   * @param rasterId The raster item ID
   * @return the raster catalog item URL
   */
  public static String rasterCatalogItem(RRequest rreq, long rasterId) {
    return service(rreq) + "/" + rasterId;
  }

  /**
   * Gets the image URL for the current raster catalog item
   *
   * @param rreq the request
   * @return the image URL
   */
  public static String rasterImage(RRequest rreq) {
    return rasterCatalogItem(rreq) + "/image";
  }

  /**
   * Gets image info URL.
   *
   * @param rreq the rreq
   * @return the imageInfo
   */
  public static String rasterInfo(RRequest rreq) {
    return rasterCatalogItem(rreq) + "/info";
  }

  /**
   * Gets the thumbnail URL for the current raster catalog item
   *
   * @param rreq the request
   * @return the thumbnail URL
   */
  public static String rasterThumbnail(RRequest rreq) {
    return rasterCatalogItem(rreq) + "/thumbnail";
  }

  /**
   * Gets the task URL.
   *
   * @param rreq the rreq
   * @return the task
   */
  public static String task(RRequest rreq) {
    if (RUtil.isEmptyString(rreq.getNamedToken("taskName"))) {
      // Without a task name the service URL is used
      return service(rreq);
    }
    return service(rreq) + "/" + RUtil.encodeUrl(rreq.getNamedToken("taskName"));
  }

  /**
   * Gets the task URL.
   *
   * @param rreq the request
   * @param taskName The client side task name
   * @return the task
   */
  public static String task(RRequest rreq, String taskName) {
    // There is no empty-name fallback here, unlike task(rreq). An empty taskName leaves a trailing
    // "/" after the service URL.
    return service(rreq) + "/" + RUtil.encodeUrl(taskName);
  }

  /**
   * Gets the job URL.
   *
   * @param rreq the request
   * @return the job
   */
  public static String job(RRequest rreq) {
    // This builds on task(rreq), so without a taskName the result is ".../ServiceType/jobs/id".
    return task(rreq) + "/jobs/" + RUtil.encodeUrl(rreq.getNamedToken("jobId"));
  }

  /**
   * Gets the job URL.
   *
   * @param rreq the request
   * @param jobId The server side job ID
   * @return the job
   */
  public static String job(RRequest rreq, String jobId) {
    return task(rreq) + "/jobs/" + RUtil.encodeUrl(jobId);
  }

  /**
   * Gets the result URL for the current parameter.
   *
   * @param rreq the request
   * @return the gpResult
   */
  public static String gpResult(RRequest rreq) {
    return job(rreq) + "/results/" + RUtil.encodeUrl(rreq.getNamedToken("gpResultParamName"));
  }

  /**
   * Gets the result URL for the given parameter.
   *
   * @param rreq the request
   * @param gpResultParamName The parameter name
   * @return the gpResult
   */
  public static String gpResult(RRequest rreq, String gpResultParamName) {
    return job(rreq) + "/results/" + RUtil.encodeUrl(gpResultParamName);
  }

  /**
   * Gets the input parameter URL for the current parameter.
   *
   * @param rreq the request
   * @return the gpInput
   */
  public static String gpInput(RRequest rreq) {
    return job(rreq) + "/inputs/" + RUtil.encodeUrl(rreq.getNamedToken("gpInputParamName"));
  }

  /**
   * Gets the input parameter URL for the given parameter.
   *
   * @param rreq the request
   * @param gpInputParamName The parameter name
   * @return the gpInput
   */
  public static String gpInput(RRequest rreq, String gpInputParamName) {
    return job(rreq) + "/inputs/" + RUtil.encodeUrl(gpInputParamName);
  }

  /**
   * Gets the version URL.
   *
   * @param rreq the rreq
   * @param versionName The version name
   * @return the version
   */
  public static String version(RRequest rreq, String versionName) {
    return service(rreq) + "/versions/" + RUtil.encodeUrl(versionName);
  }

  /**
   * Gets the replica URL.
   *
   * @param rreq the rreq
   * @param replicaName The replica name
   * @return the replica
   */
  public static String replica(RRequest rreq, String replicaName) {
    return replicas(rreq) + "/" + RUtil.encodeUrl(replicaName);
  }

  /**
   * Gets the replicas URL.
   *
   * @param rreq the rreq
   * @return the replicas
   */
  public static String replicas(RRequest rreq) {
    return service(rreq) + "/replicas";
  }

  /**
   * This method returns ArcGIS.com URL that supports service or layer URL specified in parameters.
   *
   * @param rreq the rreq
   * @param tileInfo the service tileInfo
   * @param forLayer boolean to indicate whether URL is for layer or service level
   * @return the arcgis.com URL
   */
  public static String getArcGISDotComUrl(RRequest rreq, JSONObject tileInfo, boolean forLayer) {
    String arcgisBaseUrl = AppUtil.getArcGISDotComUrlProperty();
    String fullServiceUrl = RUtil.absoluteBaseUrl(rreq) + (forLayer ? layer(rreq) : service(rreq));
    boolean isBaseMap = false;
    if (tileInfo != null) {
      JSONObject spatialReference = tileInfo.optJSONObject("spatialReference");
      // optInt returns 0 for a missing wkid, so wkid is null only when spatialReference is absent.
      // A spatialReference without a wkid therefore counts as non-Web-Mercator and produces
      // basemapUrl. A null tileInfo or an absent spatialReference always produces "url=".
      Integer wkid = spatialReference != null ? spatialReference.optInt("wkid") : null;
      // 102100, 3857 and 102113 are all treated as Web Mercator; any other WKID uses basemapUrl
      if (wkid != null) {
        isBaseMap = (wkid.intValue() != 102100 && wkid.intValue() != 3857 && wkid.intValue() != 102113);
      }
    }
    // The service URL is encoded here, as in the overload below.
    return arcgisBaseUrl + "?" + (isBaseMap ? "basemapUrl=" : "url=") + RUtil.encodeUrl(fullServiceUrl, false) + "&source=sd";
  }

  public static String getArcGISDotComUrl(RRequest rreq, String serviceName, String serviceType, JSONObject tileInfo, boolean forLayer) {
    String arcgisBaseUrl = AppUtil.getArcGISDotComUrlProperty();
    String fullServiceUrl = RUtil.absoluteBaseUrl(rreq) + service(rreq, serviceName, serviceType);
    boolean isBaseMap = false;
    if (tileInfo != null) {
      JSONObject spatialReference = tileInfo.optJSONObject("spatialReference");
      Integer wkid = spatialReference != null ? spatialReference.optInt("wkid") : null;
      // 102100, 3857 and 102113 are all treated as Web Mercator; any other WKID uses basemapUrl
      if (wkid != null) {
        isBaseMap = (wkid.intValue() != 102100 && wkid.intValue() != 3857 && wkid.intValue() != 102113);
      }
    }
    return arcgisBaseUrl + "?" + (isBaseMap ? "basemapUrl=" : "url=") + RUtil.encodeUrl(fullServiceUrl, false) + "&source=sd";
  }

  public static String getArcGISDotComUrlForKML(RRequest rreq) {
    String arcgisBaseUrl = AppUtil.getArcGISDotComUrlProperty();
    String fullServiceUrl = RUtil.absoluteBaseUrl(rreq) + service(rreq);
    // "?f=kmz" follows the encoded value, so it is not part of the encoded KML URL.
    return arcgisBaseUrl + "?kml=" + RUtil.encodeUrl(fullServiceUrl, false) + "?f=kmz";
  }

  public static String getArcGISDotComFCUrlForService(RRequest rreq) {
    String arcgisBaseUrl = AppUtil.getArcGISDotComUrlProperty();
    String fullServiceUrl = RUtil.absoluteBaseUrl(rreq) + service(rreq) + "?f=json&option=footprints";
    return arcgisBaseUrl + "?featurecollection=" + RUtil.encodeUrl(fullServiceUrl, false) + "&supportsProjection=true&supportsJSONP=true";
  }

  public static String getArcGISDotComFCUrlForFolder(RRequest rreq, String folderName) {
    String arcgisBaseUrl = AppUtil.getArcGISDotComUrlProperty();
    // folderName is appended without URL encoding, unlike folder(). An empty name points at the
    // services root.
    String folderUrl = RUtil.absoluteBaseUrl(rreq) + services(rreq) + (RUtil.isEmptyString(folderName) ? "" : "/" + folderName) + "?f=json&option=footprints";
    return arcgisBaseUrl + "?featurecollection=" + RUtil.encodeUrl(folderUrl, false) + "&supportsProjection=true&supportsJSONP=true";
  }

  /**
   * This method is to get the base URL of the web context assuming there are reverse proxies
   * @param rreq The request
   * @return The base context URL
   */
  public static String baseContextUrl(RRequest rreq) {
    return baseContextUrl(rreq, false);
  }

  /**
   * This method is to get the base URL of the web context assuming there are reverse proxies
   * @param rreq The request
   * @param checkNewRequestContext Whether X-Forwarded-New-Request-Context needs to be checked first
   * @return The base context URL
   */
  public static String baseContextUrl(RRequest rreq, boolean checkNewRequestContext) {
    HttpServletRequest req = rreq.getRequest();
    String xfContextUrl = null;
    if (checkNewRequestContext) {
      // The new-request-context header is read only when asked for. Its absence or emptiness falls
      // through to X-Forwarded-Request-Context.
      xfContextUrl = req.getHeader("X-Forwarded-New-Request-Context");
    }
    if (RUtil.isEmptyString(xfContextUrl)) {
      xfContextUrl = req.getHeader("X-Forwarded-Request-Context");
    }
    // Whether the request came through a reverse proxy is decided from X-Forwarded-For and
    // X-Forwarded-Host as combined by nonEmptyString. This only matters when no context header was
    // found.
    final boolean isRequestFromReverseProxy = !RUtil.isEmptyString(RUtil.nonEmptyString(req.getHeader("X-Forwarded-For"), req.getHeader("X-Forwarded-Host")));
    // With X-Forwarded-Host set, the default web context takes precedence over the forwarded request context
    if (!RUtil.isEmptyString(req.getHeader("X-Forwarded-Host")) && !RUtil.isEmptyString(rreq.getDefaultWebContextUrl())) {
      xfContextUrl = rreq.getDefaultWebContextUrl();
    }
    // A request that came through a proxy but sent no context header falls back to the default web
    // context URL. It does not use the servlet context path.
    if (RUtil.isEmptyString(xfContextUrl) && isRequestFromReverseProxy) {
      xfContextUrl = rreq.getDefaultWebContextUrl();
    }
    if (!RUtil.isEmptyString(xfContextUrl)) {
      // The X-Forwarded-Request-Context has the entire URL.
      int idx = xfContextUrl.indexOf("//");
      idx = xfContextUrl.indexOf("/", idx + 2);
      if (idx > 0) {
        return xfContextUrl.substring(idx, xfContextUrl.length());
      }
      return "/";
    } else {
      String xfUrlBase = req.getHeader("X-Forwarded-Url-Base");
      if (!RUtil.isEmptyString(xfUrlBase)) {
        return xfUrlBase;
      } else {
        String cpath = rreq.getRequest().getContextPath();
        // A null context path gives "/". Otherwise "/rest" or "/rest/" is removed, so "/ctx/rest"
        // gives "/ctx".
        cpath = cpath == null ? "/" : cpath.replaceAll("/rest/?", "");
        return cpath;
      }
    }
  }
  
  /**
   * Gets soap URL.
   * 
   * @param rreq
   * @return the soap URL
   */
  public static String getSoapUrl(RRequest rreq) {
    return RUtil.absoluteBaseUrl(rreq) + baseContextUrl(rreq) + "/services";
  }

  /**
   * Gets REST API Reference help URL.
   * 
   * @param rreq
   * @return URL
   */
  public static String getRESTAPIReferenceUrl(RRequest rreq) {
    String requestURI = "/rest/services";
    // The breadcrumbs are copied, so reading them here leaves the request's own list untouched.
    List<Breadcrumb> breadcrumbs = new ArrayList<>(rreq.getBreadcrumbs());

    if (breadcrumbs != null && !breadcrumbs.isEmpty()) {
      Breadcrumb b = breadcrumbs.get(breadcrumbs.size() - 1);
      // The last breadcrumb is the page being shown, so its URL decides which help topic is
      // linked.
      requestURI = b.getUrl();
    }

    String helpURL = RUtil.absoluteBaseUrl(rreq) + baseContextUrl(rreq) + "/help/en/rest/router.html";
    // requestURI must contain "rest/", because with -1 substring throws. The value runs from
    // "rest/" up to the first "?". For example, "/ctx/rest/services/A/MapServer?f=json" gives
    // "rest/services/A/MapServer", and with no breadcrumbs the default gives "rest/services".
    helpURL += "?f=" + requestURI.substring(requestURI.indexOf("rest/"), requestURI.indexOf("?") > 0 ? requestURI.indexOf("?") : requestURI.length());
    return helpURL;
  }

  /**
   * Gets REST help URL.
   *
   * @param rreq
   * @return URL
   */
  public static String getRESTHelpUrl(RRequest rreq) {
    return RUtil.absoluteBaseUrl(rreq) + baseContextUrl(rreq) + "/sdk/rest/02ss/02ss00000057000000.htm";
  }

  /**
   * Gets soap service URL.
   * 
   * @param rreq
   * @return the soap service URL
   */
  public static String soapService(RRequest rreq) {
    String serviceTypeToken = rreq.getNamedToken("serviceType");
    // These types are addressed under MapServer in the SOAP URL. For example, FeatureServer
    // becomes "MapServer/FeatureServer" before encoding.
    if (serviceTypeToken.matches("(?i)FeatureServer|NAServer|MobileServer")) {
      serviceTypeToken = "MapServer/" + serviceTypeToken;
    }
    return getSoapUrl(rreq) + "/" + RUtil.encodeUrl(rreq.getNamedToken("serviceName")) + "/" + RUtil.encodeUrl(serviceTypeToken);
  }

  /**
   * Gets ArcGIS JavaScript API URL.
   * 
   * @param rreq
   * @return the ArcGIS JavaScript API URL
   */
  public static String getArcGISJSAPIUrl(RRequest rreq) {
    String url = ClientFactory.getClientProperties().getProperty("jsapi.arcgis", "https://js.arcgis.com/4.33/");
    // Only the first "http:" is replaced. Values that already start with "https:" are unchanged,
    // because "https:" does not contain "http:".
    if (rreq.getRequest().isSecure()) {
      url = url.replaceFirst("http:", "https:");
    }
    return url;
  }

  /**
   * Gets ArcGIS JavaScript API CSS URL.
   *
   * @param rreq
   * @return the ArcGIS JavaScript API CSS URL
   */
  public static String getArcGISJSAPICssUrl(RRequest rreq) {
    String url = ClientFactory.getClientProperties().getProperty("jsapi.arcgis.css", "https://js.arcgis.com/4.33/esri/css/main.css");
    if (rreq.getRequest().isSecure()) {
      url = url.replaceFirst("http:", "https:");
    }
    return url;
  }

  /**
   * Gets ArcGIS JavaScript API SDK URL.
   * 
   * @param rreq
   * @return the ArcGIS JavaScript API SDK URL
   */
  public static String getArcGISJSAPISDKUrl(RRequest rreq) {
    String url = ClientFactory.getClientProperties().getProperty("jsapi.arcgis.sdk", "https://developers.arcgis.com/javascript/");
    if (rreq.getRequest().isSecure()) {
      url = url.replaceFirst("http:", "https:");
    }
    return url;
  }

  /**
   * Gets the base Url of API Reference
   * 
   * @param rreq
   * @return the base Url of API Reference
   */
  public static String getRESTAPIReferenceBaseUrl(RRequest rreq) {
    return RUtil.absoluteBaseUrl(rreq) + baseContextUrl(rreq) + "/sdk/rest/";
  }

  /**
   * Get Current Dataset URL i.e URL for root of the dataset being viewed.
   * 
   * @param rreq
   * @return the current dataset URL
   */
  public static String getCurrentDatasetUrl(RRequest rreq) {

    // DATASET_PATH must be a String, because of the cast. It is appended without encoding, and a
    // null or empty value gives the service URL.
    if (rreq.get("DATASET_PATH") != null && !((String) rreq.get("DATASET_PATH")).isEmpty()) {
      return service(rreq) + "/" + rreq.get("DATASET_PATH");

    } else
      return service(rreq);
  }

  public static String graphUrl(RRequest rreq) {
    return service(rreq, rreq.getNamedToken("serviceName"), rreq.getNamedToken("serviceType")) + "/graph";
  }

  public static String metaUrl(RRequest rreq) {
    return service(rreq, rreq.getNamedToken("serviceName"), rreq.getNamedToken("serviceType")) + "/meta";
  }

  public static String dataModelUrl(RRequest rreq) {
    return service(rreq, rreq.getNamedToken("serviceName"), rreq.getNamedToken("serviceType")) + "/dataModel";
  }

  public static String editDataModelUrl(RRequest rreq) {
    return service(rreq, rreq.getNamedToken("serviceName"), rreq.getNamedToken("serviceType")) + "/dataModel/edit";
  }

  public static String kgsAdminDataModelUrl(RRequest rreq) {
    return adminService(rreq) + "/dataModel";
  }

  public static String kgsAdminEditDataModelUrl(RRequest rreq) {
    return kgsAdminDataModelUrl(rreq) + "/edit";
  }

  public static String kgsAdminNamedObjectTypeUrl(RRequest rreq) {
    return kgsAdminDataModelUrl(rreq) + "/edit/namedTypes/" + RUtil.encodeUrl(rreq.getNamedToken("NamedType"));
  }

  public static String kgsAdminNamedTypeUrl(RRequest rreq) {
    return kgsAdminDataModelUrl(rreq) + "/edit/namedTypes";
  }

  public static String namedTypeUrl(RRequest rreq) {
    return editDataModelUrl(rreq) + "/namedTypes";
  }

  public static String namedType(RRequest rreq) {
    return namedTypeUrl(rreq) + "/" + RUtil.encodeUrl(rreq.getNamedToken("NamedType"));
  }

  public static String kgsFieldsUrl(RRequest rreq) {
    // NamedType is appended without encoding here, unlike namedType().
    return namedTypeUrl(rreq) + "/" + rreq.getNamedToken("NamedType") + "/fields";
  }

  public static String kgsIndexesUrl(RRequest rreq) {
    return namedTypeUrl(rreq) + "/" + rreq.getNamedToken("NamedType") + "/indexes";
  }

  public static String kgsDomainsUrl(RRequest rreq) {
    return dataModelUrl(rreq) + "/domains";
  }

  public static String domainName(RRequest rreq) {
    return kgsDomainsUrl(rreq) + "/" + RUtil.encodeUrl(rreq.getNamedToken("DomainName"));
  }

  public static String kgsSearchIndexUrl(RRequest rreq) {
    return dataModelUrl(rreq) + "/searchIndex";
  }

  public static String kgsAdminConstraintRulesUrl(RRequest rreq) {
    return kgsAdminDataModelUrl(rreq) + "/constraintRules";
  }

  public static String clientDataUrl(RRequest rreq) {
    return service(rreq, rreq.getNamedToken("serviceName"), rreq.getNamedToken("serviceType")) + "/clientData";
  }

  /**
   * The class holds only static helpers and is not meant to be instantiated.
   */
  private ClientUrlUtil() {
  }

  public static String kgsReplicasUrl(RRequest rreq) {
    return service(rreq, rreq.getNamedToken("serviceName"), rreq.getNamedToken("serviceType")) + "/replicas";
  }

  public static String kgsReplicaId(RRequest rreq) {
    return kgsReplicaId(rreq, rreq.getNamedToken("replicaId"));
  }

  public static String kgsReplicaId(RRequest rreq, String replicaId) {
    return kgsReplicasUrl(rreq) + "/" + RUtil.encodeUrl(replicaId);
  }

  public static String kgsDataTransferUrl(RRequest rreq) {
    return service(rreq, rreq.getNamedToken("serviceName"), rreq.getNamedToken("serviceType")) + "/dataTransfer";
  }

  public static String kgsJobsOperationsUrl(RRequest rreq) {
    // kgsJobsUrl already ends with "/", so the operation token is appended directly. For example,
    // ".../jobs/" plus "op" gives ".../jobs/op".
    return kgsJobsUrl(rreq) + rreq.getNamedToken(RRequest.OPERATION_TOKEN);
  }

  public static String kgsJobsUrl(RRequest rreq) {
    return service(rreq, rreq.getNamedToken("serviceName"), rreq.getNamedToken("serviceType")) + "/jobs/";
  }

  public static String sharedTemplates(RRequest rreq) {
    return service(rreq) + "/sharedTemplates";
  }
}
