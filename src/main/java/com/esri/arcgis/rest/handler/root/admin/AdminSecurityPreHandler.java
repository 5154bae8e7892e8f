/*
 * Checks an admin token before admin REST requests reach their handlers. preHandle lets through
 * URIs outside the admin path and the exempted log, services, cache and bare admin-root paths. For
 * the rest, it reads the token from the "token" parameter or the "agsadmin" cookie and
 * authenticates it with the referer, forwarded-for and remote address. On success the roles are
 * stored under "adminUserRoles". Otherwise handleException writes a JSON error or redirects to the
 * admin login page with the original URL.
 */
package com.esri.arcgis.rest.handler.root.admin;

import com.esri.arcgis.discovery.admin.security.RequestParams;
import com.esri.arcgis.rest.framework.HttpException;
import com.esri.arcgis.rest.framework.RFormat;
import com.esri.arcgis.rest.framework.RPreHandler;
import com.esri.arcgis.rest.framework.RRequest;
import com.esri.arcgis.rest.framework.util.DiscoveryUrlUtil;
import com.esri.arcgis.rest.framework.util.RUtil;
import com.esri.arcgis.rest.framework.util.ResponseWrapper;
import com.esri.arcgis.rest.handler.root.security.SecurityContext;
import com.esri.arcgis.rest.server.UserRoles;
import com.esri.arcgis.rest.server.util.ClientUtil;
import com.esri.arcgis.rest.service.DiscoveryException;
import com.esri.arcgis.rest.service.DiscoverySecurity;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

public class AdminSecurityPreHandler implements RPreHandler
{

    @Override
    public void preHandle(RRequest rreq) throws IOException, ServletException {
        HttpServletRequest req = rreq.getRequest();
        String requestUri = req.getRequestURI().trim();
        if (!requestUri.matches("(?i)(.*/rest/admin?.*)")
                || (requestUri.matches("(?i)(.*/rest/admin/log?.*|.*/rest/admin/services/?.*|.*/rest/admin$|.*/rest/admin/cache.*)"))) {
            return;
        }
        DiscoverySecurity securityContext = SecurityContext.getSecurityContext();
        String encryptedToken = rreq.param("token");
        // The cookie is read only when the parameter is absent; an empty "token" parameter skips
        // the cookie and ends in the 499 branch.
        encryptedToken = encryptedToken == null ? RUtil.getCookie("agsadmin", rreq.getRequest()) : encryptedToken;
        UserRoles userRoles = null;
        if (!RUtil.isEmptyString(encryptedToken)) {
            RequestParams requestParams = new RequestParams();
            String referer = RUtil.getHeaderIgnoreCase("referer", req);
            // The header is looked up under both the "referer" and "referrer" spellings.
            if(RUtil.isEmptyString(referer)) {
                referer = RUtil.getHeaderIgnoreCase("referrer", req);
            }
            requestParams.setReferer(referer);
            requestParams.setxForwardedFor(rreq.getRequest().getHeader("x-forwarded-for"));
            requestParams.setRemoteIPAddr(rreq.getRequest().getRemoteAddr());
            try {
                userRoles = securityContext.authenticateAdmin(encryptedToken, requestParams);
            } catch (DiscoveryException e) {
                // A failed authentication gives 498, which also deletes the admin cookie in
                // handleException.
                handleException(rreq, new HttpException(498, e.getMessage(), e));
                return;
            }
        }
        // Reached when the token is missing, empty or authenticates to null roles; only the
        // message differs by format.
        if (userRoles == null) {
            if (rreq.getFormat() == RFormat.JSON) {
                handleException(rreq, new HttpException(499,"You do not have permissions to access the REST Admin."));
            }
            else {
                handleException(rreq, new HttpException(499,"Admin Token Required"));
            }
            return;
        }
        // The roles attribute is set only on success, so later code can rely on its presence.
        rreq.set("adminUserRoles", userRoles);
    }
    
    private void handleException(RRequest rreq, HttpException he)
            throws ServletException, IOException {
        rreq.setRequestComplete(true);
        HttpServletRequest req = rreq.getRequest();
        HttpServletResponse res = rreq.getResponse();
        try {
            // Clears buffered output and headers so only the error is sent; the origin headers are
            // then applied again. Failures here are ignored.
            res.reset();
            RUtil.processOriginHeader(req, res);
        }
        catch (Exception e) {
            // do nothing
        }
        // A refused admin token: its cookie is deleted here, after the reset that would drop it.
        if (he.getErrorCode() == 498) {
            RUtil.deleteAgsTokenCookie("agsadmin", rreq);
        }
        // JSON and IMAGE requests get a JSON error body, and every other format is redirected to
        // the login page.
        if (rreq.isFormatIn(RFormat.JSON, RFormat.IMAGE)) {
            RUtil.jsonObjectResponse(RUtil.errorJson(he, RRequest.getInstance(req)), req, res);
            if (res instanceof ResponseWrapper) {
                ((ResponseWrapper) res).done();
            }
        }
        else {
            // A committed response cannot be redirected, so the error is only logged.
            if (res.isCommitted()) {
                RUtil.logger().severe("9001$RESPONSE_ALREADY_COMMITTED");
                return;
            }
            String queryString = req.getQueryString();
            queryString = queryString != null ? "?" + queryString : "";
            String requestUri = RUtil.nonEmptyString(req.getRequestURI(), "");
            if (!ClientUtil.isEmptyString(requestUri)) {
                String xfUrlBase = req.getHeader("X-Forwarded-Url-Base");
                if (!ClientUtil.isEmptyString(xfUrlBase)) {
                    // For example, /arcgis/rest/admin/x with an X-Forwarded-Url-Base of /gis
                    // becomes /gis/rest/admin/x.
                    requestUri = requestUri.replaceFirst("/?arcgis", xfUrlBase);
                }
            }
            // Either forwarding header counts as a reverse proxy.
            String xForwardedHost = RUtil.nonEmptyString(req.getHeader("X-Forwarded-For"), req.getHeader("X-Forwarded-Host"));
            boolean isRequestFromReverseProxy = !RUtil.isEmptyString(xForwardedHost);
            if (isRequestFromReverseProxy) {
                String xfContextUrl = rreq.getDefaultWebContextUrl();
                if (!RUtil.isEmptyString(xfContextUrl)) {
                    int idx = xfContextUrl.indexOf("//");
                    idx = xfContextUrl.indexOf("/", idx + 2);
                    if (idx > 0) {
                        requestUri = requestUri.replaceFirst("/?arcgis", xfContextUrl.substring(idx, xfContextUrl.length()));// xfContextUrl starts with
                                                                                                                             // "/"
                    }
                }
            }
            String redirect = RUtil.absoluteBaseUrl(rreq) + RUtil.nonEmptyString(requestUri, "") + queryString;
            // The full original URL, query included, is URL-encoded into the redirect parameter of
            // the login address.
            rreq.getResponse().sendRedirect(RUtil.absoluteBaseUrl(rreq) + DiscoveryUrlUtil.adminLogin(rreq) + "?redirect=" + RUtil.encodeUrl(redirect));
        }
    }


}
