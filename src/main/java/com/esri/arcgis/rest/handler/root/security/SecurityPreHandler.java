/*
 * Checks access to REST requests before their handlers run. A request is checked when security is
 * on and its URI is in the services catalog, or in directories when directory security is enabled.
 * For such a request the code builds a WebSecurityManager from the request and response,
 * authenticates the caller, then authorizes the folder or service named in the URL. On federated
 * servers, the token and referer are put in a "requestProperties" request attribute before the
 * manager is created. Any failure goes to handleException, which marks the request complete and
 * answers with a JSON error, a status code, a login redirect or the error page.
 */
package com.esri.arcgis.rest.handler.root.security;

import com.esri.arcgis.discovery.admin.client.AdminClient;
import com.esri.arcgis.discovery.admin.client.AdminClientException;
import com.esri.arcgis.discovery.admin.security.AuthenticationMode;
import com.esri.arcgis.discovery.admin.security.Resource;
import com.esri.arcgis.discovery.security.manager.WebSecurityManager;
import com.esri.arcgis.discovery.security.manager.WebSecurityManagerException;
import com.esri.arcgis.rest.server.UserRoles;
import com.esri.arcgis.rest.server.util.ClientUtil;
import com.esri.arcgis.rest.service.DiscoverySecurity;
import com.esri.arcgis.rest.framework.DiscoveryFactory;
import com.esri.arcgis.rest.framework.util.DiscoveryUrlUtil;
import com.esri.arcgis.rest.framework.HttpException;
import com.esri.arcgis.rest.framework.RFactory;
import com.esri.arcgis.rest.framework.RFormat;
import com.esri.arcgis.rest.framework.RPreHandler;
import com.esri.arcgis.rest.framework.RRequest;
import com.esri.arcgis.rest.framework.RView;
import com.esri.arcgis.rest.framework.util.RUtil;
import com.esri.arcgis.rest.framework.util.ResponseWrapper;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

public class SecurityPreHandler implements RPreHandler {

  /**
   * Subcode put on the HttpException when authorization fails with 403; other error codes get -1.
   */
  private final int AUTH_SUBCODE = 2;

