/*
 * Entry point for every REST HTTP request. Tile requests are tried first; everything else is
 * wrapped, turned into an `RRequest` that supplies an `RHandler`, run through the registered
 * `RPreHandler`s and then the handler, and finished with `done()`. Any throwable is turned into an
 * `HttpException` and answered either as a JSON error or by forwarding to an error JSP. Each
 * request also updates service-usage metrics and writes a usage stat, and the thread-local user
 * and log context are cleared afterwards. `init` reads the init parameters, runs service-loaded
 * init handlers, looks up the admin user and sets up metrics when the site is ready.
 */
package com.esri.arcgis.rest.framework;

import com.esri.arcgis.discovery.GISServiceTypes;
import com.esri.arcgis.discovery.admin.InvalidSiteException;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.client.AdminClient;
import com.esri.arcgis.discovery.admin.client.AdminClientException;
import com.esri.arcgis.discovery.admin.services.util.ServiceUtil;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.logging.LogCode;
import com.esri.arcgis.discovery.logging.LogContext;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.logging.UserContext;
import com.esri.arcgis.discovery.statistics.StatLogCode;
import com.esri.arcgis.discovery.util.ExceptionUtil;
import com.esri.arcgis.discovery.util.PathFinder;
import com.esri.arcgis.discovery.util.ServiceNameBuilder;
import com.esri.arcgis.discovery.util.StringUtil;
import com.esri.arcgis.observability.monitoring.prometheus.metrics.Metric;
import com.esri.arcgis.observability.monitoring.prometheus.metrics.MetricAPIType;
import com.esri.arcgis.observability.monitoring.prometheus.monitors.MetricsManager;
import com.esri.arcgis.observability.monitoring.prometheus.monitors.ServiceUsageMetrics;
import com.esri.arcgis.rest.framework.util.RUtil;
import com.esri.arcgis.rest.framework.util.RequestWrapper;
import com.esri.arcgis.rest.framework.util.ResponseWrapper;
import com.esri.arcgis.rest.server.UserRoles;
import com.esri.arcgis.rest.server.util.ClientUtil;

import jakarta.servlet.ServletConfig;
import jakarta.servlet.ServletContext;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.logging.Level;

import org.apache.commons.lang3.StringUtils;

// Main REST Servlet
public class RServlet extends HttpServlet { 
    /**
     * Shared logger used for per-request timing entries, service-usage stats and the admin-user
     * lookup failure.
     */
    private final static Logger serviceLogger = LoggerFactory.getRestLogger(PathFinder.getDefaultLogHomeDir(), PathFinder.getEtcDir(false), PathFinder.getDefaultStatsDir());
    private static final long serialVersionUID = 1L;
    private final static String COMPONENT_NAME = "ArcGIS_Server";
    /**
     * Static, so it is shared by all instances; `initServiceUsageMetrics` fills it from the portal
     * properties and it becomes the server-id metric label.
     */
    private static String SERVER_ID = "";
    /**
     * Passed to every `RequestWrapper`; `init` sets it from an init parameter or from the
     * container's server info.
     */
    private boolean applyUriEncoding = false;
    private boolean logTime = false;
    private ServletContext context; 
    /**
     * Requests made by this user are left out of usage stats. When the lookup fails it stays null,
     * `equalsIgnoreCase(null)` is false, and no user is left out.
     */
    private static String adminUser;
    /**
     * Stays null until `initServiceUsageMetrics` succeeds; the counter and observation helpers
     * retry initialization while it is null.
     */
    private ServiceUsageMetrics metrics;
    /**
     * While false, `getMetricLabelValues` returns null for every request.
     */
    private boolean isMetricsEnabled = false;
    /**
     * No shown code changes it, so the pod label is always "".
     */
    private String podName = "";
    
