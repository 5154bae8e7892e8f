/*
 * Handles admin operations on one image service: start, stop, refresh, delete and
 * updateDefinition. service parses the folder and service name from the URL and records request,
 * success or failure, and response-time statistics for each call. Delete and updateDefinition are
 * refused with 403 when the server disallows editing. Each operation method then runs a POST-only
 * OperationTemplate that calls the ServiceManager taken from SiteManager at construction. Failures
 * are wrapped in HttpException, and results are shown through the common JSON view together with
 * an ImageServiceClient for the service.
 */
package com.esri.arcgis.rest.handler.root.admin.imageserver;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.services.FQServiceName;
import com.esri.arcgis.discovery.admin.services.Service;
import com.esri.arcgis.discovery.admin.services.ServiceManager;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.statistics.StatLogCode;
import com.esri.arcgis.discovery.util.PathFinder;
import com.esri.arcgis.discovery.util.ServiceNameBuilder;
import com.esri.arcgis.rest.framework.HttpException;
import com.esri.arcgis.rest.framework.RFormat;
import com.esri.arcgis.rest.framework.RHandler;
import com.esri.arcgis.rest.framework.RRequest;
import com.esri.arcgis.rest.framework.RView;
import com.esri.arcgis.rest.framework.util.JSONUtil;
import com.esri.arcgis.rest.framework.util.RUtil;
import com.esri.arcgis.rest.handler.root.admin.AdminUtil;
import com.esri.arcgis.rest.handler.templates.OperationTemplate;
import com.esri.arcgis.rest.handler.util.ClientAppUtil;
import com.esri.arcgis.rest.server.AGSResponse;
import com.esri.arcgis.rest.server.imageserver.ImageServiceClient;

import jakarta.servlet.ServletException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * AdministerImageServer functionality
 */
public class AdminImageServerHandler implements RHandler {

    /**
     * Obtained once per handler instance and shared by all its requests and anonymous templates.
     */
    private ServiceManager serviceMgr;

    /**
     * If the site manager cannot be reached, construction fails with an unchecked exception, so
     * the handler cannot be built.
     */
    public AdminImageServerHandler() {
        try {
            this.serviceMgr = SiteManager.getInstance().getServiceManager();
        } catch (AdminException e) {
            throw new RuntimeException("Unable to access site manager", e);
        }
    }

    @Override
    public void service(RRequest rreq) throws IOException, ServletException {
        String folderName = rreq.getNamedToken("folderName");
        String serviceName = rreq.getNamedToken("serviceName");
        String serviceType = rreq.getNamedToken("serviceType");
        // removing the subfolder name from servicename if exists
        // folder name received as URL param is one level on top
        String[] split = serviceName.split("/");
        // Only the statistics logger's service name drops the subfolder. For folder "Imagery" and
        // service "Sub/Elev" it is built from "Imagery" and "Elev". The operations below still
        // receive the unsplit serviceName.
        String fqsn = ServiceNameBuilder.buildClassicFQServiceName(folderName,
                split.length > 1 ? split[1] : split[0], "ImageServer");
        Logger logger = LoggerFactory.getLogger(fqsn, PathFinder.getDefaultLogHomeDir(), PathFinder.getEtcDir(false), PathFinder.getDefaultStatsDir());
        // Each request logs REQUEST_RECEIVED, then SUCCESS or FAILED, and finally RESPONSE_TIME,
        // even when an exception is rethrown.
        logger.stat(StatLogCode.REQUEST_RECEIVED, fqsn);
        long startTime = System.currentTimeMillis();
        try {
            String operation = rreq.getNamedToken(RRequest.OPERATION_TOKEN);
            if (operation != null) {
                // if editing is not allowed for server then throw forbidden error for following edit operations
                if (!ClientAppUtil.isEditingAllowedForServer() && rreq.isOperationInList(new String[]{"delete", "updateDefinition"})) {
                    throw new HttpException(403, "Server is in Read-only mode with service editing disabled");
                }
                // An operation not in this switch does nothing yet is still logged as SUCCESS. So
                // is a request with no operation token.
                switch (operation) {
                    case "start":
                        start(rreq, folderName, serviceName, serviceType);
                        break;
                    case "stop":
                        stop(rreq, folderName, serviceName, serviceType);
                        break;
                    case "refresh":
                        refresh(rreq, folderName, serviceName, serviceType);
                        break;
                    case "delete":
                        delete(rreq, folderName, serviceName, serviceType);
                        break;
                    case "updateDefinition":
                        updateDefinition(rreq, folderName, serviceName, serviceType);
                        break;
                }
            }
            logger.stat(StatLogCode.SUCCESS, fqsn);
        } catch (Exception e) {
            logger.stat(StatLogCode.FAILED, fqsn);
            throw e;
        } finally {
            long stopTime = System.currentTimeMillis();
            // The elapsed time is logged in seconds, so 1500 ms is recorded as 1.5.
            logger.stat(StatLogCode.RESPONSE_TIME, fqsn, (stopTime - startTime) / 1000.0);
        }
    }

