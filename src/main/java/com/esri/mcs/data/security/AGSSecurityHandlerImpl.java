/*
 * Plugs ArcGIS Server site security into the shared SecurityHandler flow. authenticate checks
 * credentials and issues a ten-minute token tied to the client's address. validate lets a fixed
 * set of paths through, then customValidate either skips the check for request types with no
 * configured roles, accepts a user name decrypted from a web adaptor REMOTE_USER header, or
 * validates the request's token with the site token manager. getRolesForUser returns either a
 * computed privilege or role names, and authorize compares roles with those configured for the
 * request type. Failures surface as NotAuthorizedException, except in the lookup helpers, which
 * return null.
 */
package com.esri.mcs.data.security;

import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.security.AuthenticationMode;
import com.esri.arcgis.discovery.admin.security.AuthenticationTier;
import com.esri.arcgis.discovery.admin.security.Privilege;
import com.esri.arcgis.discovery.admin.security.RequestParams;
import com.esri.arcgis.discovery.admin.security.SecurityConfig;
import com.esri.arcgis.discovery.admin.security.SecurityFactory;
import com.esri.arcgis.discovery.admin.security.SiteSecurityManager;
import com.esri.arcgis.discovery.admin.security.Token;
import com.esri.arcgis.discovery.admin.security.TokenManager;
import com.esri.arcgis.discovery.admin.security.TokenParams;
import com.esri.arcgis.discovery.security.AESCryptographer;
import com.esri.commons.web.data.security.SecurityHandler;
import com.esri.commons.web.data.security.User;
import com.esri.commons.web.data.util.WebUtil;
import com.esri.commons.web.rest.NotAuthorizedException;
import com.esri.commons.web.rest.RestUtil;
import com.esri.mcs.resources.MobileResource;
import com.esri.mcs.web.ConfigConstants;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public final class AGSSecurityHandlerImpl extends SecurityHandler {

    private static final long serialVersionUID = 1L;

    /**
     * Entries ending in "/" are path prefixes; the others must end the path, with a leading slash
     * added if missing (see matchesUnsecuredUri).
     */
    public static List<String> UNSECURE_REQUEST_URIS = null;
    private static AESCryptographer aesCrypto = null;

    static {

        UNSECURE_REQUEST_URIS = new ArrayList<String>(1);
        UNSECURE_REQUEST_URIS.add("/admin/login");
        UNSECURE_REQUEST_URIS.add("/admin/generateToken");
        UNSECURE_REQUEST_URIS.add("/static/");

        UNSECURE_REQUEST_URIS.add("crossdomain.xml");
        UNSECURE_REQUEST_URIS.add("favicon.ico");
    }

    /**
     * Authenticates the user name and password and returns a user carrying a newly generated token.
     */
    @Override
    public User authenticate(User userInput, HttpServletRequest request) {
        // The token is tied to the remote address as its id and lasts 10 minutes. Only the token
        // string in slot 0 is kept, not the expiration date in slot 1. Bad credentials arrive as
        // an exception from generateToken.
        String[] tokenStrs = generateToken(userInput.getUserName(), userInput.getPassword(), "ip", request.getRemoteAddr(), (short) 10);
        if (tokenStrs != null && tokenStrs.length > 0) {
            User userOutput = new User(userInput.getUserName());
            userOutput.setEncryptedToken(tokenStrs[0]);
            return userOutput;
        }
        throw new NotAuthorizedException();
    }

    /**
     * Validates the user passed credentials unless the requested URI is not secured.
     */
    public User validate(User userInput, HttpServletRequest request) {

        // A null result here means no identity was established, for paths that need none.
        if (isRequestNotSecured(getRequestPath(request))) {
            return null;
        }

        return customValidate(userInput, request);
    }

    public User customValidate(User userInput, HttpServletRequest request) {

        MobileResource.RequestType type = MobileResource.getRequestType(request);

        // Defaults to true and stays true if the config cannot be read, so a lookup failure keeps
        // content requests under the checks below.
        boolean securityEnabled = true;
        try {
            securityEnabled = SecurityFactory.getSecurityConfig().isSecurityEnabled();
        } catch (Exception exc) {
            securityEnabled = true;
        }

        /* Check roles first if needed for content security */
        if (MobileResource.RequestType.CONTENT.equals(type) && (WebUtil.isBlank(ConfigConstants.CONTENT_SECURITY_ROLES) || !securityEnabled)) {
            // Content requests pass with no user when no content roles are configured or site
            // security is off. Admin requests pass only when no admin roles are configured, and
            // other request types always go on to the checks below.
            return null;

            /* Check roles first if needed for admin security */
        } else if (MobileResource.RequestType.ADMIN.equals(type) && WebUtil.isBlank(ConfigConstants.ADMIN_SECURITY_ROLES)) {
            return null;
        }

        /* Check for Web Gateway security */
        String webAdapterAuthUser = getUserNameFromRequest(request);
        // The decrypted value may be "user:roles". With exactly two tokens it splits, so
        // "u1:roleA,roleB" gives user "u1" and roles "roleA,roleB". Any other count, such as
        // "a:b:c" or no colon, uses the whole value as the user name with null roles; unless
        // privileges apply, getRolesForUser then looks the roles up on the server.
        if (!WebUtil.isBlank(webAdapterAuthUser)) {
            StringTokenizer userAndRoles = new StringTokenizer(webAdapterAuthUser, ":");

            String userName = null;
            String rolesNames = null;

            if (userAndRoles.countTokens() == 2) {
                userName = userAndRoles.nextToken();
                rolesNames = userAndRoles.nextToken();
            } else {
                userName = webAdapterAuthUser;
            }
            setShowLink(false);
            User userOutput = new User(userName);
            userOutput.setRoleNames(rolesNames);
            return userOutput;
        }

        /* Now authenticate the token in arcgis security */
        if (WebUtil.isBlank(userInput.getEncryptedToken())) {
            // With no web adaptor user and no token, the request ends here.
            throw NotAuthorizedException.TOKEN_REQUIRED_EXCEPTION;
        }

        try {
            TokenManager arcgisTokenManager = SiteManager.getInstance().getAdminTokenManager();
            // The referer, remote address, request parameters and x-forwarded-for header are
            // handed to validateToken along with the token.
            RequestParams arcgisRequestParams = new RequestParams();
            arcgisRequestParams.setReferer(request.getHeader("Referer"));
            arcgisRequestParams.setRemoteIPAddr(request.getRemoteAddr());
            arcgisRequestParams.setRequestParameters(request.getParameterMap());
            arcgisRequestParams.setxForwardedFor(request.getHeader("x-forwarded-for"));

            TokenParams arcgisTokenParams = null;
            /* Validate the passed token */
            if ((arcgisTokenParams = arcgisTokenManager.validateToken(userInput.getEncryptedToken(), arcgisRequestParams)) != null) {
                User userOutput = new User(arcgisTokenParams.getUsername());
                return userOutput;
            }
        } catch (Exception exc) {
        }

        // Reached when validateToken returns null or anything in the block throws; every such case
        // is reported as token required.
        throw NotAuthorizedException.TOKEN_REQUIRED_EXCEPTION;
    }

    /**
     * Expects one user name in user input e.g. user.userName. If roles are not provided then this method will generate the user roles list from server otherwise
     * roles provided by user are used.
     */
    @Override
    public List<String> getRolesForUser(final User userInput) {
        List<String> roleNames = new ArrayList<String>();
        try {
            final SiteSecurityManager mgr = SiteManager.getInstance().getSecurityManager();

            boolean privilegeBased = false;
            List<String> cfgAdmRoleNames = RestUtil.getRoles(ConfigConstants.ADMIN_SECURITY_ROLES);
            // The labeled break leaves the block at the first configured admin role that names the
            // ADMINISTER, PUBLISH or ACCESS privilege. In that case the user's computed privilege
            // becomes the single role instead of role names.
            privilegeCheck:if (cfgAdmRoleNames != null) {
                for (String cfgAdmRoleName : cfgAdmRoleNames) {
                    if (Privilege.ADMINISTER.toString().equals(cfgAdmRoleName)) {
                        privilegeBased = true;
                        break privilegeCheck;
                    }
                    if (Privilege.PUBLISH.toString().equals(cfgAdmRoleName)) {
                        privilegeBased = true;
                        break privilegeCheck;
                    }
                    if (Privilege.ACCESS.toString().equals(cfgAdmRoleName)) {
                        privilegeBased = true;
                        break privilegeCheck;
                    }
                }
            }

            if (!privilegeBased) {
                // Roles carried on the user (from the web adaptor header) take precedence over the
                // role store lookup, which fills roleNames in place.
                if (WebUtil.isBlank(userInput.getRoleNames())) {
                    mgr.getRoleStore().getRolesForUser(userInput.getUserName(), roleNames, null, -1);
                } else {
                    roleNames = RestUtil.getRoles(userInput.getRoleNames());
                }
            } else {
                roleNames.add(mgr.computePrivilegeForUser(userInput.getUserName()).toString());
            }
            // An empty list, or any exception, gives null rather than an empty list.
            return !roleNames.isEmpty() ? roleNames : null;
        } catch (Exception exc) {
        }
        return null;
    }

    /**
     * Checks whether any of the user's roles is permitted for the request type.
     */
    @Override
    public boolean authorize(List<String> roles, HttpServletRequest request) {

        // Only CONTENT and ADMIN requests have a permitted list; any other type finds none and is
        // refused.
        MobileResource.RequestType type = MobileResource.getRequestType(request);
        List<String> permittedRoles = null;
        if (MobileResource.RequestType.CONTENT.equals(type)) {
            permittedRoles = RestUtil.getRoles(ConfigConstants.CONTENT_SECURITY_ROLES);
        } else if (MobileResource.RequestType.ADMIN.equals(type)) {
            permittedRoles = RestUtil.getRoles(ConfigConstants.ADMIN_SECURITY_ROLES);
        }

        // Matching is exact and case-sensitive, and one shared role is enough.
        if (roles != null && !roles.isEmpty() && permittedRoles != null && !permittedRoles.isEmpty()) {
            for (String role : roles) {
                for (String permittedRole : permittedRoles) {
                    if (permittedRole.equals(role)) {
                        return true;
                    }
                }
            }
        }

        // The method never returns false: a user without a match gets a 403, shown through the
        // error page when the site uses the web adaptor tier.
        final NotAuthorizedException nae = new NotAuthorizedException(HttpServletResponse.SC_FORBIDDEN, "User does not have privlege to perform this operation.", null);
        if (isWebGateway()) {
            nae.setHtmlPage("/www/commons/error.jsp");
        }

        throw nae;
    }

    private static String getRequestPath(HttpServletRequest request) {
        String servletPath = request.getServletPath();
        String pathInfo = request.getPathInfo();
        // Missing parts count as empty, so "/admin" plus "/login" gives "/admin/login". A request
        // with neither gives "", which stays secured.
        return (servletPath == null ? "" : servletPath) + (pathInfo == null ? "" : pathInfo);
    }

    private boolean isRequestNotSecured(String uri) {

        if (WebUtil.isBlank(uri)) {
            return false;
        }

        // Any path ending in /addItem is open, whatever comes before it.
        if (uri.endsWith("/addItem")) {
            return true;
        }

        for (String value : UNSECURE_REQUEST_URIS) {
            if (matchesUnsecuredUri(uri, value)) {
                return true;
            }
        }
        return false;
    }

    private static boolean matchesUnsecuredUri(String uri, String value) {
        // "/static/" matches "/static/img/a.png" by prefix. "favicon.ico" becomes "/favicon.ico",
        // so it matches "/x/favicon.ico" by suffix but not "/xfavicon.ico".
        if (value.endsWith("/")) {
            return uri.startsWith(value);
        }
        return uri.endsWith(value.startsWith("/") ? value : "/" + value);
    }

    public static String[] generateToken(final String userName, final String password, final String client, final String id, short expireMinutes) {
        String[] tokenStrs = null;
        try {
            SiteSecurityManager securityMgr = SiteManager.getInstance().getSecurityManager();
            // The NotAuthorizedException thrown below is also caught by the outer catch. Bad
            // credentials and token manager failures therefore both reach the caller as "Unable to
            // generate token.".
            if (securityMgr.validateUser(userName, password)) {
                TokenManager arcgisTokenManager = SiteManager.getInstance().getAdminTokenManager();
                TokenParams arcgisTokenParams = new TokenParams();
                arcgisTokenParams.setUsername(userName);
                arcgisTokenParams.setPassword(password);
                arcgisTokenParams.setClient(client);
                arcgisTokenParams.setId(id);
                
                // Expiration in minutes: below 1 defaults to 60, capped at 525600 (one year)
                int validatedExpiration = (expireMinutes < 1 ? 60 : expireMinutes > 525600 ? 525600 : (int)expireMinutes);
                arcgisTokenParams.setExpires(String.valueOf(validatedExpiration));

                final Token arcgisToken = arcgisTokenManager.generateToken(arcgisTokenParams);
                // Must send these two fields to client
                tokenStrs = new String[] { arcgisToken.getTokenString(), arcgisToken.getExpirationDate() };
            } else {
                throw new NotAuthorizedException("Invalid Credentials.");
            }
        } catch (Exception exc) {
            throw new NotAuthorizedException("Unable to generate token.");
        }
        return tokenStrs;
    }

    /**
     * True only when a security config exists, has an authentication mode and uses the web adaptor
     * tier; any error counts as false.
     */
    private boolean isWebGateway() {
        try {
            SecurityConfig securityConfig = SiteSecurityManager.getInstance().getSecurityConfig();

            if (securityConfig == null) {
                return false;
            } else if ((securityConfig.getAuthMode() == null) || (securityConfig.getAuthTier() != AuthenticationTier.WEB_ADAPTOR)) {
                return false;
            }

            return true;
        } catch (Exception exc) {
            return false;
        }
    }

    /**
     * Returns the user from the REMOTE_USER header, decrypted with the web adaptor shared secret,
     * under the same gate as isWebGateway. A missing header or any error gives null, so
     * customValidate falls back to token checking.
     */
    private String getUserNameFromRequest(HttpServletRequest request) {
        try {
            SecurityConfig securityConfig = SiteSecurityManager.getInstance().getSecurityConfig();

            if (securityConfig == null) {
                return null;
            } else if ((securityConfig.getAuthMode() == null) || (securityConfig.getAuthTier() != AuthenticationTier.WEB_ADAPTOR)) {
                return null;
            }

            String loggedInUser = null;

            if (securityConfig.getAuthTier().equals(AuthenticationTier.WEB_ADAPTOR)) {
                loggedInUser = request.getHeader("REMOTE_USER");
            } else if (securityConfig.getAuthMode().equals(AuthenticationMode.HTTP_BASIC) || securityConfig.getAuthMode().equals(AuthenticationMode.HTTP_DIGEST)) {
                loggedInUser = request.getRemoteUser();
            }

            if (loggedInUser == null) {
                throw new NotAuthorizedException();
            }

            // The cipher is built once from the shared secret at first use and cached in a static
            // field for all later requests.
            if (aesCrypto == null) {
                String sharedKey = SiteSecurityManager.getInstance().getWebAdaptorSharedSecret();
                aesCrypto = new AESCryptographer(sharedKey);
            }

            return aesCrypto.decrypt(loggedInUser);
        } catch (Exception exc) {
        }
        return null;
    }
}