  public void preHandle(RRequest rreq) throws IOException, ServletException {
    HttpServletRequest req = rreq.getRequest();
    String requestUri = req.getRequestURI().toLowerCase().trim();

    // Matches URIs ending in "/rest" or "/rest/", or containing "/rest/services", such as
    // "/arcgis/rest/services/Hydro/Rivers/MapServer". All other URIs skip this branch.
    if (requestUri.matches("(?i)(.*/rest/?$|.*/rest/services/?.*)")) {

      final DiscoverySecurity securityContext = SecurityContext.getSecurityContext();
      if (securityContext.isSecurityEnabled()) {
        // Set before authentication, so the request is flagged as secured even when a later step
        // fails and returns early.
        rreq.setSecurityEnabled(true);

        //Authentication
        UserRoles userRoles = null;
        WebSecurityManager securityManager = null;
        try {
          // Expose the token as a request attribute for multipart requests
          if (rreq.isMultipartRequest()) {
            rreq.getRequest().setAttribute("token", rreq.param("token"));
          }

          Map<String, String> requestProperties = null;
          if (securityContext.isFederatedServer()) {
            // The token parameter wins; the agstoken cookie is used only when the parameter is
            // empty.
            String token = rreq.param("token");
            if (RUtil.isEmptyString(token)) {
              token = RUtil.getCookie("agstoken", rreq.getRequest());
            }

            // Falls back through the "referer" spelling and then the "Referrer" spelling until a
            // non-empty value is found. It may still end up null.
            String referer = rreq.getRequest().getHeader("Referer");
            if (RUtil.isEmptyString(referer)) {
              referer = rreq.getRequest().getHeader("referer");
            }
            if (RUtil.isEmptyString(referer)) {
              referer = rreq.getRequest().getHeader("Referrer");
            }

            // The same referer value is stored under three key spellings, next to the token.
            requestProperties = new HashMap<String, String>();
            requestProperties.put("token", token);
            requestProperties.put("referer", referer);
            requestProperties.put("Referer", referer);
            requestProperties.put("referrer", referer);

            rreq.getRequest().setAttribute("requestProperties", requestProperties);
          }

          securityManager = new WebSecurityManager(rreq.getRequest(), rreq.getResponse());
          // Only this branch turns the manager's own role cookie off; authorize writes the
          // AGS_ROLES cookie itself.
          securityManager.setAddRoleCookieInResponse(false);

        } catch (WebSecurityManagerException e) {
          RUtil.logger().log(Level.INFO, "9025$ERROR_INIT_WEB_SECURITY_MANAGER");

          // Here false selects the non-directory error handling: JSON, login redirect or error
          // page.
          handleException(securityContext,
            rreq,
            new HttpException(e.getErrorCode(), e.getMessage(), e),
            false);
          return;

        }
        try {
          // Authenticates using the agstoken cookie name. On failure the cookie is deleted so the
          // rejected token is removed from the client before the error is sent.
          securityManager.authenticate(new String[]{"agstoken"});

          userRoles = new UserRoles();
          userRoles.setUserName(securityManager.getUser());

        } catch (WebSecurityManagerException e) {
          RUtil.deleteCookie("agstoken", rreq);
          handleException(securityContext,
            rreq,
            new HttpException(e.getErrorCode(), e.getMessage(), e),
            false);
          return;

        }
        // Runs only after authentication succeeds. The UserRoles it fills is then stored on the
        // request as "userRoles".
        authorize(securityContext, securityManager, rreq, userRoles);
        if (userRoles != null) {
          rreq.set("userRoles", userRoles);
        }

      }

    } else if (RFactory.isDirectoriesSecurityEnabled()
      && (requestUri.matches("(?i)(.*/rest/directories/?.*)"))) {
      // Same flow as the services branch, with three differences: only the "referer" header is
      // read, the role-cookie setting is left at its default, and errors are handled in directory
      // mode.
      final DiscoverySecurity securityContext = SecurityContext.getSecurityContext();
      if (securityContext.isSecurityEnabled()) {
        rreq.setSecurityEnabled(true);

        //Authentication
        UserRoles userRoles = null;
        WebSecurityManager securityManager = null;
        try {
          // Expose the token as a request attribute for multipart requests
          if (rreq.isMultipartRequest()) {
            rreq.getRequest().setAttribute("token", rreq.param("token"));
          }

          Map<String, String> requestProperties = null;
          if (securityContext.isFederatedServer()) {
            String token = rreq.param("token");
            if (RUtil.isEmptyString(token)) {
              token = RUtil.getCookie("agstoken", rreq.getRequest());
            }

            String referer = rreq.getRequest().getHeader("referer");

            requestProperties = new HashMap<String, String>();
            requestProperties.put("token", token);
            requestProperties.put("referer", referer);
            requestProperties.put("Referer", referer);
            requestProperties.put("referrer", referer);

            rreq.getRequest().setAttribute("requestProperties", requestProperties);
          }

          securityManager = new WebSecurityManager(rreq.getRequest(), rreq.getResponse());

        } catch (WebSecurityManagerException e) {
          RUtil.logger().log(Level.INFO, "9025$ERROR_INIT_WEB_SECURITY_MANAGER");

          handleException(securityContext,
            rreq,
            new HttpException(e.getErrorCode(), e.getMessage(), e),
            true);
          return;

        }
        try {
          securityManager.authenticate(new String[]{"agstoken"});

          userRoles = new UserRoles();
          userRoles.setUserName(securityManager.getUser());

        } catch (WebSecurityManagerException e) {
          RUtil.deleteCookie("agstoken", rreq);
          handleException(securityContext,
            rreq,
            new HttpException(e.getErrorCode(), e.getMessage(), e),
            true);
          return;

        }

        // Unlike the services branch, no "userRoles" value is stored on the request here.
        authorizeDirectories(securityContext, securityManager, rreq, userRoles);

      }
    }
  }

