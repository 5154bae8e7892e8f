/*
 * Resolves and holds a portal host's network identity for the gateway: its hostname, public HTTP
 * and HTTPS ports, local ports and the proxy base URLs built from them. init must run first. It
 * hands the trust manager to HttpUtil, then fills the shared fields from one of three sources: a
 * web context URL system property, the first registered web adaptor, or the machine's fully
 * qualified local hostname. Most getters only read the fields init set, while getLocalHostname,
 * getGatewayURL and getSystemProperty query SiteManager's system properties when called.
 * Configuration failures are logged as severe and surface from init as RuntimeException.
 */
package com.esri.gw;

import com.esri.arcgis.portal.admin.core.security.SSLManager;
import com.esri.arcgis.portal.admin.core.security.SiteSecurityManager;
import com.esri.arcgis.portal.admin.core.site.SiteManager;
import com.esri.arcgis.portal.admin.core.system.SystemManager;
import com.esri.arcgis.portal.admin.core.system.SystemProperties;
import com.esri.arcgis.portal.admin.core.system.WebAdaptor;
import com.esri.arcgis.portal.util.IPUtil;
import com.esri.arcgis.portal.util.PathFinder;
import com.esri.gw.logging.GWLogCode;
import com.esri.gw.logging.Level;
import com.esri.gw.logging.PortalLogger;
import com.esri.gw.security.GWTrustManager;
import com.esri.gw.util.HttpUtil;

import java.io.File;
import java.net.URL;

public class PortalEnvironment implements GWEnvironment {

    public final static String DEFAULT_CONTEXT_NAME = "";

    /**
     * Fallback local ports, used when the system properties lack a value and always used by
     * configureFromLocalHostname.
     */
    private static final int LOCAL_HTTP_PORT = 7080;

    private static final int LOCAL_HTTPS_PORT = 7443;

    /**
     * Public ports start at the scheme defaults and are overwritten by whichever configure method
     * init selects.
     */
    private int httpPort = 80;
    private int httpsPort = 443;
    /**
     * Built by the configure methods as host, then the port if it is not the default, then the
     * context name; null until init runs.
     */
    private String portalHostname = null;
    private String portalHttpsHostname = null;
    private String hostname = null;
    protected boolean serviceDirectoryDisabled = false;
    /**
     * Filled only when the name comes from a system property; the IPUtil fallback is never stored
     * here.
     */
    protected String portalLocalHostname = null;
    /**
     * Read lazily by getGatewayURL, which treats an empty value like null and reads it again.
     */
    private String gatewayUrl = null;
    private int localHttpPort = LOCAL_HTTP_PORT;
    private int localHttpsPort = LOCAL_HTTPS_PORT;
    /**
     * Passed to HttpUtil only inside init, so it must be set before init; a later setTrustManager
     * call changes only this field.
     */
    private GWTrustManager trustManager = null;

