/*
 * Answers a request for the calling user's own identity, as HTML through a JSP or as JSON. The
 * handler first checks that the site is ready, then runs an anonymous static-resource template.
 * That template authenticates from a token parameter or cookie and returns a "user" object holding
 * the username, roles and privilege. A per-request admin operation context is registered before
 * authentication and removed in a finally block. Authentication or role lookup failures yield an
 * empty user object rather than an error.
 */
package com.esri.arcgis.rest.handler.root.self;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AdminOperationContext;
import com.esri.arcgis.discovery.admin.AdminOperationContextManager;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.security.AGSSecurityException;
import com.esri.arcgis.discovery.admin.security.Privilege;
import com.esri.arcgis.discovery.admin.security.RoleStore;
import com.esri.arcgis.discovery.admin.security.SiteSecurityManager;
import com.esri.arcgis.discovery.security.manager.WebSecurityManager;
import com.esri.arcgis.discovery.security.manager.WebSecurityManagerException;
import com.esri.arcgis.rest.framework.HttpException;
import com.esri.arcgis.rest.framework.RFormat;
import com.esri.arcgis.rest.framework.RHandler;
import com.esri.arcgis.rest.framework.RRequest;
import com.esri.arcgis.rest.framework.RView;
import com.esri.arcgis.rest.framework.util.RUtil;
import com.esri.arcgis.rest.handler.templates.StaticResourceTemplate;

import jakarta.servlet.ServletException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class SelfHandler implements RHandler {

    /**
     * Delegates to self, which does the whole job.
     */
    public void service(final RRequest rreq) throws IOException, ServletException {
        self(rreq);
    }

    /**
     * A site that is not ready yields HTTP 500 before any view or authentication work is done.
     */
    private void self(final RRequest rreq) throws ServletException, IOException {
        // Check if the Site is ready yet
        if (!SiteManager.getInstance().isSiteReady())
            throw new HttpException(500, "ArcGIS server site is not ready yet");

        RView view = RView.newInstanceWithDefaultJsonUrl(RView.appFilePath("/self/selfInfo.jsp"), "Self");
        final StaticResourceTemplate.Config cfg = new StaticResourceTemplate.Config(rreq, view);
        cfg
                .supportedFormats(RFormat.HTML, RFormat.JSON);

        // The template calls doResource for the JSON body, and requestAttributes exposes that body
        // to the JSP under the attribute name "self".
        new StaticResourceTemplate(cfg) {
            @Override
            protected Map<String, Object> requestAttributes(JSONObject response) {
                return RUtil.toMap("self", response);
            }

            @Override
            protected JSONObject doResource() {
            	try {
            		JSONObject selfInfo = new JSONObject();
                    String TOKEN_COOKIE_NAME = "agstoken";
                    // A non-null token parameter decides which authenticate overload runs below.
                    String tokenStr = rreq.param("token");
                    // The context carries the token and both spellings of the referer header,
                    // copying each only when present.
                    AdminOperationContext ctx = new AdminOperationContext();
                    if (tokenStr != null) {
                        ctx.setRequestProperty("token", tokenStr);
                    }
                    if (rreq.getRequest().getHeader("referer") != null)
                        ctx.setRequestProperty("referer", rreq.getRequest().getHeader("referer"));
                    if (rreq.getRequest().getHeader("referrer") != null)
                        ctx.setRequestProperty("referrer", rreq.getRequest().getHeader("referrer"));
                    // Every return path below, including the early empty-user ones, passes through
                    // the finally block that unregisters this context.
                    AdminOperationContextManager.registerContext(ctx);
                    WebSecurityManager webSecurityManager = null;
                    try {
                        // With a token parameter, authenticate() is called. Without one, for
                        // example a browser sending only the agstoken cookie,
                        // authenticate("agstoken") is called instead.
                        webSecurityManager = new WebSecurityManager(rreq.getRequest(), rreq.getResponse());
                        if (tokenStr != null) {
                            webSecurityManager.authenticate();
                        } else {
                            // no token parameter, fall back to the token cookie
                            webSecurityManager.authenticate(TOKEN_COOKIE_NAME);
                        }
                    } catch (WebSecurityManagerException exception) {
                        // No user login, return empty user object.
                    	return new JSONObject().put("user", selfInfo);
                    }

                    SiteManager siteManager = SiteManager.getInstance();
                    SiteSecurityManager siteSecurityManager = SiteSecurityManager.getInstance();
                    // An authenticated manager with no user name also gives the empty user object,
                    // before any username is written.
                    if (webSecurityManager.getUser() == null)
                    	return new JSONObject().put("user", new JSONObject());

                    // username is added before roles are looked up. However, a role lookup failure
                    // returns a fresh empty object, so no partial result with only a username is
                    // ever sent.
                    selfInfo.put("username", webSecurityManager.getUser());
                    
                    // Get Roles
                    RoleStore roleStore = null;
                    List<String> roles = new ArrayList<String>();
                    try {
                        roleStore = siteManager.getSecurityManager().getRoleStore();
                        // Fills the roles list in place. The list starts empty, so a user without
                        // roles gets an empty JSON array.
                        roleStore.getRolesForUser(webSecurityManager.getUser(), roles, null, -1);
                    } catch (AdminException ex) {
                    	return new JSONObject().put("user", new JSONObject());
                    } catch (AGSSecurityException e) {
                    	return new JSONObject().put("user", new JSONObject());
                    }
                    
                    selfInfo.put("roles", convertListToJSONArray(roles));    
                    
                    try {
                    	// Privilege is optional in the result: if computing it throws
                    	// AdminException, the user object keeps only username and roles.
                    	Privilege privilege = siteSecurityManager.computePrivilegeForLoggedInUser(webSecurityManager.getUser());
                    	selfInfo.put("privilege", privilege.userFriendString());
                    } catch (AdminException ex) {
                        // privilege is left out when it cannot be computed
                    }

                    return new JSONObject().put("user", selfInfo);

            	}finally {
                    AdminOperationContextManager.unregisterContext();
            	}

            }
        }.execute();
    }
    
    /**
     * Copies each string in list order. An empty list gives an empty array.
     */
    private static JSONArray convertListToJSONArray(List<String> inputs) {
    	JSONArray output = new JSONArray();
    	for (String input: inputs)
    		output.put(input);
    	return output;
    }
}