  private void authorize(final DiscoverySecurity securityContext,
    final WebSecurityManager securityManager,
    RRequest rreq, UserRoles userRoles) throws IOException, ServletException {

    // Tokens taken from the matched URL pattern. Any of them may be null or empty, for example on
    // a bare folder listing.
    String folderName = rreq.getNamedToken("folderName");
    String serviceName = rreq.getNamedToken("serviceName");
    String serviceType = rreq.getNamedToken("serviceType");

    // Logs the caller and the requested path. For example, folder "Hydro", service "Rivers" and
    // type "MapServer" give "Hydro/Rivers/MapServer"; with an empty folder the path is
    // "Rivers/MapServer".
    if (userRoles != null
      && !RUtil.isEmptyString(userRoles.getUserName())) {
      RUtil.logger().log(Level.INFO,
        "9029$REQUESTED_USER_INFO@" + userRoles.getUserName(),
        new Object[]{userRoles.getUserName(), ((!RUtil.isEmptyString(folderName)) ? folderName + "/" : "") + serviceName + "/" + serviceType});
    } else {
      RUtil.logger().log(Level.INFO,
        "9029$REQUESTED_USER_INFO@Anonymous user",
        new Object[]{"Anonymous user", ((!RUtil.isEmptyString(folderName)) ? folderName + "/" : "") + serviceName + "/" + serviceType});
    }

    // Reverting these server types to MapServer
    if (serviceType != null
      && serviceType.matches("(?i)FeatureServer|MobileServer|NAServer|GeoenrichmentServer")) {
      serviceType = "MapServer";
    }

    try {
      // With no service type the URL names a folder, so only folder visibility is checked.
      if (RUtil.isEmptyString(serviceType)) {
        securityManager.showFolder(folderName);

      } else {
        Resource service = new Resource(folderName, ClientUtil.getTrueServiceName(serviceName), serviceType);
        securityManager.authorize(service, null);

      }
      // Roles are read after authorization and copied into userRoles only when at least one
      // exists.
      List<String> roles = securityManager.getRoles();
      if (roles != null && roles.size() > 0) {
        userRoles.setRoles(roles != null ? roles.toArray(new String[0]) : null);

        // The cookie holds the encrypted form of "user;roles". It is written only when the roles
        // did not come from the web adaptor and the encrypted text is at most 4000 characters;
        // otherwise no AGS_ROLES cookie is added.
        if (!securityManager.isRolesFromWebAdaptor()) {
          String rolesCookie = securityContext.getCryptographer().encrypt(
            userRoles.getUserName() + ";" + securityManager.getRolesAsString());
          if (rolesCookie.length() <= 4000) {
            RUtil.addCookie("AGS_ROLES", rolesCookie, 60, rreq);
          }
        }
      }
    } catch (WebSecurityManagerException e) {
      // Both the token cookie and the roles cookie are cleared, so neither is sent again with the
      // failed identity.
      RUtil.deleteCookie("agstoken", rreq);
      RUtil.deleteCookie("AGS_ROLES", rreq);

      handleException(securityContext,
        rreq,
        new HttpException(e.getErrorCode(), (e.getErrorCode() == 403) ? AUTH_SUBCODE : -1, e.getMessage(), e),
        false);
      return;
    }

  }

