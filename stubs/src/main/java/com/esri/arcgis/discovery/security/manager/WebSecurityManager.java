// Stand-in for the web-tier security manager: reads the token (parameter, header or cookie) and checks it and the permissions against the site (com.esri.arcgis.discovery.security.manager.WebSecurityManager, platform code not in this repository).
package com.esri.arcgis.discovery.security.manager;



import com.esri.arcgis.discovery.admin.security.*;
import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class WebSecurityManager {
    private final HttpServletRequest req;
    private final HttpServletResponse res;
    private String user, token;
    private List<String> roles = new ArrayList<>();
    private boolean addRoleCookie = true;

    public WebSecurityManager(HttpServletRequest req, HttpServletResponse res) throws WebSecurityManagerException {
        if (req == null) throw new WebSecurityManagerException(500, "No request.");
        this.req = req; this.res = res;
    }
    /** Clears what is kept between requests (nothing is kept by this stand-in). */
    public static void initialize() throws WebSecurityManagerException { SecurityFactory.getSecurityConfig(); }

    public void setAddRoleCookieInResponse(boolean b) { addRoleCookie = b; }
    public void authenticate() throws WebSecurityManagerException { authenticate(new String[] { "agstoken" }); }
    public void authenticate(String cookieName) throws WebSecurityManagerException { authenticate(new String[] { cookieName }); }

    /** Takes the token from "token", "X-Esri-Authorization: Bearer" or the named cookies; no token = anonymous. */
    public void authenticate(String[] cookieNames) throws WebSecurityManagerException {
        String t = req.getParameter("token");
        String h = req.getHeader("X-Esri-Authorization");
        if ((t == null || t.isEmpty()) && h != null && h.regionMatches(true, 0, "Bearer ", 0, 7)) t = h.substring(7).trim();
        if ((t == null || t.isEmpty()) && req.getCookies() != null && cookieNames != null)
            for (Cookie c : req.getCookies()) if (Arrays.asList(cookieNames).contains(c.getName())) t = c.getValue();
        if (t == null || t.isEmpty() || !SecurityFactory.getSecurityConfig().isSecurityEnabled()) return;
        RequestParams rp = new RequestParams();
        String ref = req.getHeader("referer");
        rp.setReferer(ref != null ? ref : req.getHeader("referrer"));
        rp.setRemoteIPAddr(req.getRemoteAddr());
        try {
            TokenParams tp = SecurityFactory.newTokenManager().validateToken(t, rp);
            user = tp.getUsername(); token = t;
            roles = new ArrayList<>(SiteSecurityManager.rolesOf(user));
        } catch (InvalidTokenException e) {
            throw new WebSecurityManagerException(498, "Invalid token.");
        }
    }

    private boolean isAdminUser() {
        return user != null && SiteSecurityManager.getInstance().computePrivilegeForUser(user) == Privilege.ADMINISTER;
    }

    /** 499 "Token Required" for anonymous users, 403 for users without permission. */
    public void authorize(Resource resource, String operation) throws WebSecurityManagerException {
        if (!SecurityFactory.getSecurityConfig().isSecurityEnabled() || resource == null || isAdminUser()) return;
        PermissionManager pm = SecurityFactory.newPermissionManager();
        try {
            List<String> all = new ArrayList<>(roles);
            all.add(SpecialRoles.esriEveryone.name());
            if (user != null) all.add(SpecialRoles.esriAuthenticated.name());
            for (String r : all) if (pm.checkPermission(r, resource, operation)) return;
        } catch (AGSSecurityException e) { throw new WebSecurityManagerException(500, e.getMessage()); }
        if (user == null) throw new WebSecurityManagerException(499, "Token Required");
        throw new WebSecurityManagerException(403, "You do not have permissions to access this resource or perform this operation.");
    }

    /** A folder is shown when it or one of its services is open to the user. */
    public void showFolder(String folderName) throws WebSecurityManagerException {
        try { authorize(new Resource(folderName), null); }
        catch (WebSecurityManagerException e) {
            PermissionManager pm = SecurityFactory.newPermissionManager();
            List<String> all = new ArrayList<>(roles); all.add(SpecialRoles.esriEveryone.name());
            try { for (String r : all) if (pm.hasChildrenWithOpposingPermissions(r, new Resource(folderName), null)) return; }
            catch (AGSSecurityException x) { }
            throw e;
        }
    }

    public String getUser() { return user; }
    public List<String> getRoles() { return roles; }
    public String getRolesAsString() { return String.join(",", roles); }
    public boolean isRolesFromWebAdaptor() { return false; }
    public boolean isUserAdmin() { return isAdminUser(); }
    public boolean isSuperUser() { return false; }
    public String getEncryptedTokenString() { return token; }
    public String getAuthenticationKeyForFasterTileValidations() { return token == null ? "" : token; }
}
