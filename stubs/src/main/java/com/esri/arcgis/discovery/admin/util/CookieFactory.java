// Stand-in for the platform cookie factory (com.esri.arcgis.discovery.admin.util.CookieFactory, platform code not in this repository).
package com.esri.arcgis.discovery.admin.util;



import com.esri.arcgis.discovery.admin.AdminException;
import jakarta.servlet.http.Cookie;

public class CookieFactory {
    public static Cookie createNewCookie(String name, String value) throws AdminException {
        if (name == null || name.isEmpty()) throw new AdminException("A cookie needs a name.");
        Cookie c = new Cookie(name, value);
        c.setHttpOnly(true);
        return c;
    }
    public static Cookie copyCookie(Cookie c) {
        Cookie n = new Cookie(c.getName(), c.getValue());
        n.setMaxAge(c.getMaxAge()); n.setHttpOnly(c.isHttpOnly()); n.setSecure(c.getSecure());
        if (c.getPath() != null) n.setPath(c.getPath());
        if (c.getDomain() != null) n.setDomain(c.getDomain());
        for (java.util.Map.Entry<String, String> a : c.getAttributes().entrySet()) n.setAttribute(a.getKey(), a.getValue());
        return n;
    }
}
