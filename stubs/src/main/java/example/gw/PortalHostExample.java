// Example host for the portal beans (026): it does what the portal gateway app's container does (create the
// beans, hand each its collaborators through the setters, call init) and then calls their jobs, up to where
// their hidden (blank) strings stop them. The portal site is the JSON file named by -Dgw.portal.site
// (stubs/src/main/resources/gw/portal-site.json), or none: a site that is not initialized.
package example.gw;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.esri.gw.GWFormat;
import com.esri.gw.GWRequest;
import com.esri.gw.PortalCacheManager;
import com.esri.gw.PortalEnvironment;
import com.esri.gw.PortalLicenseManager;
import com.esri.gw.account.GWAccounts;
import com.esri.gw.account.GWInfo;
import com.esri.gw.content.GWContent;
import com.esri.gw.security.GWIdentityStoreProviderImpl;
import com.esri.gw.security.GWSecurityRequestHandlerPortalImpl;
import com.esri.gw.security.GWTrustManager;

public class PortalHostExample {

    public static void main(String[] args) {
        GWTrustManager trustManager = new GWTrustManager();
        PortalEnvironment environment = new PortalEnvironment();
        environment.setTrustManager(trustManager);
        environment.init();
        System.out.println("hostname: " + environment.getHostname());
        System.out.println("portal hostname: " + environment.getPortalHostname());
        System.out.println("proxy base URL: " + environment.getProxyServerBaseUrl());
        System.out.println("proxy base HTTPS URL: " + environment.getProxyServerBaseHttpsUrl());
        System.out.println("keystore: " + environment.getKeyStorePath());

        PortalCacheManager cacheManager = new PortalCacheManager();
        cacheManager.setEnvironment(environment);
        cacheManager.setGwInfo(new GWInfo());
        cacheManager.setAccounts(new GWAccounts());
        cacheManager.setContent(new GWContent());
        cacheManager.setTrustManager(trustManager);
        cacheManager.setSecurityRequestHandler(new GWSecurityRequestHandlerPortalImpl());
        cacheManager.setIdentityStoreProvider(new GWIdentityStoreProviderImpl());
        StringWriter body = new StringWriter();
        // the name of the body parameter is a hidden string: no parameter a host sends can carry the cache type
        cacheManager.clearCache(request(Collections.emptyMap()), response(body), new GWRequest(GWFormat.json));
        System.out.println("clear cache: " + body);

        try {
            PortalLicenseManager licenseManager = new PortalLicenseManager();
            licenseManager.init();
            System.out.println("licensed: " + licenseManager.isLicenseValid());
        } catch (Throwable e) {
            System.out.println("licence manager: " + e);
        }
    }

    /** A POST request with the given parameters. */
    static HttpServletRequest request(Map<String, String> params) {
        return (HttpServletRequest) Proxy.newProxyInstance(PortalHostExample.class.getClassLoader(),
                new Class<?>[] { HttpServletRequest.class }, (p, m, a) -> {
                    switch (m.getName()) {
                    case "getParameterNames":
                        return Collections.enumeration(params.keySet());
                    case "getParameter":
                        return params.get(a[0]);
                    case "getMethod":
                        return "POST";
                    default:
                        return null;
                    }
                });
    }

    /** A response whose body is written to the given writer. */
    static HttpServletResponse response(StringWriter body) {
        PrintWriter writer = new PrintWriter(body, true);
        return (HttpServletResponse) Proxy.newProxyInstance(PortalHostExample.class.getClassLoader(),
                new Class<?>[] { HttpServletResponse.class }, (p, m, a) -> m.getName().equals("getWriter") ? writer : null);
    }
}