    @Override
    protected void service(HttpServletRequest req, HttpServletResponse res)
            throws ServletException, IOException {
       // Handle tile request if it is
        if (TileHandler.handleTileRequest(req, res)) {
            return;
        }       
        
        // Start time, used for the optional timing log and the response-time metric.
        long start = System.currentTimeMillis();
        // Stays null if wrapping or `newInstance` fails. The metric labels are then null, and the
        // failure this causes in `logServiceUsage` is swallowed there.
        RRequest rreq = null;
        try {
            // The UTF-8 default is applied only when the client declared no encoding, and it must
            // be set before any parameter is read.
            if (RUtil.isEmptyString(req.getCharacterEncoding()))
                req.setCharacterEncoding("UTF-8");
            //protect Servlet container special handling
            RequestWrapper reqWrapper = new RequestWrapper(req, applyUriEncoding);
            ResponseWrapper resWrapper = new ResponseWrapper(reqWrapper, res);
            // From here on, including in `handleException`, the wrappers stand in for the
            // container's objects.
            req = reqWrapper;
            res = resWrapper;  
            
            logRequest(req);
            
            rreq =  RRequest.newInstance(req, res, context);
            
            // OPTIONS requests leave before `done()` and before the success counter, but `finally`
            // still counts them in `REQUESTS`.
            if (rreq.isOptionsMethod()) {
                // OPTIONS requests need no further handling
                return;
            }
            
            rreq.throwHEIfHTMLandSdDisabled();
            
            // Any exception from the GET/POST check is discarded, and `checkHEADRequest` on the
            // wrapped request runs instead. That check decides whether other methods go on.
            try {
                rreq.throwHEIfNotGetorPost();
            } catch (Exception ignoreHeadReq) {
                rreq.checkHEADRequest(reqWrapper);
            }
            
            RHandler handler = rreq.getHandler();

            // A null handler means either the parser has already written the answer, which is then
            // finished, or the resource is refused with 403.
            if (handler == null && rreq.isRequestComplete()) {
                // the parser answered already (e.g. 304 on a matching ETag)
                resWrapper.done();
                return;
            }
            if ( handler == null) {
                RUtil.logger().log(Level.INFO, "RHandler is null, Access to this resource is not allowed");   
                RUtil.logger().log(Level.FINE, "Request uri " + req.getRequestURI());
               throw new HttpException(403, "Access to this resource is not allowed");
            }
           
            // Pre-handlers run in list order, and an exception from any of them skips the rest and
            // the handler.
            List<RPreHandler> preHandlers = RFactory.getPreHandlers();
            if (!preHandlers.isEmpty()) {
                for (RPreHandler preHandler: preHandlers) {
                    preHandler.preHandle(rreq);
                }
            }
            if (!rreq.isRequestComplete()) {//can be completed by pre-Handler
                // Throw invalid URL HttpException if needed;
                rreq.throwInvalidUrlHE(handler == null);

                handler.service(rreq);
            }
            // `done()` runs whether the handler or a pre-handler completed the request, and the
            // success counter is bumped only after it returns.
            resWrapper.done();
            incrementCounter(Metric.REQUESTS_SUCCEEDED, getMetricLabelValues(rreq));
            if (logTime) {
                serviceLogger.log(com.esri.arcgis.discovery.logging.Level.INFO, new LogCode.DebugLogCode(req.getRequestURI()), (System.currentTimeMillis()-start), null);
            }
        } catch (Throwable e) {
            // Catching `Throwable` means errors as well as exceptions are counted as failures and
            // answered through `handleException`.
            incrementCounter(Metric.REQUESTS_FAILED, getMetricLabelValues(rreq));
            handleException(e, req, res);
        } finally {
            // Runs for success and failure alike, so `REQUESTS` counts both. Response time is in
            // seconds, for example 1250 ms gives 1.25.
            String[] metricLabelValues = getMetricLabelValues(rreq);
            incrementCounter(Metric.REQUESTS, metricLabelValues);
            double processingTimeSeconds = ((double)System.currentTimeMillis() - start) / 1000;
            recordObservation(Metric.REQUESTS_RESPONSE_TIME_SECONDS, metricLabelValues, processingTimeSeconds);

            logServiceUsage(rreq);
            //clean the threadlocal
            UserContext.clearUserName();
            LogContext.clearAll();
        }
    }

    /**
     * Retries lazy initialization on every call while `metrics` is null, and silently skips the
     * update if it is still null.
     */
    private void incrementCounter(Metric metric, String[] labelValues) {
        if (metrics == null) {
            initServiceUsageMetrics();
        }
        if (metrics != null) {
            metrics.incrementCounter(metric, labelValues);
        }
    }