    /**
     * Starting runs only on POST and accepts HTML or JSON output. A success JSON is the response
     * body.
     */
    private void start(RRequest rreq, String folderName, String serviceName, String serviceType)
            throws IOException, ServletException {
        final ImageServiceClient isClient = new ImageServiceClient(serviceName);
        RView view = AdminUtil.newAdminView(RView.appFilePath("/common/json.jsp"), "Start Service: " + serviceName);

        OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
        cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
        cfg.postOnly(true);
        cfg.paramsErrorMessage("Unable to perform Start Service operation");
        cfg.executionErrorMessage("Error performing Start Service operation");

        new OperationTemplate(cfg) {
            protected AGSResponse doOperation(JSONObject jsonObj) {
                try {
                    List<FQServiceName> serviceNames = new ArrayList<FQServiceName>();
                    // An empty folder name means the root folder "/", and the service type is
                    // always ImageServer.
                    serviceNames.add(new FQServiceName(RUtil.isEmptyString(folderName) ? "/" : folderName, serviceName, "ImageServer"));
                    serviceMgr.startServices(serviceNames);
                    return AGSResponse.newInstance(RUtil.successJson(true).toString().getBytes("utf-8"), null);
                }
                catch (Exception e) {
                    // Any failure, including one from the service manager, becomes an
                    // HttpException carrying only the original message.
                    throw new HttpException(e.getMessage());
                }
            }

            // The JSON view reads the image service client and the response JSON from these
            // request attributes.
            protected Map<String, Object> requestAttributes(AGSResponse response) {
                return RUtil.toMap("imageServiceClient", isClient, "response", response.toResponseJson());
            }
        }.execute();
    }


    private void stop(RRequest rreq, String folderName, String serviceName, String serviceType)
            throws IOException, ServletException {
        final ImageServiceClient isClient = new ImageServiceClient(serviceName);
        RView view = AdminUtil.newAdminView(RView.appFilePath("/common/json.jsp"), "Stop Service: " + serviceName);

        OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
        cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
        cfg.postOnly(true);
        cfg.paramsErrorMessage("Unable to perform stop Service operation");
        cfg.executionErrorMessage("Error performing stop Service operation");

        new OperationTemplate(cfg) {
            protected AGSResponse doOperation(JSONObject jsonObj) {
                try {
                    List<FQServiceName> serviceNames = new ArrayList<FQServiceName>();
                    serviceNames.add(new FQServiceName(RUtil.isEmptyString(folderName) ? "/" : folderName, serviceName, "ImageServer"));
                    serviceMgr.stopServices(serviceNames);
                    return AGSResponse.newInstance(RUtil.successJson(true).toString().getBytes("utf-8"), null);
                }
                catch (Exception e) {
                    throw new HttpException(e.getMessage());
                }
            }

            protected Map<String, Object> requestAttributes(AGSResponse response) {
                return RUtil.toMap("imageServiceClient", isClient, "response", response.toResponseJson());
            }
        }.execute();
    }

    /**
     * Refresh is a stop followed by a start on the same service, with the same POST-only and HTML
     * or JSON settings.
     */
    private void refresh(RRequest rreq, String folderName, String serviceName, String serviceType)
            throws IOException, ServletException {
        final ImageServiceClient isClient = new ImageServiceClient(serviceName);
        RView view = AdminUtil.newAdminView(RView.appFilePath("/common/json.jsp"), "Refresh Service: " + serviceName);

        OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
        cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
        cfg.postOnly(true);
        cfg.paramsErrorMessage("Unable to perform Start Service operation");
        cfg.executionErrorMessage("Error performing Start Service operation");

        new OperationTemplate(cfg) {
            protected AGSResponse doOperation(JSONObject jsonObj) {
                try {
                    List<FQServiceName> serviceNames = new ArrayList<FQServiceName>();
                    serviceNames.add(new FQServiceName(RUtil.isEmptyString(folderName) ? "/" : folderName, serviceName, "ImageServer"));
                    // The three-second sleep runs between the stop and the start and holds the
                    // request thread. An interrupt during the sleep is reported through the
                    // HttpException path.
                    serviceMgr.stopServices(serviceNames);
                    Thread.sleep(3000);
                    serviceMgr.startServices(serviceNames);
                    return AGSResponse.newInstance(RUtil.successJson(true).toString().getBytes("utf-8"), null);
                }
                catch (Exception e) {
                    throw new HttpException(e.getMessage());
                }
            }

            protected Map<String, Object> requestAttributes(AGSResponse response) {
                return RUtil.toMap("imageServiceClient", isClient, "response", response.toResponseJson());
            }
        }.execute();
    }

