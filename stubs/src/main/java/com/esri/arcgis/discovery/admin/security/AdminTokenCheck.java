// Stand-in helper (platform code not in this repository): how the site's programs that receive an admin token from the
// REST admin (the GIS engine's and the hosted and big data store engines' admin handlers, the admin API) refuse it as
// their host does: no token is 499 "Token Required"; a token that the site's own admin token check
// (DiscoverySecurity.authenticateAdmin: a valid admin token of a user who may administer or publish) refuses is
// 498 "Invalid token".
package com.esri.arcgis.discovery.admin.security;

import com.esri.arcgis.rest.handler.root.security.SecurityContext;
import org.json.JSONArray;
import org.json.JSONObject;

public final class AdminTokenCheck {
    private AdminTokenCheck() {}

    /** The host's error answer for an admin token sent from referer, or null when the token passes. */
    public static JSONObject refusal(String token, String referer) {
        if (token == null || token.isEmpty()) return error(499, "Token Required");
        RequestParams rp = new RequestParams();
        rp.setReferer(referer);
        try {
            SecurityContext.getSecurityContext().authenticateAdmin(token, rp);
            return null;
        } catch (RuntimeException e) {
            return error(498, "Invalid token");
        }
    }

    private static JSONObject error(int code, String message) {
        return new JSONObject().put("error", new JSONObject().put("code", code).put("message", message).put("details", new JSONArray()));
    }
}