  private void handleException(final DiscoverySecurity securityContext,
    RRequest rreq, HttpException he, boolean authorizingDirectories) throws ServletException, IOException {
    // Marks the request complete before any error output is written.
    rreq.setRequestComplete(true);

    HttpServletRequest req = rreq.getRequest();
    HttpServletResponse res = rreq.getResponse();
    try {
      // Reset discards buffered headers and body, so the origin headers are applied again
      // afterwards. An exception here, for example on an already committed response, is ignored.
      res.reset();
      RUtil.processOriginHeader(req, res);
    } catch (Exception ignore) {
    }

    boolean returnJson = false;
    // Layer-format requests get JSON errors only under portal-token authentication.
    if (rreq.isFormatIn(RFormat.LAYER)
      && securityContext.getAuthMode() == AuthenticationMode.ARCGIS_PORTAL_TOKEN) {
      returnJson = true;
    }

    // JSON and image requests always get a JSON error body, whether or not directories are being
    // authorized.
    if (rreq.isFormatIn(RFormat.JSON, RFormat.IMAGE) || returnJson) {
      RUtil.jsonObjectResponse(RUtil.errorJson(he, RRequest.getInstance(req)), req, res);
      if (res instanceof ResponseWrapper) {
        ((ResponseWrapper) res).done();
      }

    } else if (authorizingDirectories) {
      // In directory mode only the status and the "exception" attribute are set; nothing is
      // forwarded or redirected.
      res.setStatus(he.getErrorCode());
      req.setAttribute("exception", he);
      if (res instanceof ResponseWrapper) {
        ((ResponseWrapper) res).done();
      }

    } else {
      // A committed response can no longer be redirected or forwarded, so the error is only
      // logged.
      if (res.isCommitted()) {
        RUtil.logger().severe("9001$RESPONSE_ALREADY_COMMITTED");
        return;
      }

      if (securityContext.getAuthMode() == AuthenticationMode.ARCGIS_TOKEN
        || securityContext.getAuthMode() == AuthenticationMode.ARCGIS_PORTAL_TOKEN) {

        // The original query string is kept, with a leading "?", so the redirect returns the user
        // to the same request.
        String queryString = req.getQueryString();
        queryString = queryString != null
          ? "?" + queryString
          : "";
        String requestUri = RUtil.nonEmptyString(req.getRequestURI(), "");
        if (!ClientUtil.isEmptyString(requestUri)) {
          String xfUrlBase = req.getHeader("X-Forwarded-Url-Base");
          if (!ClientUtil.isEmptyString(xfUrlBase)) {
            // Replaces the first "arcgis" segment with the forwarded base. For example
            // "/arcgis/rest/services" with header "/gis" becomes "/gis/rest/services".
            requestUri = requestUri.replaceFirst("/?arcgis", xfUrlBase);
          }
        }

        String xForwardedHost = RUtil.nonEmptyString(
          req.getHeader("X-Forwarded-For"),
          req.getHeader("X-Forwarded-Host")
        );
        // A value in either forwarding header marks the request as coming through a reverse proxy.
        boolean isRequestFromReverseProxy = !RUtil.isEmptyString(xForwardedHost);

        if (isRequestFromReverseProxy) {
          // Behind a reverse proxy, take the context path from the default web context URL
          String xfContextUrl = rreq.getDefaultWebContextUrl();
          if (!RUtil.isEmptyString(xfContextUrl)) {
            int idx = xfContextUrl.indexOf("//");
            idx = xfContextUrl.indexOf("/", idx + 2);
            if (idx > 0) {
              requestUri = requestUri.replaceFirst("/?arcgis", xfContextUrl.substring(idx, xfContextUrl.length()));
            }
          }
        }
        // The redirect is built from the absolute base URL, the rewritten URI and the original
        // query string, and is URL-encoded as the login page's redirect parameter.
        String redirect = RUtil.absoluteBaseUrl(rreq) + RUtil.nonEmptyString(requestUri, "") + queryString;
        rreq.getResponse().sendRedirect(
          DiscoveryUrlUtil.login(rreq, (securityContext.getAuthMode() != AuthenticationMode.ARCGIS_PORTAL_TOKEN))
          + "?redirect=" + RUtil.encodeUrl(redirect)
        );

      } else {
        // For other authentication modes the status and exception are exposed to the error page.
        res.setStatus(he.getErrorCode());
        req.setAttribute("exception", he);
        Throwable e = he.getCause();
        // When the failure wraps a deeper cause, that cause's message is added as an error message
        // shown to the user.
        if (e != null && e instanceof WebSecurityManagerException
          && e.getCause() != null) {
          rreq.addErrorMessage(e.getCause().getMessage());
        }
        req.getRequestDispatcher(RView.frameworkFilePath("/common/error.jsp")).forward(req, res);
        if (res instanceof ResponseWrapper) {
          ((ResponseWrapper) res).done();
        }
      }
    }
  }

  private void authorizeDirectories(final DiscoverySecurity securityContext,
    final WebSecurityManager securityManager,
    RRequest rreq, UserRoles userRoles) throws IOException, ServletException {

    String folderName = rreq.getNamedToken("folderName");
    String serviceName = rreq.getNamedToken("serviceName");
    String serviceType = rreq.getNamedToken("serviceType");

    // Same MapServer mapping as in authorize.
    if (serviceType != null
      && (serviceType.matches("(?i)FeatureServer|MobileServer|NAServer|GeoenrichmentServer"))) {
      serviceType = "MapServer";
    }

    Resource service = null;
    try {
      if (RUtil.isEmptyString(serviceType)) {
        securityManager.showFolder(folderName);

      } else {
        // An all-lowercase type, such as "mapserver", is looked up through the admin client. A
        // mixed-case type, such as "MapServer", builds the Resource directly.
        if (!RUtil.isEmptyString(serviceType)
          && serviceType.equals(serviceType.toLowerCase())) {
          try {
            AdminClient adminClient = DiscoveryFactory.getConnector().getAdminClient();
            service = adminClient.findResource(folderName, serviceName, serviceType);
          } catch (AdminClientException e1) {
          }
        } else {
          service = new Resource(folderName, ClientUtil.getTrueServiceName(serviceName), serviceType);
        }
        securityManager.authorize(service, null);
      }
    } catch (WebSecurityManagerException e) {
      RUtil.deleteCookie("agstoken", rreq);
      // Passing true makes non-JSON failures return a bare status instead of a redirect or the
      // error page.
      handleException(securityContext,
        rreq,
        new HttpException(e.getErrorCode(), (e.getErrorCode() == 403) ? AUTH_SUBCODE : -1, e.getMessage(), e),
        true);
      return;
    }

  }
}
