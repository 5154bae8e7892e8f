/*
 * Refreshes cached gateway state on request: it reads a JSON body from a request parameter, takes
 * a cache type from a nested object in that body, and re-initializes a matching group of
 * collaborators. Three cache types are matched case-insensitively. One reloads environment and
 * info data, pushes the hostname and proxy URLs into accounts and content, then reloads the trust
 * manager. Another reads a service-directory flag from the portal security config and reloads the
 * security handler, trust manager and identity store. The third reloads only the identity store
 * and security handler.
 */
package com.esri.gw;

import com.esri.arcgis.portal.admin.core.site.SiteManager;
import com.esri.gw.account.GWAccounts;
import com.esri.gw.account.GWInfo;
import com.esri.gw.content.GWContent;
import com.esri.gw.logging.GWLogCode;
import com.esri.gw.logging.Level;
import com.esri.gw.logging.PortalLogger;
import com.esri.gw.security.GWIdentityStoreProviderImpl;
import com.esri.gw.security.GWSecurityRequestHandlerPortalImpl;
import com.esri.gw.security.GWTrustManager;
import com.esri.gw.util.GWMacros;
import com.esri.gw.util.GWUtil;
import com.esri.gw.util.JSONUtil;
import com.esri.gw.util.json.JSONObject;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class PortalCacheManager implements GWCacheManager {
    private static final String SPARE_1;
    private static final String SPARE_3;
    private static final String SPARE_2;
    /**
     * Lookup table used by clearCache, indexed by position, holding the parameter name, JSON keys,
     * cache type names, a config property name and response messages.
     */
    private static final String[] STRINGS;

    // The string table is stored encoded and decoded once when the class loads.
    static {
        SPARE_1 = decode("");
        SPARE_2 = decode("");
        SPARE_3 = decode("");
        STRINGS = new String[] {
                decode(""), decode(""), decode(""),
                decode(""), decode(""), decode(""),
                decode(""), decode(""), decode("")
        };
    }

    /**
     * Each character is XORed with a key chosen by its position modulo five, so the key sequence
     * repeats every five characters; for example, index 7 uses keyAt(2). The result is interned so
     * equal strings share one instance.
     */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            chars[i] = (char) (chars[i] ^ keyAt(i % 5));
        }
        return new String(chars).intern();
    }

    /**
     * Positions 0 to 3 each have their own value, and every other position, including 4, falls to
     * the default.
     */
    private static int keyAt(int position) {
        switch (position) {
            case 0:
                return 96;
            case 1:
                return 83;
            case 2:
                return 66;
            case 3:
                return 38;
            default:
                return 79;
        }
    }

    public void clearCache(HttpServletRequest request, HttpServletResponse response, GWRequest gwreq) {
        String cacheType = null;
        try {
            // Only the json format is accepted, and this check runs before the body is read.
            GWMacros.throwInvalidFormatHE(gwreq.getFormat(), new GWFormat[] {GWFormat.json});
            String postBody = GWUtil.getParamIgnoreCase(STRINGS[3], request);
            // An empty body gets a failure JSON reply, and no collaborator is touched.
            if (GWUtil.isEmpty(postBody)) {
                JSONUtil.jsonObjectResponse(GWUtil.successJson(false, STRINGS[2]), request, response);
                return;
            }
            JSONObject jobj = new JSONObject(postBody);

            // The cache type sits inside a nested object of the body, not at its top level.
            cacheType = jobj.getJSONObject(STRINGS[1]).getString(STRINGS[5]);
            if (!GWUtil.isEmpty(cacheType) && cacheType.equalsIgnoreCase(STRINGS[8])) {
                // The environment and info are reloaded before the hostname and proxy URLs are
                // read from the environment, so accounts and content receive the refreshed values.
                this.environment.init();
                this.gwInfo.init();

                this.accounts.setPortalHostname(this.environment.getHostname());
                this.content.setProxyServerBaseUrl(this.environment.getProxyServerBaseUrl());
                this.content.setProxyServerBaseUrlHttps(this.environment.getProxyServerBaseHttpsUrl());
                this.trustManager.init();
                JSONUtil.jsonObjectResponse(GWUtil.successJson(true, null), request, response);
                return;
            }
            if (!GWUtil.isEmpty(cacheType) && cacheType.equalsIgnoreCase(STRINGS[0])) {
                // The flag defaults to false when the security config properties do not contain
                // it.
                boolean serviceDirDisabled = SiteManager.getInstance().getSiteSecurityManager().getSecurityConfig().getProperties().optBoolean(STRINGS[7], false);

                // The flag is stored in the environment before the security handler, trust manager
                // and identity store are re-initialized.
                this.environment.setServiceDirectoryDisabled(serviceDirDisabled);
                this.securityRequestHandler.init();
                this.trustManager.init();
                this.identityStoreProvider.init();
                JSONUtil.jsonObjectResponse(GWUtil.successJson(true, null), request, response);
                return;
            }
            // This type reloads only the identity store and security handler, in the reverse order
            // of the branch above.
            if (!GWUtil.isEmpty(cacheType) && cacheType.equalsIgnoreCase(STRINGS[4])) {
                this.identityStoreProvider.init();
                this.securityRequestHandler.init();

                JSONUtil.jsonObjectResponse(GWUtil.successJson(true, null), request, response);
                return;
            }
        } catch (Exception e) {
            // Any exception from the steps above, including a malformed body, is logged at debug
            // and warning levels and answered with a failure JSON.
            PortalLogger.debug(e);
            PortalLogger.log(Level.WARNING, GWLogCode.UNABLE_TO_CLEAR_CACHE.params(new Object[] {e.getLocalizedMessage()}));
            try {
                JSONUtil.jsonObjectResponse(GWUtil.successJson(false, STRINGS[6]), request, response);
            } catch (IOException e1) {
                PortalLogger.log(Level.WARNING, GWLogCode.UNABLE_TO_CLEAR_CACHE.params(new Object[] {e1.getLocalizedMessage()}));
            } catch (ServletException e1) {
                PortalLogger.log(Level.WARNING, GWLogCode.UNABLE_TO_CLEAR_CACHE.params(new Object[] {e1.getLocalizedMessage()}));
            }
        }
    }


    public GWInfo getGwInfo() {
        return this.gwInfo;
    }

    public void setGwInfo(GWInfo gwInfo) {
        this.gwInfo = gwInfo;
    }

    public GWAccounts getAccounts() {
        return this.accounts;
    }

    public void setAccounts(GWAccounts accounts) {
        this.accounts = accounts;
    }

    public GWEnvironment getEnvironment() {
        return this.environment;
    }

    public void setEnvironment(GWEnvironment environment) {
        this.environment = environment;
    }

    public GWContent getContent() {
        return this.content;
    }

    public void setContent(GWContent content) {
        this.content = content;
    }

    public GWTrustManager getTrustManager() {
        return this.trustManager;
    }

    public void setTrustManager(GWTrustManager trustManager) {
        this.trustManager = trustManager;
    }

    public GWSecurityRequestHandlerPortalImpl getSecurityRequestHandler() {
        return this.securityRequestHandler;
    }

    public void setSecurityRequestHandler(GWSecurityRequestHandlerPortalImpl securityRequestHandler) {
        this.securityRequestHandler = securityRequestHandler;
    }

    public GWIdentityStoreProviderImpl getIdentityStoreProvider() {
        return this.identityStoreProvider;
    }

    public void setIdentityStoreProvider(GWIdentityStoreProviderImpl identityStoreProvider) {
        this.identityStoreProvider = identityStoreProvider;
    }

    /**
     * These collaborators are assigned through the setters and used by clearCache; each branch
     * needs the ones it calls to be set first.
     */
    protected GWInfo gwInfo;
    public GWAccounts accounts;
    protected GWEnvironment environment;
    protected GWContent content;
    protected GWTrustManager trustManager;
    protected GWSecurityRequestHandlerPortalImpl securityRequestHandler;
    protected GWIdentityStoreProviderImpl identityStoreProvider;
}
