/*
 * Handles REST requests for a knowledge graph service by choosing an admin or regular router from
 * the request's hierarchy and returning either a streamed or a byte-array response. Each call logs
 * received, success or failure, and response-time statistics under the fully qualified name built
 * in the constructor. The user name and service name are set on LogContext inside the try and
 * cleared in finally, so they are removed after failures too.
 */
package com.esri.arcgis.rest.service;

import com.esri.arcgis.discovery.logging.LogContext;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.statistics.StatLogCode;
import com.esri.arcgis.discovery.util.PathFinder;
import com.esri.arcgis.discovery.util.ServiceNameBuilder;
import com.esri.arcgis.rest.server.AGSRequest;
import com.esri.arcgis.rest.server.AGSResponse;
import com.esri.arcgis.rest.server.AGSSchemaRequest;
import com.esri.arcgis.rest.server.AGSSchemaResponse;
import com.esri.arcgis.rest.server.AGSService;
import com.esri.arcgis.rest.service.jul.DiscoveryRestJulLogHelper;
import com.esri.arcgis.rest.service.kgs.KnowledgeAdminRestRouter;
import com.esri.arcgis.rest.service.kgs.KnowledgeRestRouter;
import com.esri.arcgis.rest.service.kgs.KnowledgeRestRouterBase;

import java.io.InputStream;

public class KnowledgeService
    implements AGSService {

  private static final String QUERY = "query";
  private static final String SEARCH = "search";

  private final String serviceName;
  private final String fqsn;
  private final String serviceFolder;

  public KnowledgeService(String serviceName) {
    // The name is split at the last slash only, so "a/b/c" gives folder "a/b" and name "c", and
    // "svc" gives {null, "svc"}.
    String[] split = splitServiceName(serviceName);
    this.serviceName = serviceName;
    // This is null when the name has no slash, and each request's router receives it as is.
    this.serviceFolder = split[0];
    if (split.length == 1) {
      this.fqsn = ServiceNameBuilder.buildClassicFQServiceName(null, split[0], "KnowledgeGraphServer");
    } else {
      this.fqsn = ServiceNameBuilder.buildClassicFQServiceName(split[0], split[1], "KnowledgeGraphServer");
    }
  }

  public AGSResponse handleRequest(AGSRequest request) {
    Logger logger = LoggerFactory.getLogger(fqsn, PathFinder.getDefaultLogHomeDir(), PathFinder.getEtcDir(false),
        PathFinder.getDefaultStatsDir());

    // REQUEST_RECEIVED is logged before the try, and startTime is taken there as well, so the
    // finally block can always compute elapsed time from it.
    logger.stat(StatLogCode.REQUEST_RECEIVED, fqsn);
    long startTime = System.currentTimeMillis();

    try {
      LogContext.setUserName(DiscoveryRestJulLogHelper.getUserName(request));
      LogContext.setFQServiceName(fqsn);

      KnowledgeRestRouterBase kgsRestRouter;
      if (request.isUnderAdminHierarchy()) {
        kgsRestRouter = new KnowledgeAdminRestRouter(this.serviceFolder);
      } else {
        kgsRestRouter = new KnowledgeRestRouter(this.serviceFolder);
      }

      AGSResponse agsResponse;
      String opName = request.getOperationName();
      // The match ignores case, so "Query" and "SEARCH" also take the streaming path. The router's
      // stream is passed on without being read into memory here, while every other operation is
      // buffered into a byte array.
      if (opName.equalsIgnoreCase(QUERY) || opName.equalsIgnoreCase(SEARCH)) {
        InputStream streamResponse = kgsRestRouter.handleStreamResponse(this.serviceName, request);
        agsResponse = AGSResponse.newInstance(streamResponse, "");
      } else {
        byte[] byteResponse = kgsRestRouter.handleByteResponse(this.serviceName, request);
        agsResponse = AGSResponse.newInstance(byteResponse, "");
      }

      logger.stat(StatLogCode.SUCCESS, fqsn);

      return agsResponse;

    } catch (RuntimeException e) {
      // Only unchecked exceptions are counted as FAILED, and they are rethrown unchanged. Errors
      // skip this stat, but the finally block still records their response time.
      logger.stat(StatLogCode.FAILED, fqsn);
      throw e;
    } finally {
      long stopTime = System.currentTimeMillis();
      // Milliseconds become fractional seconds, so 1250 ms is logged as 1.25.
      logger.stat(StatLogCode.RESPONSE_TIME, fqsn, (stopTime - startTime) / 1000.0);
      LogContext.clearUserName();
      LogContext.clearFQServiceName();
    }
  }

  public AGSSchemaResponse getSchema(AGSSchemaRequest agsSchemaRequest) {
    // No schema is offered, so callers get null.
    return null;
  }

  private String[] splitServiceName(final String serviceName) {
    // With no slash, index is -1 and the whole name is kept with a null folder.
    int index = serviceName.lastIndexOf("/");
    return (index < 0) ? new String[] { null, serviceName }
        : new String[] { serviceName.substring(0, index), serviceName.substring(index + 1) };
  }
}
