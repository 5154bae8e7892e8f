/*
 * Handles admin sign-in for JSON requests. The operation checks the username and password, and on
 * success it stores a new admin token in the request attribute admin.token. handleResponse then
 * reads that attribute to decide the outcome. A token leads to an HttpOnly agsadmin cookie and a
 * redirect to a local target, while no token re-renders the login page with an error.
 * isLocalRedirect limits where that redirect may point.
 */
package com.esri.discovery.app.admin;

import com.esri.arcgis.discovery.admin.security.TokenParams;
import com.esri.arcgis.discovery.admin.store.ConfigStoreFactory;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.client.AGSResponse;
import com.esri.client.app.templates.OperationTemplate;
import com.esri.discovery.DiscoveryException;
import com.esri.discovery.DiscoverySecurity;
import com.esri.discovery.app.security.SecurityContext;
import com.esri.discovery.app.util.DiscoveryUrlUtil;
import com.esri.rf.RFormat;
import com.esri.rf.RHandler;
import com.esri.rf.RRequest;
import com.esri.rf.RView;
import com.esri.rf.util.RUtil;

import java.io.IOException;
import java.util.Map;
import java.util.logging.Level;

import javax.servlet.ServletException;
import javax.servlet.http.Cookie;

public class AdminLoginHandler implements RHandler {

    public void service(final RRequest rreq) throws IOException, ServletException {
        adminLogin(rreq);
    }

    private void adminLogin(final RRequest rreq) throws IOException, ServletException {
        RUtil.logger().finest("In admin login");
        RView view = AdminUtil.newAdminView(RView.appFilePath("/admin/adminLogin.jsp"), 
            "ArcGIS Server REST Admin Login");
        OperationTemplate.Config ocfg = new OperationTemplate.Config(rreq, view);
        ocfg.supportedFormats(RFormat.JSON);

        if (rreq.getFormat() != RFormat.JSON) {
            view = AdminUtil.newAdminView(RView.appFilePath("/admin/adminError.jsp"), "ArcGIS REST Admin");
            rreq.forward(view);
            return;
        }

        (new OperationTemplate(ocfg) {
            protected AGSResponse doOperation(final JSONObject params) {
                String username = params.optString("username");
                String password = params.optString("password");

                TokenParams tokenParams = new TokenParams();
                tokenParams.setUsername(username);
                tokenParams.setPassword(password);

                DiscoverySecurity securityContext = SecurityContext.getSecurityContext();
                // A failed check or a DiscoveryException leaves admin.token unset. The exception
                // is logged at FINEST only, so the caller sees the same invalid-login page in both
                // cases.
                try {
                    boolean isValidUser = securityContext.validateUser(username, password);
                    if (isValidUser) {
                        String token = securityContext.generateAdminToken(tokenParams);
                        rreq.set("admin.token", token);
                    }
                } catch (DiscoveryException e) {
                    RUtil.logger().log(Level.FINEST, "Invalid credentials", e);
                }

                return null;
            }
            
            // Only the presence of both keys is checked here; their values may still be empty.
            protected void paramsCheck(final JSONObject params) {
                if (!params.has("username") || !params.has("password")) {
                    rreq.addErrorMessage("username | password required.");
                }
            }

            protected void handleResponse(final AGSResponse response) throws ServletException, IOException {
                String token = (String)rreq.get("admin.token");
                String baseUrl = RUtil.absoluteBaseUrl(rreq);
                String requested = rreq.param("redirect");
                // A missing redirect parameter, or one that isLocalRedirect rejects, falls back to
                // the admin home under the absolute base URL.
                String redirect = RUtil.isEmptyString(requested) || !isLocalRedirect(requested, baseUrl)
                                    ? baseUrl + DiscoveryUrlUtil.admin(rreq) : requested;
                                    
                if (token != null) {
                    Cookie cookie = new Cookie("agsadmin", token);
                    // Scoping the cookie to the app base path lets the admin security pre-handler
                    // read it on later admin requests.
                    cookie.setPath(RUtil.baseUrl(rreq));
                    // Cookie lifetime is in seconds while shortTimeout is in minutes, so "30"
                    // gives 1800. An empty value gives 60 minutes, which is 3600, and an
                    // unreadable store or a non-numeric value keeps the 3600 default.
                    int sTimeout = 3600;
                    try {
                        String shortTimeout = ConfigStoreFactory.getConfigStore().getTokenManagerConfig().getProperty("shortTimeout");
                        sTimeout = (RUtil.isEmptyString(shortTimeout) ? 60 : Integer.parseInt(shortTimeout)) * 60;
                    } catch(Exception ignore)  {
                    } 
                    cookie.setMaxAge(sTimeout);
                    cookie.setHttpOnly(true);
                    rreq.getResponse().addCookie(cookie);
                    rreq.getResponse().sendRedirect(redirect);
                } else {
                    rreq.set("error", "invalid login");
                    rreq.addErrorMessage("Invalid Username or Password");
                    RView view = AdminUtil.newAdminView(RView.appFilePath("/admin/adminLogin.jsp"), 
                        "ArcGIS Server REST Admin Login");
                    rreq.forward(view);
                }
            }

            protected Map<String, Object> requestAttributes(final AGSResponse response) {
                return null;
            }
        }).execute();
    }

    private static boolean isLocalRedirect(final String redirect, final String baseUrl) {
        if (redirect.startsWith("/")) {
            return !redirect.startsWith("//") && !redirect.startsWith("/\\");
        }
        if (RUtil.isEmptyString(baseUrl) || !redirect.regionMatches(true, 0, baseUrl, 0, baseUrl.length())) {
            return false;
        }
        if (baseUrl.endsWith("/") || redirect.length() == baseUrl.length()) {
            return true;
        }
        char next = redirect.charAt(baseUrl.length());
        return next == '/' || next == '?' || next == '#';
    }
    
}