    private static final String[] strings;
    static {
        // Encoded values, decoded by XOR with a repeating five-value key
        String[] encoded = new String[] {
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", ""
        };
        strings = new String[encoded.length];
        // Each entry is decoded once at class load; a character's key is chosen by its position
        // modulo 5, so positions 0, 5 and 10 share one key.
        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            for (int pos = 0; pos < chars.length; pos++) {
                int key;
                switch (pos % 5) {
                    case 0:
                        key = 39;
                        break;
                    case 1:
                        key = 73;
                        break;
                    case 2:
                        key = 72;
                        break;
                    case 3:
                        key = 19;
                        break;
                    default:
                        key = 89;
                        break;
                }
                chars[pos] = (char) (chars[pos] ^ key);
            }
            // Interning makes equal decoded values share one instance.
            strings[index] = new String(chars).intern();
        }
    }

    public PortalEnvironment() {
    }

    @Override
    public void init() {
        // Any exception from the steps below is wrapped in RuntimeException, so callers only see
        // unchecked failures.
        try {
            try {
                HttpUtil.setTrustManager(trustManager);
            } catch (Exception exception) {
                throw exception;
            }

            // Before the site is initialized, only the local hostname and the fixed local ports
            // are used.
            if (!SiteManager.getInstance().isSiteInitialized()) {
                this.configureFromLocalHostname();
            } else {
                SiteSecurityManager siteSecMgr = SiteManager.getInstance().getSiteSecurityManager();
                if (siteSecMgr != null) {
                    try {
                        // An absent flag reads as false, and any failure reading the security
                        // config aborts init. When siteSecMgr is null the flag keeps its current
                        // value.
                        serviceDirectoryDisabled = siteSecMgr.getSecurityConfig().getProperties().optBoolean(strings[8], false);
                    } catch (Exception exception1) {
                        throw new RuntimeException(exception1);
                    }
                }

                SystemManager sysManager = SiteManager.getInstance().getSystemManager();
                SystemProperties sysProperties = sysManager.getSystemProperties();
                try {
                    if (sysProperties != null) {
                        // Each port falls back to its constant when the property is absent; with
                        // no system properties both keep their current values, 7080 and 7443 on a
                        // fresh instance.
                        localHttpPort = sysProperties.optInt(strings[9], LOCAL_HTTP_PORT);
                        localHttpsPort = sysProperties.optInt(strings[6], LOCAL_HTTPS_PORT);
                    }
                } catch (Exception exception2) {
                    throw exception2;
                }

                boolean useWebContextUrl = false;

                try {
                    // Order of precedence: the web context URL property wins over registered web
                    // adaptors, which win over the local hostname.
                    if(sysProperties != null && sysProperties.has(strings[7])) {
                        useWebContextUrl = true;
                    }
                } catch (Exception exception3) {
                    throw exception3;
                }
                if( useWebContextUrl ) {
                    configureFromWebContextUrl(sysProperties.getString(strings[10]));
                } else {
                    // Only the first adaptor in the returned array is consulted; with none, the
                    // local hostname is used.
                    WebAdaptor[] webAdaptors = sysManager.getAllWebAdaptors();
                    if(webAdaptors.length > 0) {
                        configureFromWebAdaptor(webAdaptors[0]);
                    } else {
                        configureFromLocalHostname();
                    }
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public String getLocalHostname() {
        try {
            if (portalLocalHostname != null) {
                return portalLocalHostname;
            }
            SystemManager sysManager = SiteManager.getInstance().getSystemManager();
            SystemProperties sysProperties = sysManager.getSystemProperties();
            boolean useLocalHostname = false;

            try {
                if(sysProperties != null && sysProperties.has(strings[2])) {
                    useLocalHostname = true;
                }
            } catch (Exception exception) {
                throw exception;
            }
            // Only a property-supplied name is cached; otherwise the local host is resolved again
            // through IPUtil on every call.
            if( useLocalHostname ) {
                portalLocalHostname = sysProperties.getString(strings[1]);
                return portalLocalHostname;
            }

            return IPUtil.getFQLocalHost();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public String getHostname() {
        return hostname;
    }

    public String getPortalHostname() {
        return portalHostname;
    }

    public int getLocalHTTPPort() {
        return localHttpPort;
    }

    public int getLocalHTTPSPort() {
        return localHttpsPort;
    }

    @Override
    public String getProxyServerBaseUrl() {
        // Before init, portalHostname is null, and Java concatenation renders it as the text null
        // in the returned URL.
        return strings[3] + portalHostname + strings[4];
    }

    @Override
    public String getProxyServerBaseHttpsUrl() {
        return strings[15] + portalHttpsHostname + strings[16];
    }

    public int getHTTPPort() {
        return httpPort;
    }

    public int getHTTPSPort() {
        return httpsPort;
    }

    public String getPortalHttpsHostname() {
        // Derived from the portal hostname, not from the portalHttpsHostname field, so it throws
        // NullPointerException if init has not run. The name is rewritten only when it contains
        // the local HTTP port followed by strings[12]; otherwise it is returned unchanged.
        String httpsHostname = getPortalHostname();
        if (httpsHostname.indexOf(getLocalHTTPPort() + strings[12])!=-1) {
            httpsHostname = httpsHostname.substring(0, httpsHostname.indexOf("")) + "" + getLocalHTTPSPort() + strings[13];
        }
        return httpsHostname;
    }

    public void setPortalHostname(String portalHostname) {
    }

    public void setProxyServerBaseUrl(String proxyServerBaseUrl) {
    }

    public void setProxyServerBaseHttpsUrl(String proxyServerBaseUrlHttps) {
    }

    public boolean isServiceDirectoryDisabled() {
        return this.serviceDirectoryDisabled;
    }

    @Override
    public void setServiceDirectoryDisabled(boolean disableServiceDirectory) {
        this.serviceDirectoryDisabled = disableServiceDirectory;
    }

    public String getGatewayURL() {
        String result = null;
        try {
            // A cached value is reused, while null or empty triggers a fresh read, so an empty
            // property is read again on every call.
            if(gatewayUrl==null || gatewayUrl.isEmpty()) {
                SiteManager siteManager = SiteManager.getInstance();

                // Returns null without caching while the site is uninitialized, so a later call
                // can still succeed.
                if (!siteManager.isSiteInitialized())
                    return result;

                SystemManager sysManager = siteManager.getSystemManager();

                SystemProperties sysProperties = sysManager.getSystemProperties();
                if (sysProperties==null)
                    return result;
                gatewayUrl = sysProperties.optString(strings[17]);
            }
            result = gatewayUrl;
        } catch (Exception exception) {
            // Failures are logged only at debug level, and the method then returns null.
            PortalLogger.debug(exception);
        }
        return result;
    }

    private void configureFromLocalHostname() {
        try {
            hostname = IPUtil.getFQLocalHost();
            // The fixed constants are used here, not localHttpPort and localHttpsPort, so system
            // property values do not affect this path.
            httpPort = LOCAL_HTTP_PORT;
            httpsPort = LOCAL_HTTPS_PORT;
            portalHostname = hostname + "" + httpPort + "" + strings[19];
            portalHttpsHostname = hostname + "" + httpsPort + "" + strings[18];
        } catch (Exception e) {
            // Logged before rethrowing; init then wraps this RuntimeException once more.
            PortalLogger.log(Level.SEVERE, GWLogCode.FAILED_TO_CONFIGURE_URLS_FROM_LOCAL_HOSTNAME.params(new Object[] { e
                    .getLocalizedMessage() }));
            throw new RuntimeException(e);
        }
    }

    private void configureFromWebContextUrl(String webContextUrl) {
        try {
            URL url = new URL(webContextUrl);

            // When the protocol matches strings[0], an explicit port becomes the HTTPS port;
            // otherwise it becomes the HTTP port. The other scheme's port keeps its earlier value:
            // for example, an explicit 8080 on the second branch sets httpPort to 8080 and leaves
            // httpsPort at 443 on a fresh instance. With no explicit port, both are reset to 80
            // and 443.
            if(url.getProtocol().equalsIgnoreCase(strings[0])) {
                if (url.getPort() == -1) {
                    httpsPort = 443;
                    httpPort = 80;
                } else {
                    httpsPort = url.getPort();
                }
            } else {
                if (url.getPort() == -1) {
                    httpPort = 80;
                    httpsPort = 443;
                } else {
                    httpPort = url.getPort();
                }
            }

            hostname = url.getHost();

            // Keeps only the first path segment, so the path /portal/home gives portal. A path of
            // / gives an empty context, and an empty path makes substring(1) throw, which is
            // logged and rethrown below.
            String contextName = url.getPath().substring(1);

            int slash = contextName.indexOf('/');
            // The test is slash > 0, so a leading slash is kept: a path starting with two slashes
            // gives a context that begins with a slash.
            if (slash > 0) {
                contextName = contextName.substring(0, slash);
            }

            portalHostname = hostname;
            // Default ports are left out: with httpPort 8080 the port appears in the host string,
            // and with 80 it does not.
            if (httpPort != 80)
                portalHostname += "" + httpPort;
            portalHostname += "" + contextName;

            portalHttpsHostname = hostname;
            if (httpsPort != 443)
                portalHttpsHostname += "" + httpsPort;
            portalHttpsHostname += "" + contextName;
        } catch (Exception e) {
            PortalLogger.log(Level.SEVERE, GWLogCode.FAILED_TO_CONFIGURE_URLS_FROM_WEBCONTEXTURL_PROPERTY.params(new Object[] { e
                    .getLocalizedMessage() }));
            throw new RuntimeException(e);
        }
    }

    private void configureFromWebAdaptor(WebAdaptor adaptor) {
        try {
            URL url = new URL(adaptor.getURL());

            // Unlike configureFromWebContextUrl, an explicit port here fills the other scheme's
            // port from the adaptor's own settings, so both ports change.
            if(url.getProtocol().equalsIgnoreCase(strings[11])) {
                if (url.getPort() == -1) {
                    httpsPort = 443;
                    httpPort = 80;
                } else {
                    httpsPort = url.getPort();
                    httpPort = adaptor.getHttpPort();
                }
            } else {
                if (url.getPort() == -1) {
                    httpPort = 80;
                    httpsPort = 443;
                } else {
                    httpPort = url.getPort();
                    httpsPort = adaptor.getHttpsPort();
                }
            }

            hostname = url.getHost();

            // Same first-segment extraction as configureFromWebContextUrl, with the same failure
            // on an empty path.
            String contextName = url.getPath().substring(1);

            int slash = contextName.indexOf('/');
            if (slash > 0) {
                contextName = contextName.substring(0, slash);
            }

            // Same rule as the web context path: a port is added only when it differs from 80 or
            // 443.
            portalHostname = hostname;
            if (httpPort != 80)
                portalHostname += "" + httpPort;
            portalHostname += "" + contextName;

            portalHttpsHostname = hostname;
            if (httpsPort != 443)
                portalHttpsHostname += "" + httpsPort;
            portalHttpsHostname += "" + contextName;
        } catch (Exception e) {
            PortalLogger.log(Level.SEVERE, GWLogCode.FAILED_TO_CONFIGURE_URLS_FROM_REGISTERED_WEB_ADAPTOR.params(new Object[] { e
                    .getLocalizedMessage() }));
            throw new RuntimeException(e);
        }
    }

    public String getSystemProperty(String property) {
        String result = null;

        try {
            SiteManager siteManager = SiteManager.getInstance();

            if (!siteManager.isSiteInitialized()) {
                return result;
            }

            SystemManager sysManager = siteManager.getSystemManager();

            SystemProperties sysProperties = sysManager.getSystemProperties();
            if (sysProperties == null) {
                return result;
            }
            // Any exception is swallowed, so a null result means an uninitialized site, missing
            // properties or a failed read alike.
            result = sysProperties.optString(property);
        } catch (Exception localException) {
        }
        return result;
    }

    public String getKeyStorePath() {
        // Joins the SSL directory and the default keystore file name with the platform separator.
        return PathFinder.getSSLDir() + File.separator + SSLManager.DEFAULT_KS_FILE;
    }

    public String getKeyStorePassword() {
        return strings[5];
    }

    public String getSAMLCertAlias() {
        return strings[14];
    }

    public GWTrustManager getTrustManager() {
        return trustManager;
    }

    public void setTrustManager(GWTrustManager trustManager) {
        this.trustManager = trustManager;
    }
}