    private void recordObservation(Metric metric, String[] labelValues, double value) {
        if (metrics == null) {
            initServiceUsageMetrics(); 
        }
        if (metrics != null) {
            metrics.recordObservation(metric, labelValues, value);
        }
    }

    /**
     * Builds the 11 label values in this order: component, server id, app type, node, pod, API
     * type, folder, service, service type, operation and user. It returns null when there is no
     * request, metrics are off, the request names no service, or label collection fails.
     */
    private String[] getMetricLabelValues(RRequest rreq) {
        try {
            if (null == rreq || !isMetricsEnabled) {
                return null;
            }
            String serviceName = rreq.getNamedToken("serviceName");
            // Only collect request metrics only for service request
            if (serviceName == null || serviceName.isEmpty()) {
                return null;
                            }

            String folderName = rreq.getNamedToken("folderName");
            // The folder is added unless the service name already starts with it, compared
            // case-insensitively. For example, folder "Maps" and service "Roads" give
            // "Maps/Roads", while service "maps/Roads" is kept as is.
            if (!StringUtils.isBlank(folderName) && !folderName.equals("/") && !serviceName.toLowerCase().startsWith(folderName.toLowerCase() + '/')) {
                serviceName = folderName + "/" + serviceName;
            }

            String serviceType = rreq.getNamedToken("serviceType");
            String operation = rreq.getNamedToken("operation");
            // GP requests with no operation token are named by their tokens: a result parameter
            // gives "getJobResult", a job id without an input parameter gives "getJobStatus", and
            // anything else leaves the operation blank.
            if (serviceType != null && serviceType.equalsIgnoreCase(GISServiceTypes.GPServer.toString())
                        && operation == null) {
                if (rreq.getNamedToken("gpResultParamName") != null) {
                    operation = "getJobResult";
                } else if (rreq.getNamedToken("jobId") != null && rreq.getNamedToken("gpInputParamName") == null) {
                    operation = "getJobStatus";
                }
            }
            String apiType = MetricAPIType.SERVICE.toString();
            String appType = "";
            String username = "";
            String nodeName = "";
            // A failure here leaves the remaining user, app and node labels at "" instead of
            // dropping the whole label set.
            try {
                UserRoles userRoles = (UserRoles) rreq.get("userRoles");
                if (userRoles != null) {
                    username = userRoles.getUserName();
                    String tokenUsername = userRoles.getFullUsername();
                    appType = ClientUtil.getAppIdInUsername(tokenUsername);
                                    }
                // The node label is the host taken from the full request URL.
                nodeName = RUtil.getHostNameFromURL(rreq.getRequest().getRequestURL().toString(), false);
            } catch (Exception ignore) {
                        }
            appType = appType == null ? "" : appType;
            String[] labelValues = new String[] { COMPONENT_NAME, SERVER_ID, appType, nodeName, podName, apiType,
                                    (folderName == null ? "" : folderName), (serviceName == null ? "" : serviceName),
                                    (serviceType == null ? "" : serviceType), (operation == null ? "" : operation),
                                    (username == null ? "" : username) };
            return labelValues;
        } catch (Exception e) {
            RUtil.logger().log(Level.WARNING, "Exception collecting metric labels", e);
            }
        return null;
        }

    /**
     * Writes one `SERVICE_USED` stat per service request, with the user defaulting to "anonymous".
     * Requests without a service name or type, requests by the admin user, and names that build to
     * an empty fully qualified name are skipped. Every exception is swallowed so usage logging
     * cannot fail the request.
     */
    private void logServiceUsage(RRequest rreq) {
        try {
            String folderName = rreq.getNamedToken("folderName");
            String serviceName = rreq.getNamedToken("serviceName");
            String serviceType = rreq.getNamedToken("serviceType");
            String userName = !StringUtil.isEmpty(rreq.getUserName()) ? rreq.getUserName() : "anonymous";

            // ignore non service requests and requests from internal admin account
            if (serviceName != null && serviceType != null  && !userName.equalsIgnoreCase(adminUser)) {
                String fqsn = ServiceNameBuilder.splitServiceNameAndBuildFQServiceName(folderName, serviceName, serviceType);
                if (!StringUtil.isEmpty(fqsn)) {
                    serviceLogger.stat(StatLogCode.SERVICE_USED, fqsn, userName);
                }
            }
        } catch (Exception e) {
            //ignore errors
        }
    }

