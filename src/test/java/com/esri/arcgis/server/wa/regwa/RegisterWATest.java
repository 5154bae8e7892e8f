/*
 * Tests the web adaptor registration tool from end to end, plus a few of its helpers. run starts
 * the tool's main in a separate JVM and returns the exit code and the combined output. Most runs
 * go against a WebAdaptorStandIn that is started once for the class and stopped after all tests,
 * and the registrations it records are checked as text. One test serves its own pages over
 * HttpServer. The last three tests call PortalRegisterWA and Util directly, without a process.
 */
package com.esri.arcgis.server.wa.regwa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.InetSocketAddress;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import webadaptor.WebAdaptorStandIn;

/** Runs the registration tool's main in its own JVM (it ends with System.exit) against the web adaptor stand-in. */
class RegisterWATest {

    static WebAdaptorStandIn wa;
    static String base;

    @BeforeAll
    static void start() throws Exception {
        wa = new WebAdaptorStandIn("/arcgis");
        wa.start(0);
        // base is built from getPort() after start, not from the 0 passed in.
        base = "https://127.0.0.1:" + wa.getPort() + "/arcgis";
    }

    @AfterAll
    static void stop() {
        wa.stop();
    }

    /**
     * Launches the test JVM's own java binary with the same classpath and RegisterWA as main
     * class, merging stderr into stdout. The output is read to the end before waitFor, so the
     * child cannot block on a full pipe. Returns the exit code as text, then the output.
     */
    static String[] run(String... args) throws Exception {
        List<String> cmd = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "-cp", System.getProperty("java.class.path"), RegisterWA.class.getName()));
        cmd.addAll(Arrays.asList(args));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        return new String[]{String.valueOf(p.waitFor()), out};
    }

    @Test
    void registersServerWithEncryptedFields() throws Exception {
        // The password contains & and =, which are special characters in form-encoded data.
        String[] r = run("-m", "server", "-w", base + "/webadaptor", "-g", base, "-u", "siteadmin", "-p", "pa&ss=1", "-a", "true");
        assertEquals("0", r[0], r[1]);
        assertTrue(r[1].contains("Successfully Registered."), r[1]);
        assertTrue(wa.getRegistrations().contains("server " + base + " user=siteadmin enableAdminAccess=true"), wa.getRegistrations().toString());
    }

    @Test
    void registersPortal() throws Exception {
        String[] r = run("-m", "portal", "-w", base + "/webadaptor", "-g", base, "-u", "portaladmin", "-p", "secret", "-r", "false");
        assertEquals("0", r[0], r[1]);
        assertTrue(wa.getRegistrations().contains("portal " + base + " user=portaladmin reindex=false"), wa.getRegistrations().toString());
    }

    @Test
    void workflowModeIsSupported() throws Exception {
        String[] r = run("-m", "workflow", "-w", base + "/webadaptor", "-g", base, "-u", "wfadmin", "-p", "secret");
        assertEquals("0", r[0], r[1]);
        assertTrue(wa.getRegistrations().contains("workflowmanagerserver " + base + " user=wfadmin enableAdminAccess=true"));
    }

    @Test
    void wrongAdaptorUrlIsReported() throws Exception {
        // The adaptor path points where WebAdaptorStandIn serves nothing; the tool exits with 1
        // and names the URL in its message.
        String[] r = run("-m", "server", "-w", base + "/other/webadaptor", "-g", base, "-u", "a", "-p", "b", "-a", "true");
        assertEquals("1", r[0]);
        assertTrue(r[1].contains("Unable to connect to WebAdaptor URL : " + base + "/other/webadaptor"), r[1]);
    }

    @Test
    void errorLabelWithoutClosingTagFailsServerRegistration() throws Exception {
        // A fresh RSA key supplies the exponent and modulus, written in hex, for the page's
        // encryptFormData call.
        RSAPublicKey key = (RSAPublicKey) KeyPairGenerator.getInstance("RSA").generateKeyPair().getPublic();
        HttpServer http = HttpServer.create(new InetSocketAddress(0), 0);
        http.createContext("/", ex -> {
            // GET returns the form page carrying the key; POST returns an errorLabel paragraph
            // that has no closing tag.
            String page = ex.getRequestMethod().equals("POST") ? "<html><p class=\"errorLabel\">Invalid site</html>"
                    : "<html><form onsubmit=\"return encryptFormData('" + key.getPublicExponent().toString(16) + "','','" + key.getModulus().toString(16) + "');\"></form></html>";
            // The length passed is page.length(), which matches the byte count only because the
            // page is ASCII.
            ex.sendResponseHeaders(200, page.length());
            ex.getResponseBody().write(page.getBytes());
            ex.close();
        });
        http.start();
        try {
            String site = "http://127.0.0.1:" + http.getAddress().getPort() + "/arcgis";
            String[] r = run("-m", "server", "-w", site + "/webadaptor", "-g", site, "-u", "a", "-p", "b", "-a", "true");
            assertEquals("1", r[0], r[1]);
            assertTrue(r[1].contains("Unable to register the ArcGIS Server with the Web Adaptor."), r[1]);
        } finally {
            http.stop(0);
        }
    }

    @Test
    void portalNeedsHttpsAdaptor() {
        // Each host has a domain.com name; the first is rejected for its http scheme and the
        // second for a host without a dot, so only an https adaptor on a dotted host passes.
        assertFalse(new PortalRegisterWA("http://host.domain.com/arcgis/webadaptor", "https://p.domain.com", "u", "p", null).validate());
        assertFalse(new PortalRegisterWA("https://host/arcgis/webadaptor", "https://p.domain.com", "u", "p", null).validate());
        assertTrue(new PortalRegisterWA("https://host.domain.com/arcgis/webadaptor", "https://p.domain.com", "u", "p", null).validate());
    }

    @Test
    void errorLabelAfterAnEarlierParagraphIsRead() {
        // The errorLabel paragraph follows an ordinary paragraph, so the parser has to find the
        // labelled one, not just the first paragraph.
        assertEquals("Bad password", PortalRegisterWA.parseErrorMessage("<html><p>Web Adaptor</p><p class=\"errorLabel\">Bad password</p></html>"));
    }

    @Test
    void defaultPortsPerComponent() {
        // Each mode gets https with its own default port: server 6443, mission 20443, portal 7443.
        assertEquals("https://m.domain.com:6443", Util.constructUrl(Util.getModeToRegister("server"), "m.domain.com"));
        assertEquals("https://m.domain.com:20443", Util.constructUrl(Util.getModeToRegister("mission"), "m.domain.com"));
        assertEquals("https://m.domain.com:7443", Util.constructUrl(Util.getModeToRegister("portal"), "m.domain.com"));
    }
}
