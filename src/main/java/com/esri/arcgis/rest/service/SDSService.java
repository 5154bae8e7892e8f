/*
 * Serves feature-service requests by giving SDSRestRouter an SDSRequest that carries the caller's
 * ETag and compression preference from RequestContext. It then turns the SDSResponse into an
 * AGSResponse whose headers travel as a JSON string of properties. Received, success, failure and
 * response-time statistics are logged under a FeatureServer name, and the LogContext user and
 * service names are cleared in finally.
 */
package com.esri.arcgis.rest.service;

import com.esri.arcgis.discovery.logging.LogContext;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.statistics.StatLogCode;
import com.esri.arcgis.discovery.util.PathFinder;
import com.esri.arcgis.discovery.util.ServiceNameBuilder;
import com.esri.arcgis.rest.framework.RequestContext;
import com.esri.arcgis.rest.framework.util.RUtil;
import com.esri.arcgis.rest.server.AGSRequest;
import com.esri.arcgis.rest.server.AGSResponse;
import com.esri.arcgis.rest.server.AGSSchemaRequest;
import com.esri.arcgis.rest.server.AGSSchemaResponse;
import com.esri.arcgis.rest.server.AGSService;
import com.esri.arcgis.rest.service.jul.DiscoveryRestJulLogHelper;
import com.esri.sds.ftc.SDSRequest;
import com.esri.sds.ftc.SDSResponse;

import org.json.JSONObject;

public class SDSService
    implements AGSService {

  private final String serviceName;
  private final String fqsn;

  public SDSService(String serviceName) {
    // split("/") cuts at every slash, so "a/b/c" builds the name from "a" and "b" only, and "svc"
    // uses a null folder.
    String[] split = serviceName.split("/");
    this.serviceName = serviceName;
    if (split.length == 1) {
      this.fqsn = ServiceNameBuilder.buildClassicFQServiceName(null, split[0], "FeatureServer");
    } else {
      this.fqsn = ServiceNameBuilder.buildClassicFQServiceName(split[0], split[1], "FeatureServer");
    }
  }

  public AGSResponse handleRequest(AGSRequest request) {
    Logger logger = LoggerFactory.getLogger(fqsn, PathFinder.getDefaultLogHomeDir(), PathFinder.getEtcDir(false),
        PathFinder.getDefaultStatsDir());
    try {
      LogContext.setUserName(DiscoveryRestJulLogHelper.getUserName(request));
	  LogContext.setFQServiceName(fqsn);
      logger.stat(StatLogCode.REQUEST_RECEIVED, fqsn);

      // startTime is set inside the try, and response time is logged only on the success path, so
      // failed requests record no RESPONSE_TIME.
      long startTime = System.currentTimeMillis();

      SDSRestRouter sdsRestRouter = new SDSRestRouter();
      SDSRequest sdsRequest = new SDSRequest();
      String reqEtag = RequestContext.getRequestEtag();
      // The ETag is forwarded only when it is non-empty; otherwise the SDSRequest keeps its
      // default.
      if (!RUtil.isEmptyString(reqEtag)) {
        sdsRequest.setEtag(reqEtag);
      }
      sdsRequest.setCompressResponse(RequestContext.isCompressedResponse());
      SDSResponse sdsResponse = sdsRestRouter.handle(this.serviceName, request, sdsRequest);

      AGSResponse agsResponse = null;
      {
        JSONObject responseProperties = new JSONObject();
        // A length of -1 means the length is unknown, so no Content-Length property is written.
        if (sdsResponse.getContentLength() != -1) {
          responseProperties.put("Content-Length", sdsResponse.getContentLength());
        }
        if (sdsResponse.getContentType() != null) {
          responseProperties.put("Content-Type", sdsResponse.getContentType());
        }
        if (sdsResponse.isFeatureTile()) {
          responseProperties.put("x-esri-ftiles-cache", "true");
        }
        if (sdsResponse.isCacheHint()) {
          responseProperties.put("x-esri-cache-hint-features", true);
        }
        if (sdsResponse.isCompressed()) {
          responseProperties.put("x-esri-compressed", true);
        }
        if (sdsResponse.getEtag() != null) {
          responseProperties.put("ETag", sdsResponse.getEtag());
        }
        if (sdsResponse.getAttName() != null) {
          responseProperties.put("name", sdsResponse.getAttName());
        }

        {
          byte[] resBytes = null;
          // Body bytes are taken only when the response is marked modified. An unmodified response
          // goes out with a null byte body and headers only, unless an input stream is attached
          // below.
          if (sdsResponse.isModified() && (sdsResponse.getResponseBytes() != null)) {
            resBytes = sdsResponse.getResponseBytes();
          }
          agsResponse = AGSResponse.newInstance(resBytes, responseProperties.toString());
          // The stream is set after construction, on top of any bytes already given to
          // newInstance.
          if (sdsResponse.getResponseInputStream() != null) {
            agsResponse.setInputStream(sdsResponse.getResponseInputStream());
          }
        }
      }

      // Elapsed milliseconds are divided by 1000.0, so 300 ms becomes 0.3 seconds, and this is
      // logged before SUCCESS.
      logger.stat(StatLogCode.RESPONSE_TIME, fqsn, (System.currentTimeMillis() - startTime) / 1000.0);
      logger.stat(StatLogCode.SUCCESS, fqsn);
      return agsResponse;
    } catch (RuntimeException e) {
      // Only unchecked exceptions reach this point; they are counted as FAILED and rethrown
      // unchanged.
      logger.stat(StatLogCode.FAILED, fqsn);
      throw e;
    } finally {
      LogContext.clearUserName();
      LogContext.clearFQServiceName();
    }
  }

  public AGSSchemaResponse getSchema(AGSSchemaRequest schemaRequest) {
    return null;
  }
}
