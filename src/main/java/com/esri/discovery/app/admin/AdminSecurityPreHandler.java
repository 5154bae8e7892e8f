/*
 * Guards REST admin URLs before their handlers run. For matching paths it takes an admin token
 * from the token parameter, or else from the agsadmin cookie. It authenticates that token together
 * with referer and client address details and stores the resulting roles as the adminUserRoles
 * attribute. A rejected token fails with code 498, and a missing or unaccepted one with 499. Both
 * go through handleException, which returns a JSON error or redirects to the login page.
 */
package com.esri.discovery.app.admin;

import com.esri.arcgis.discovery.admin.security.RequestParams;
import com.esri.client.UserRoles;
import com.esri.client.util.ClientUtil;
import com.esri.discovery.DiscoveryException;
import com.esri.discovery.DiscoverySecurity;
import com.esri.discovery.app.security.SecurityContext;
import com.esri.discovery.app.util.DiscoveryUrlUtil;
import com.esri.rf.HttpException;
import com.esri.rf.RFormat;
import com.esri.rf.RPreHandler;
import com.esri.rf.RRequest;
import com.esri.rf.util.RUtil;
import com.esri.rf.util.ResponseWrapper;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AdminSecurityPreHandler implements RPreHandler { 

    public void preHandle(final RRequest rreq) throws IOException, ServletException {
        RUtil.logger().finest("In AdminSecurityPreHandler");
        final HttpServletRequest req = rreq.getRequest();
        String requestUri = req.getRequestURI().toLowerCase().trim();
        // The URI is lowercased before matching, and paths matching the /rest/admin/log pattern
        // skip the check entirely.
        if (requestUri.matches("(?i)(.*/rest/admin?.*)") && !requestUri.matches("(?i)(.*/rest/admin/log?.*)")) {
            RUtil.logger().finest("Applying Admin Security");
            DiscoverySecurity securityContext = SecurityContext.getSecurityContext();
            String encryptedToken = rreq.param("token");
            // A token parameter wins over the cookie even when it is empty; only an absent
            // parameter falls back to the cookie.
            encryptedToken = encryptedToken == null ? RUtil.getCookie("agsadmin", rreq.getRequest()) : encryptedToken;
            UserRoles userRoles = null;
            if (!RUtil.isEmptyString(encryptedToken)) {
                RequestParams requestParams = new RequestParams();
                String referer = RUtil.getHeaderIgnoreCase("referer", req);
                // Both header spellings are tried, since a client may send either one.
                if (RUtil.isEmptyString(referer)) {
                    referer = RUtil.getHeaderIgnoreCase("referrer", req);
                }
                requestParams.setReferer(referer);
                requestParams.setxForwardedFor(rreq.getRequest().getHeader("x-forwarded-for"));
                requestParams.setRemoteIPAddr(rreq.getRequest().getRemoteAddr());
                try {
                    userRoles = securityContext.authenticateAdmin(encryptedToken, requestParams);
                } catch (DiscoveryException e) {
                    handleException(rreq, new HttpException(498, e.getMessage(), e));
                    return;
                }
            }
            // Reached when there is no token or when authentication returns no roles. JSON clients
            // get a permission message and others a token-required message.
            if (userRoles == null) {
                if (rreq.getFormat() == RFormat.JSON) {
                    handleException(rreq, new HttpException(499, 
                        "You do not have permissions to access the REST Admin."));
                } else {
                    handleException(rreq, new HttpException(499, "Admin Token Required"));
                }
                return;
            }
            rreq.set("adminUserRoles", userRoles);
        }
    }

    private void handleException(final RRequest rreq, final HttpException he) throws ServletException, IOException {
        rreq.setRequestComplete(true);
        HttpServletRequest req = rreq.getRequest();
        HttpServletResponse res = rreq.getResponse();
        try {
            // The reset clears anything already written so that the error or redirect is the only
            // output. Failures during the reset are ignored.
            res.reset();
            RUtil.processOriginHeader(req, res);
        } catch(Exception ignore) {
        }
        // A refused admin token: its cookie is deleted here, after the reset that would drop it.
        if (he.getErrorCode() == 498) {
            RUtil.deleteCookie("agsadmin", rreq);
        }
        // JSON and image requests get the error as a JSON body and stop here; only other formats
        // are redirected.
        if (rreq.isFormatIn(RFormat.JSON, RFormat.IMAGE)) {
            RUtil.jsonObjectResponse(RUtil.errorJson(he, RRequest.getInstance(req)), req, res);
            if (res instanceof ResponseWrapper) {
                ((ResponseWrapper)res).done();
            }
            return;
        } 
        if (res.isCommitted()) {
            RUtil.logger().severe("9001$RESPONSE_ALREADY_COMMITTED");
            return;
        }
        String queryString = req.getQueryString();
        queryString = queryString != null ? "?" + queryString : "";
        String requestUri = RUtil.nonEmptyString(req.getRequestURI(), "");
        if(!ClientUtil.isEmptyString(requestUri)) {
            String xfUrlBase = req.getHeader("X-Forwarded-Url-Base");
            if(!ClientUtil.isEmptyString(xfUrlBase)) {
                // With X-Forwarded-Url-Base set to /gis, /arcgis/rest/admin becomes
                // /gis/rest/admin, so the redirect names the path the proxy exposes.
                requestUri = requestUri.replaceFirst("/?arcgis", xfUrlBase);
            }
        }
        String xForwardedHost = RUtil.nonEmptyString(req.getHeader("X-Forwarded-For"), req.getHeader("X-Forwarded-Host"));
        boolean isRequestFromReverseProxy = !RUtil.isEmptyString(xForwardedHost) ? true : false;
        if (isRequestFromReverseProxy) {
            String xfContextUrl = rreq.getDefaultWebContextUrl();
            if (!RUtil.isEmptyString(xfContextUrl)) {
                int idx = xfContextUrl.indexOf("//");
                idx = xfContextUrl.indexOf("/", idx + 2);
                if(idx > 0) {
                    requestUri = requestUri.replaceFirst("/?arcgis", xfContextUrl.substring(idx, xfContextUrl.length()));
                }
            }
        }
        // The current URL, query included, is URL-encoded into the login page's redirect
        // parameter. AdminLoginHandler checks that parameter with isLocalRedirect after sign-in.
        String redirect = RUtil.absoluteBaseUrl(rreq) + RUtil.nonEmptyString(requestUri, "") + queryString;
        rreq.getResponse().sendRedirect(RUtil.absoluteBaseUrl(rreq) + DiscoveryUrlUtil.adminLogin(rreq) 
            + "?redirect=" + RUtil.encodeUrl(redirect));
    }
}
