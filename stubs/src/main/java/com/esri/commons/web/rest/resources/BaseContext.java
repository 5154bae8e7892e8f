// Stand-in for the maker's commons web framework (com.esri.commons.web), not in the repo: what a
// resource reads from its request: the page object, the token and the response format.
package com.esri.commons.web.rest.resources;

import com.esri.commons.web.data.security.SecurityFilter;
import com.esri.commons.web.rest.Format;
import com.esri.commons.web.rest.JspObject;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

public class BaseContext {

    private final RootResource resource;

    BaseContext(RootResource resource) {
        this.resource = resource;
    }

    /** A per-request copy of the shared page object that the context listener stored as "it". */
    public JspObject getJspObject() {
        return new JspObject((JspObject) request().getServletContext().getAttribute("it"));
    }

    public String getToken() {
        return request().getParameter(SecurityFilter.TOKEN);
    }

    public String getTokenAsCookie() {
        Cookie[] cookies = request().getCookies();
        if (cookies != null) {
            for (Cookie cookie : cookies) {
                if (SecurityFilter.TOKEN.equals(cookie.getName())) {
                    return cookie.getValue();
                }
            }
        }
        return null;
    }

    public Format getFormat() {
        return Format.fromParameter(request().getParameter("f"));
    }

    private HttpServletRequest request() {
        return resource.httpServletRequest;
    }
}