    private void handleException(Throwable e, HttpServletRequest req,
            HttpServletResponse res) throws ServletException, IOException {
        try {
            // Resetting discards any partial output before the error is written, and the CORS
            // origin header is then applied again. A reset on a committed response throws and is
            // ignored.
            res.reset();
            RUtil.processOriginHeader(req, res); // for CORS
        } catch (Exception e1) {
           //ignore
        }
        HttpException he = null;
        // Any other throwable becomes a 500 carrying its message. An `InvalidSiteException` or
        // `NumberFormatException` anywhere in the cause chain is logged only at FINEST; everything
        // else is logged as a warning.
        if (e instanceof HttpException) {
            he = (HttpException)e;
        } else {
            // InvalidSiteException or NumberFormatException (or as cause) is logged at finest level only
            if ((ExceptionUtil.contains(e, InvalidSiteException.class) ||
                    ExceptionUtil.contains(e, NumberFormatException.class))) {
                RUtil.logger().log(Level.FINEST, "9003$UNABLE_TO_PROCESS_REQUEST", e);                
            } else {
                RUtil.logger().log(Level.WARNING, "9003$UNABLE_TO_PROCESS_REQUEST", e);                
            }            
            he = new HttpException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage(), e);
        }
        // The format is looked up by parameter name ignoring case, and the request's own
        // `param("f")` is used as a fallback.
        String f = RUtil.getParamIgnoreCase("f", req);

        if (RUtil.isEmptyString(f)) { //try to recover nicely
            f = RRequest.getInstance(req).param("f");
        }  

       // Headers carried by the exception are added after the reset, so they survive into the
       // error response.
       if (he.getHeaders() != null ) { //apply response headers from exception
           for (Map.Entry<String, Object> header: he.getHeaders().entrySet()) {
               res.addHeader(header.getKey(), String.valueOf(header.getValue()));
           }
       }     

