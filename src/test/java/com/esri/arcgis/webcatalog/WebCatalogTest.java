/*
 * Serves the web catalog webapp from src/main/webapp-webcatalog in an embedded Jetty server, with
 * Jasper compiling its JSP pages, and sends it SOAP requests over HTTP. post wraps an operation
 * name and its parameter XML in a SOAP 1.1 envelope in the ArcGIS 9.3 namespace. The tests check a
 * relayed map query, the catalog listing, fault bodies, the 404 for an unknown service and the
 * WSDL page. They also call ServiceInfo directly to check how the Services property is split.
 */
package com.esri.arcgis.webcatalog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Properties;
import java.util.Vector;

import org.apache.jasper.servlet.JasperInitializer;
import org.apache.jasper.servlet.JspServlet;
import org.apache.tomcat.InstanceManager;
import org.apache.tomcat.SimpleInstanceManager;
import org.eclipse.jetty.ee8.servlet.ServletHolder;
import org.eclipse.jetty.ee8.webapp.WebAppContext;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The web catalog from its real web.xml and pages in an embedded javax container, on the sample site. */
class WebCatalogTest {

    private static Server server;
    private static String base;
    private static final HttpClient CLIENT = HttpClient.newHttpClient();

    @BeforeAll
    static void start() throws Exception {
        // Port 0 picks a free port; base reads it back from the connector once the server has
        // started.
        server = new Server(0);
        WebAppContext webapp = new WebAppContext();
        webapp.setContextPath("/webcatalog");
        // A path relative to the working directory, so the tests must run from the project root.
        webapp.setResourceBase("src/main/webapp-webcatalog");
        // Classes are looked up in the test classpath before the webapp's own, so the catalog's
        // classes come from the build under test.
        webapp.setParentLoaderPriority(true);
        // Jasper looks up an InstanceManager in the servlet context to create servlet and tag
        // instances, so one must be set before start.
        webapp.setAttribute(InstanceManager.class.getName(), new SimpleInstanceManager());
        webapp.addServletContainerInitializer(new JasperInitializer());
        ServletHolder jsp = new ServletHolder("jsp", JspServlet.class);
        // Generated JSP servlets are compiled with Java 1.8 as both source and target level.
        jsp.setInitParameter("compilerSourceVM", "1.8");
        jsp.setInitParameter("compilerTargetVM", "1.8");
        webapp.getServletHandler().addServletWithMapping(jsp, "*.jsp");
        server.setHandler(webapp);
        server.start();
        base = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/webcatalog";
    }

    @AfterAll
    static void stop() throws Exception {
        server.stop();
    }

    /**
     * Params are pasted into the envelope as they are, so callers must XML-escape them, as the
     * fault test does with &amp;.
     */
    private static HttpResponse<String> post(String path, String op, String params) throws Exception {
        String soap = "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><tns:" + op
                + " xmlns:tns=\"http://www.esri.com/schemas/ArcGIS/9.3\">" + params + "</tns:" + op + "></soap:Body></soap:Envelope>";
        return CLIENT.send(HttpRequest.newBuilder(URI.create(base + path)).header("Content-Type", "text/xml; charset=UTF-8")
                .POST(HttpRequest.BodyPublishers.ofString(soap)).build(), HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void soapToAMapServerIsRelayedToItsServerObject() throws Exception {
        // Layer 0 of the map named Layers must answer through the relay with a record whose value
        // is Redlands.
        HttpResponse<String> res = post("/services/Cities/MapServer", "QueryFeatureData", "<MapName>Layers</MapName><LayerID>0</LayerID>");
        assertEquals(200, res.statusCode());
        assertTrue(res.body().contains("QueryFeatureDataResponse") && res.body().contains("<Value>Redlands</Value>"), res.body());
    }

    @Test
    void soapToTheCatalogListsTheServices() throws Exception {
        HttpResponse<String> res = post("/services", "GetServiceDescriptions", "");
        assertTrue(res.body().contains("<Name>Streets</Name><Type>GeocodeServer</Type>"), res.body());
    }

    @Test
    void faultsAreWellFormedSoap() throws Exception {
        // The parameter arrives as "9 & 10". The fault must escape it again, or parsing the reply
        // as XML would fail before the fault string could be read.
        HttpResponse<String> res = post("/services/Cities/MapServer", "QueryFeatureCount", "<LayerID>9 &amp; 10</LayerID>");
        assertEquals("No layer 9 & 10", javax.xml.parsers.DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new java.io.ByteArrayInputStream(res.body().trim().getBytes("UTF-8"))).getElementsByTagName("faultstring").item(0)
                .getTextContent(), res.body());
        // A body that is not a SOAP envelope still gets a SOAP fault, not an HTTP error page.
        res = CLIENT.send(HttpRequest.newBuilder(URI.create(base + "/services/Cities/MapServer")).header("Content-Type", "text/xml")
                .POST(HttpRequest.BodyPublishers.ofString("not soap")).build(), HttpResponse.BodyHandlers.ofString());
        assertTrue(res.body().contains("<faultstring>Not a SOAP request</faultstring>"), res.body());
    }

    @Test
    void unknownServiceIsNotFound() throws Exception {
        // A service name the catalog does not know gives HTTP 404, not a SOAP fault.
        assertEquals(404, post("/services/Nowhere/MapServer", "GetDefaultMapName", "").statusCode());
    }

    @Test
    void wsdlOfAServiceNamesItsRelayUrl() throws Exception {
        HttpResponse<String> res = CLIENT.send(HttpRequest.newBuilder(URI.create(base + "/wsdl.jsp?name=Streets&type=GeocodeServer"))
                .build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(200, res.statusCode());
        // The WSDL must list the geocode operation and name the service's catalog URL as its relay
        // location.
        assertTrue(res.body().contains("<operation name=\"GeocodeAddress\"/>")
                && res.body().contains("location=\"http://localhost:8080/webcatalog/services/Streets/GeocodeServer\""), res.body());
    }

    @Test
    void serviceEntriesKeepTheColonsOfTheirUrl() {
        Properties p = new Properties();
        p.setProperty("Services", "Cities:MapServer:http://gis:8399/arcgis/services/Cities/MapServer,Streets:GeocodeServer:x");
        Vector infos = ServiceInfo.getServiceInfos(p);
        ServiceInfo first = (ServiceInfo) infos.get(0);
        assertEquals("Cities", first.getName());
        assertEquals("MapServer", first.getType());
        assertEquals("http://gis:8399/arcgis/services/Cities/MapServer", first.getUrl());
        assertEquals("x", ((ServiceInfo) infos.get(1)).getUrl());
    }
}