    /**
     * Deletion is refused earlier with 403 when editing is disallowed, so it only gets here on
     * servers that allow edits.
     */
    private void delete(RRequest rreq, String folderName, String serviceName, String serviceType)
            throws IOException, ServletException {
        final ImageServiceClient isClient = new ImageServiceClient(serviceName);
        RView view = AdminUtil.newAdminView(RView.appFilePath("/common/json.jsp"), "Delete Service: " + serviceName);

        OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
        cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
        cfg.postOnly(true);
        cfg.paramsErrorMessage("Unable to perform delete Service operation");
        cfg.executionErrorMessage("Error performing delete Service operation");

        new OperationTemplate(cfg) {
            protected AGSResponse doOperation(JSONObject jsonObj) {
                try {
                    List<FQServiceName> serviceNames = new ArrayList<FQServiceName>();
                    serviceNames.add(new FQServiceName(RUtil.isEmptyString(folderName) ? "/" : folderName, serviceName, "ImageServer"));
                    serviceMgr.deleteServices(serviceNames);
                    return AGSResponse.newInstance(RUtil.successJson(true).toString().getBytes("utf-8"), null);
                }
                catch (Exception e) {
                    throw new HttpException(e.getMessage());
                }
            }

            protected Map<String, Object> requestAttributes(AGSResponse response) {
                return RUtil.toMap("imageServiceClient", isClient, "response", response.toResponseJson());
            }
        }.execute();
    }


    /**
     * Merges a partial JSON definition from the "updateDefinition" parameter into the service's
     * current definition and saves the result.
     */
    private void updateDefinition(RRequest rreq, String folderName, String serviceName, String serviceType)
            throws IOException, ServletException {
        final ImageServiceClient isClient = new ImageServiceClient(serviceName);
        RView view = AdminUtil.newAdminView(RView.appFilePath("/common/json.jsp"), "Update Definition: " + serviceName);

        OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
        cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
        cfg.postOnly(true);
        cfg.paramsErrorMessage("Unable to perform updateDefinition operation");
        cfg.executionErrorMessage("Error performing updateDefinition operation");

        new OperationTemplate(cfg) {
            protected AGSResponse doOperation(JSONObject jsonObj) {
                try {
                    // Convert the current service definition to org.json format
                    Service s = serviceMgr.getService(folderName, serviceName, serviceType);
                    JSONObject serviceJsonObj = RUtil.convertArcgisJSONToOrgJSON(s.toJSON(false));
                    // A missing parameter yields an empty string, which org.json cannot parse. The
                    // resulting exception is reported as an HttpException.
                    JSONObject updateJson = new JSONObject(jsonObj.optString("updateDefinition"));

                    JSONObject updatedServiceJsonObj = JSONUtil.mergeJsonOrdered(serviceJsonObj, updateJson);
                    // Merge property section separately and avoid problem of first level merging
                    if (serviceJsonObj != null && updateJson != null && updatedServiceJsonObj != null) {
                        JSONObject servicePropJsonObj = serviceJsonObj.optJSONObject("properties");
                        JSONObject updatePropJsonObj = updateJson.optJSONObject("properties");
                        JSONObject mergedPropJsonObj = JSONUtil.mergeJsonOrdered(servicePropJsonObj, updatePropJsonObj);
                        updatedServiceJsonObj.put("properties", mergedPropJsonObj);
                    }
                    // The merged org.json object is converted back to the service manager's JSON
                    // type before it is turned into a Service.
                    Service service = new Service(RUtil.convertOrgJSONToArcgisJSON(updatedServiceJsonObj), false, true);
                    // overwrite the service object type and name so it aligns with what was passed in the URI
                    service.setName(serviceName);
                    service.setType("ImageServer");
                    // Saving uses "/" for an empty folder, like the other operations.
                    serviceMgr.editService(RUtil.isEmptyString(folderName) ? "/" : folderName, service);
                    return AGSResponse.newInstance(RUtil.successJson(true).toString().getBytes("utf-8"), null);
                }
                catch (Exception e) {
                    throw new HttpException(e.getMessage());
                }
            }

            protected Map<String, Object> requestAttributes(AGSResponse response) {
                return RUtil.toMap("imageServiceClient", isClient, "response", response.toResponseJson());
            }
        }.execute();
    }

}