        // The json, pjson and pbf formats all get a JSON error body, and this branch runs before
        // the committed check.
        if (f != null && ("json".equalsIgnoreCase(f) || "pjson".equalsIgnoreCase(f) || "pbf".equalsIgnoreCase(f))) {
            RUtil.jsonObjectResponse(RUtil.errorJson(he, RRequest.getInstance(req)), req, res);
            if (res instanceof ResponseWrapper)
                ((ResponseWrapper)res).done();
            
            return;
        }
        else if (res.isCommitted()) {
            RUtil.logger().severe("9001$RESPONSE_ALREADY_COMMITTED");           
            if (e instanceof HttpException) {
                RUtil.logger().log(Level.SEVERE, "9002$EXCEPTION_AFTER_RESPONSE_COMMITTED", e);
            }            
        } else {
            // For every other format the status comes from the exception, which is handed to
            // /www/framework/common/error.jsp through the "exception" request attribute.
            res.setStatus(he.getErrorCode());
            req.setAttribute("exception", he);
            req.getRequestDispatcher(RView.frameworkFilePath("/common/error.jsp")).forward(req, res);
            if (res instanceof ResponseWrapper)
                ((ResponseWrapper)res).done();            
        }
    }    
    
    /**
     * Does nothing unless INFO is loggable, and skips health-check URIs. The URI is added only at
     * CONFIG, and the line is written at FINEST, so it shows only when FINEST is enabled.
     */
    private void logRequest(HttpServletRequest req) {
        java.util.logging.Logger logger = RUtil.logger();
        if (!logger.isLoggable(Level.INFO)) {
            return;
        }
        
        if (req.getRequestURI().trim().toLowerCase().endsWith("rest/info/healthcheck")) {
            return;
        }        
        
        StringBuilder sb = new StringBuilder();
        sb.append("---- Remote addr=" + req.getRemoteAddr());
        
        if (logger.isLoggable(Level.CONFIG)) {
            sb.append("\nRequest URI: " + req.getRequestURI());
        }
        RUtil.logger().finest(sb.toString());
    }
    
    @Override

    public void init(ServletConfig config) throws ServletException {
        // `super.init` must run first so the inherited config and `log` calls work.
        super.init(config);
        context = config.getServletContext(); //cache servlet context
        // A non-empty "applyUriEncoding" parameter decides the value. Without it, Tomcat turns
        // encoding on, WebLogic and WebSphere turn it off, and other servers keep the default of
        // false.
        String applyUriEncodingParam = config.getInitParameter("applyUriEncoding");
        if (applyUriEncodingParam != null && applyUriEncodingParam.length() > 0) {
            try {
                applyUriEncoding = Boolean.parseBoolean(applyUriEncodingParam.trim()); 
            } catch (Exception e) {
                //ignore--leave applyUriEncoding to default
            }            
        } else {
            String sinfo = context.getServerInfo();
            // A null server info returns from `init` at once, skipping the logTime setting, the
            // init handlers, the admin-user lookup and metrics setup.
            if (sinfo == null)
                return;
            sinfo = StringUtil.normalize(sinfo.toLowerCase(), StringUtil.LOWER);
            if (sinfo.contains("tomcat")) {
                applyUriEncoding = true;
            } else if (sinfo.contains("weblogic") || sinfo.contains("websphere")) {
                applyUriEncoding = false;
            }
        }        
        
        String logTimeParam = config.getInitParameter("logTime");
        if (!RUtil.isEmptyString(logTimeParam)) {
            try {
                logTime = Boolean.parseBoolean(logTimeParam.trim());
            } catch (Exception e) {
                //ignore--leave to default
            }
        }
        
        // Init handlers run in the order `ServiceLoader` finds them. An exception from one stops
        // the rest and also skips the admin-user lookup, since both share this try.
        try {
            ServiceLoader<RServletInitHandler> loader = ServiceLoader.load(RServletInitHandler.class);            
            for (RServletInitHandler handler: loader) {
                handler.init(config);
            }
            adminUser = getAdminUser();
        } catch (Exception ignore) {
            // ignore
        }
        
        SiteManager siteManager = SiteManager.getInstance();
        
        // Metrics are not set up while the site is not ready or an upgrade is in progress; the
        // first request that records a metric tries again.
        if (!siteManager.isSiteReady() || SiteManager.UpgradeStatus.IN_PROGRESS.equals(siteManager.getUpgradeStatus())) {
            return;
        }
        
        initServiceUsageMetrics();
    }
    
    /**
     * Reads "AdminUser" from the server environment properties, and returns null after a debug log
     * if the admin client fails.
     */
    private static String getAdminUser() {
        try {
            AdminClient adminClient = new AdminClient();
            Map<String, String> env = adminClient.getServerEnvironmentProperties();
            return env.get("AdminUser");
        } catch (AdminClientException e) {
            serviceLogger.log(com.esri.arcgis.discovery.logging.Level.DEBUG, new LogCode.DebugLogCode("Failed to get admin user"), e);
            return null;
        }
    }

    /**
     * Sets the shared server id from the portal's "serverId" (default ""), reads whether metrics
     * are enabled, and takes the usage metrics from the `MetricsManager`. Failures only go to the
     * servlet log and leave `metrics` null.
     */
    private void initServiceUsageMetrics() {
        try {
            ConfigStore configStore = SiteManager.getInstance().getConfigStore(); 
            JSONObject portalProperties = configStore.getSecurityConfig().getPortalProperties();
            SERVER_ID = portalProperties != null ? portalProperties.optString("serverId", "") : "";
            isMetricsEnabled = ServiceUtil.isMetricsEnabled();
            MetricsManager mm = MetricsManager.getInstance(COMPONENT_NAME, SERVER_ID, isMetricsEnabled, null);
            metrics = mm.getServiceUsageMetrics();
            if (metrics == null) {
                log("Error initializing ServiceUsageMetrics");
            }            
        } catch (Exception e) {
            log("Error initializing ServiceUsageMetrics", e);
        }
    }

}
