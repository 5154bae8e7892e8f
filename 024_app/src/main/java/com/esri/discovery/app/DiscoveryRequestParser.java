/*
 * Maps the tokens of a request path to the RHandler that serves it, building on
 * ClientRequestParser. The constructor fills the inherited customServerObjectTokens from the
 * connector that DiscoveryContextListener publishes in DiscoveryFactory, so it relies on startup
 * having set that connector. Each parse first sets the request's default web context URL and then
 * dispatches on the first token. No token or "services" leads to services(), while "admin"
 * descends into admin() and adminCache(), which add breadcrumbs and operation tokens as they
 * consume further tokens.
 */
package com.esri.discovery.app;

import com.esri.arcgis.discovery.admin.system.SystemProperties;
import com.esri.client.app.ClientRequestParser;
import com.esri.client.util.ClientUtil;
import com.esri.discovery.DiscoveryAGSConnector;
import com.esri.discovery.app.admin.AdminHandler;
import com.esri.discovery.app.admin.AdminLoginHandler;
import com.esri.discovery.app.admin.AdminLogoutHandler;
import com.esri.discovery.app.admin.AdminPropertiesHandler;
import com.esri.discovery.app.admin.CacheHandler;
import com.esri.discovery.app.admin.DiscoveryConnectorHandler;
import com.esri.discovery.app.admin.ServicesDirectoryHandler;
import com.esri.discovery.app.info.InfoHandler;
import com.esri.discovery.app.security.LoginHandler;
import com.esri.discovery.app.security.LogoutHandler;
import com.esri.discovery.app.util.DiscoveryUrlUtil;
import com.esri.rf.RHandler;

import java.util.List;
import java.util.concurrent.Callable;

/**
 * Request parser for the Discovery service
 * 
 */
public class DiscoveryRequestParser extends ClientRequestParser {


    public DiscoveryRequestParser() {
        super();

        final DiscoveryAGSConnector connector = DiscoveryFactory.getConnector();
        // The list is loaded from the connector through ClientUtil.passThruCache under one fixed
        // key shared by all parser instances.
        customServerObjectTokens = ClientUtil.passThruCache("Discovery.CustomServerObjectTokens", new Callable<List<String>>() {

            @Override
            public List<String> call() throws Exception {
                return connector.getCustomServerObjectTypes();
            }
        });
    }

    @Override
    protected RHandler doParseRequest() {
    	
        // Uses the same "WebContextURL" key and loading logic as
        // DiscoveryContextListener.registerWebContextURL: a failed lookup gives an empty string
        // and one trailing slash is removed.
        final String defaultWebContextUrl = ClientUtil.passThruCache("WebContextURL", new Callable<String>() {

            @Override
            public String call() throws Exception {
                String absoluteContextUrl = "";
                SystemProperties discoverySystemProperties = null;
                try {
                    discoverySystemProperties = DiscoveryFactory.getConnector().getAdminClient().getSystemProperties();
                } catch (Exception ignore) {
                }
                if (discoverySystemProperties != null && discoverySystemProperties.has("WebContextURL")) {
                    absoluteContextUrl = discoverySystemProperties.optString("WebContextURL", "");
                    if (absoluteContextUrl.endsWith("/")) {
                        absoluteContextUrl = absoluteContextUrl.substring(0, absoluteContextUrl.length() - 1);
                    }
                }
                return absoluteContextUrl;
            }
        });
        
        rreq.setDefaultWebContextUrl(defaultWebContextUrl);

        // An empty path is handled like an explicit "services" request.
        if (tokens.isEmpty()) {
            return services();
        }
        nextToken();
        if (tokenMatches("services")) {
            return services();
        } else if (tokenMatches(DiscoveryUriTokens.INFO)) {
            return new InfoHandler();
        } else if (tokenMatches(DiscoveryUriTokens.ADMIN)) {
            return admin();
        } else if (tokenMatches(DiscoveryUriTokens.LOGIN)) {
            return new LoginHandler();
        } else if (tokenMatches(DiscoveryUriTokens.LOGOUT)) {
            return new LogoutHandler();
        }

        // Any other first token yields no handler.
        return null;
    }

    private RHandler admin() {
        if (!tokens.isEmpty()) {
            nextToken();
            if (tokenMatches(DiscoveryUriTokens.LOGIN)) {
                return new AdminLoginHandler();
            } else if (tokenMatches(DiscoveryUriTokens.LOGOUT)) {
                return new AdminLogoutHandler();
            } else if (tokenMatches(DiscoveryUriTokens.CACHE)) {
                return adminCache();
            } else if (tokenMatches(DiscoveryUriTokens.PROPERTIES)) {
                // Both properties and properties/update return AdminPropertiesHandler. Only
                // "update" is marked as an operation; any other trailing token is consumed and
                // ignored.
                if (!tokens.isEmpty()) {
                    nextToken();
                    if (tokenMatches(DiscoveryUriTokens.UPDATE)) {
                        setOperationTokenAndBreadcrumb(token, null);
                        return new AdminPropertiesHandler();
                    }
                }
                return new AdminPropertiesHandler();
            } else if (tokenMatches(DiscoveryUriTokens.SERVICES_DIRECTORY)) {
                // The breadcrumb is added before the optional next token, which is taken as the
                // operation, e.g. "enable" in admin/servicesdirectory/enable.
                rreq.addResourceBreadcrumb(DiscoveryUrlUtil.admin(rreq) + "/" + token, "Services Directory");
                if (!tokens.isEmpty()) {
                    nextToken();
                    setOperationTokenAndBreadcrumb(token, null);
                }
                return new ServicesDirectoryHandler();
            } else if (tokenMatches(DiscoveryUriTokens.RE_INITIALIZE)) {
                return new DiscoveryConnectorHandler();
            }
        }
        // An empty admin path or an unrecognized sub-token falls back to AdminHandler.
        return new AdminHandler();
    }

    private RHandler adminCache() {
        final String cacheUrl = DiscoveryUrlUtil.cache(rreq);
        rreq.addResourceBreadcrumb(cacheUrl, "REST Cache");
        if (!tokens.isEmpty()) {
            nextToken();
            // Only "clear" becomes an operation, with its breadcrumb at the cache URL plus
            // "/clear"; any other token still returns a plain CacheHandler.
            if (tokenMatches(DiscoveryUriTokens.CLEAR)) {
                setOperationTokenAndBreadcrumb(token, cacheUrl + "/" + token);
                return new CacheHandler();
            }
        }
        return new CacheHandler();
    }
}
