// Stand-in for the maker's commons web framework (com.esri.commons.web), not in the repo: the
// security filter. It runs the application's SecurityHandler (init-param "securityHandler") on every
// request: validate, then roles and authorize; a refusal ends the request with its status. It also
// answers ".../admin/generateToken" (username, password) through SecurityHandler.authenticate.
package com.esri.commons.web.data.security;

import com.esri.commons.web.rest.NotAuthorizedException;

import java.io.IOException;
import java.util.List;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SecurityFilter implements Filter {

    public static final String TOKEN = "token";

    private SecurityHandler handler;

    @Override
    public void init(FilterConfig config) throws ServletException {
        try {
            handler = (SecurityHandler) Class.forName(config.getInitParameter("securityHandler"))
                    .getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            throw new ServletException("Unable to create the security handler.", e);
        }
    }

    @Override
    public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException {
        HttpServletRequest request = (HttpServletRequest) req;
        HttpServletResponse response = (HttpServletResponse) res;
        try {
            if (request.getRequestURI().endsWith("/admin/generateToken")) {
                User user = handler.authenticate(new User(request.getParameter("username"), request.getParameter("password")), request);
                response.setContentType("application/json");
                response.getWriter().write("{\"token\":\"" + user.getEncryptedToken() + "\"}");
                return;
            }
            User input = new User(null);
            input.setEncryptedToken(getToken(request));
            User user = handler.validate(input, request);
            if (user != null) {
                List<String> roles = handler.getRolesForUser(user);
                handler.authorize(roles, request);
            }
        } catch (NotAuthorizedException e) {
            response.setStatus(e.getStatus());
            response.setContentType("application/json");
            response.getWriter().write("{\"error\":{\"code\":" + e.getStatus() + ",\"message\":\""
                    + String.valueOf(e.getMessage()).replace("\"", "'") + "\"}}");
            return;
        }
        chain.doFilter(req, res);
    }

    /** The token comes from the "token" parameter, else from the "token" cookie. */
    public static String getToken(HttpServletRequest request) {
        String token = request.getParameter(TOKEN);
        if (token == null && request.getCookies() != null) {
            for (Cookie cookie : request.getCookies()) {
                if (TOKEN.equals(cookie.getName())) {
                    token = cookie.getValue();
                }
            }
        }
        return token;
    }

    @Override
    public void destroy() {
    }
}
