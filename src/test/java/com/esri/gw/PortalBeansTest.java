/*
 * Builds the portal beans the way their host sets them up and checks the environment's host and
 * ports, the clear-cache reply, and the licence manager's failure to load. The gw.portal.site
 * system property selects an initialized site, and it is cleared after every test so that it
 * cannot affect the next one.
 */
package com.esri.gw;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.util.Collections;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.esri.gw.security.GWTrustManager;

/** The portal beans as their host sets them up (see example.gw.PortalHostExample). */
class PortalBeansTest {

    @AfterEach
    void clearSite() {
        // Runs after every test, so only the test that sets the site property ever sees it.
        System.clearProperty("gw.portal.site");
    }

    @Test
    void environmentOfASiteNotInitializedIsTheLocalHost() throws Exception {
        PortalEnvironment env = new PortalEnvironment();
        env.setTrustManager(new GWTrustManager());
        env.init();
        // With no site property set, the host name is the local machine's canonical name and the
        // ports default to 7080 for HTTP and 7443 for HTTPS.
        assertEquals(InetAddress.getLocalHost().getCanonicalHostName(), env.getHostname());
        assertEquals(7080, env.getHTTPPort());
        assertEquals(7443, env.getHTTPSPort());
    }

    @Test
    void environmentOfAnInitializedSiteComesFromItsWebAdaptor() {
        // The path is relative to the working directory; the site's web adaptor supplies host
        // portal.example.com and HTTPS port 443.
        System.setProperty("gw.portal.site", "stubs/src/main/resources/gw/portal-site.json");
        PortalEnvironment env = new PortalEnvironment();
        env.init();
        assertEquals("portal.example.com", env.getHostname());
        assertEquals(443, env.getHTTPSPort());
    }

    @Test
    void clearCacheWithoutItsParameterAnswersNoSuccess() {
        StringWriter body = new StringWriter();
        PrintWriter writer = new PrintWriter(body, true);
        // A dynamic proxy request that answers getParameterNames with an empty enumeration and
        // every other method with null, so every parameter looks absent.
        HttpServletRequest req = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { HttpServletRequest.class },
                (p, m, a) -> m.getName().equals("getParameterNames") ? Collections.emptyEnumeration() : null);
        // The response proxy only provides the writer, and the body written through it is
        // collected in the StringWriter.
        HttpServletResponse res = (HttpServletResponse) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { HttpServletResponse.class }, (p, m, a) -> m.getName().equals("getWriter") ? writer : null);
        new PortalCacheManager().clearCache(req, res, new GWRequest(GWFormat.json));
        // When the parameter is missing, the exact JSON body is success false with an empty
        // message.
        assertEquals("{\"success\":false,\"message\":\"\"}", body.toString());
    }

    @Test
    void licenceManagerCannotLoadWithItsBlankTable() {
        // The constructor reference makes the class load inside assertThrows, where its static
        // initializer is expected to fail.
        assertThrows(ExceptionInInitializerError.class, PortalLicenseManager::new);
    }
}
