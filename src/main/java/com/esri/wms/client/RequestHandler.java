/*
 * Builds WMS GetCapabilities and GetMap queries from the connection's version and fetches
 * capabilities over HTTP, adding a Referer header and basic auth when set. It parses the
 * capabilities XML into a map of version, title and layer names. Along the way, it writes the
 * service name, title, abstract, formats and map URL onto the ServerConnection's fields. setServer
 * must be called before any other instance method, since each one reads the connection.
 */
package com.esri.wms.client;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Builds the WMS requests of a <code>ServerConnection</code>, sends them over HTTP and reads the
 * capabilities the server answers.
 */
public class RequestHandler {

    /**
     * Null until setServer is called.
     */
    private ServerConnection server;

    /**
     * Returns a new handler on each call. Nothing is shared between instances.
     */
    public static RequestHandler getDefaultInstance() {
        return new RequestHandler();
    }

    public void setServer(ServerConnection server) {
        this.server = server;
    }

    /** Request parameters, written as a URL query string. */
    public static class Request {
        /**
         * Keeps insertion order, so parameters are written in the order they were set. Setting a
         * name again replaces the value but keeps its first position.
         */
        private final Map<String, String> params = new LinkedHashMap<String, String>();

        public Request set(String name, Object value) {
            // A null value is skipped, so that parameter is left out of the query.
            if (value != null) {
                params.put(name, value.toString());
            }
            return this;
        }

        public String toRequestString() {
            StringBuilder sb = new StringBuilder();
            for (Map.Entry<String, String> p : params.entrySet()) {
                if (sb.length() > 0) {
                    sb.append('&');
                }
                // Only values are URL-encoded as UTF-8, and names are used as given. For example,
                // LAYERS set to "a b" gives LAYERS=a+b.
                sb.append(p.getKey()).append('=').append(URLEncoder.encode(p.getValue(), StandardCharsets.UTF_8));
            }
            return sb.toString();
        }
    }

    public Request createGetCapsRequest() {
        String version = server.getServerVersion();
        // For version 1.1.1, this gives SERVICE=WMS&REQUEST=GetCapabilities&VERSION=1.1.1.
        Request r = new Request().set("SERVICE", "WMS").set("REQUEST", "GetCapabilities");
        // WMS 1.0.0 names the version WMTVER
        return "1.0.0".equals(version) ? r.set("WMTVER", version) : r.set("VERSION", version);
    }

    public Request createGetMapRequest(Map requestParams, String format) {
        String version = server.getServerVersion();
        Request r = new Request().set("SERVICE", "WMS").set("VERSION", version).set("REQUEST", "GetMap");
        for (Object o : requestParams.entrySet()) {
            Map.Entry<?, ?> e = (Map.Entry<?, ?>) o;
            // Keys are uppercased, so "srs" and "SRS" map to the same parameter and the later
            // entry wins. An entry may also replace SERVICE, VERSION or REQUEST.
            String name = e.getKey().toString().toUpperCase();
            // 1.3.0 calls the reference system CRS, older versions SRS
            if ("1.3.0".equals(version) && name.equals("SRS")) {
                name = "CRS";
            } else if (!"1.3.0".equals(version) && name.equals("CRS")) {
                name = "SRS";
            }
            r.set(name, e.getValue());
        }
        // A FORMAT entry in requestParams is overwritten by this argument.
        return r.set("FORMAT", format);
    }

    public InputStream getCapabilities(String requestString) throws IOException {
        return get(server.buildURL(server.getCapabilitiesServiceURL(), requestString));
    }

    private InputStream get(String url) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        if (server.getHttpReferrer() != null) {
            c.setRequestProperty("Referer", server.getHttpReferrer());
        }
        if (server.getUserName() != null) {
            // A null password is sent as empty. For example, user "u" is encoded from "u:".
            String pair = server.getUserName() + ":" + (server.getPassword() == null ? "" : server.getPassword());
            c.setRequestProperty("Authorization",
                    "Basic " + Base64.getEncoder().encodeToString(pair.getBytes(StandardCharsets.UTF_8)));
        }
        // Reading the response code sends the request. Any status other than 200 raises a
        // ServiceException such as "404 Not Found".
        if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
            throw new ServiceException(c.getResponseCode() + " " + c.getResponseMessage());
        }
        // The caller owns the stream. parseCapabilitiesResponse closes it.
        return c.getInputStream();
    }

    /**
     * Reads a capabilities document. A document of another version than the one asked for, or a
     * service exception report, raises a <code>ServiceException</code>.
     */
    public Map parseCapabilitiesResponse(InputStream in) throws IOException {
        Element root;
        // try-with-resources closes the input whether parsing succeeds or fails.
        try (InputStream is = in) {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setNamespaceAware(true);
            // External entities and external DTDs are turned off, so parsing does not fetch
            // outside resources.
            f.setFeature("http://xml.org/sax/features/external-general-entities", false);
            f.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            f.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            f.setXIncludeAware(false);
            f.setExpandEntityReferences(false);
            root = f.newDocumentBuilder().parse(is).getDocumentElement();
        } catch (Exception e) {
            // Parser setup and parse failures are both reported as IOException.
            throw new IOException(e.getMessage(), e);
        }
        // Namespace-aware parsing makes getLocalName non-null, and the prefix match also covers
        // ServiceExceptionReport.
        if (root.getLocalName().startsWith("ServiceException")) {
            throw new ServiceException(root.getTextContent().trim());
        }
        String version = root.getAttribute("version");
        // The version must match exactly. If 1.3.0 was asked for and 1.1.1 came back, the
        // exception message is "1.1.1". A missing attribute reads as empty and never matches.
        if (!version.equals(server.getServerVersion())) {
            throw new ServiceException(version);
        }
        Map<String, Object> caps = new HashMap<String, Object>();
        caps.put("version", version);
        Element service = child(root, "Service");
        // These assignments change the shared connection even though the returned map holds only
        // version, title and layers.
        server.serverName = text(service, "Name");
        server.serverTitle = text(service, "Title");
        server.serverAbstract = text(service, "Abstract");
        caps.put("title", server.serverTitle);
        Element capability = child(root, "Capability");
        Element request = child(capability, "Request");
        // 1.0.0 names the operations Map and Capabilities
        Element getMap = child(request, "GetMap") != null ? child(request, "GetMap") : child(request, "Map");
        Element getCaps = child(request, "GetCapabilities") != null ? child(request, "GetCapabilities")
                : child(request, "Capabilities");
        // Found formats are appended to the connection's lists, which are not cleared first.
        formats(getMap, server.mapFormats);
        formats(getCaps, server.capabilitiesFormats);
        formats(child(request, "GetFeatureInfo"), server.featureInfoFormats);
        formats(child(capability, "Exception"), server.exceptionFormats);
        String mapUrl = onlineResource(getMap);
        // If no URL is found, the previous mapServiceURL is kept.
        if (mapUrl != null) {
            server.mapServiceURL = mapUrl;
        }
        List<String> layers = new ArrayList<String>();
        // Walks the top Layer and its nested layers depth-first.
        collectLayers(child(capability, "Layer"), layers);
        caps.put("layers", layers);
        return caps;
    }

    private static void collectLayers(Element layer, List<String> out) {
        if (layer == null) {
            return;
        }
        String name = text(layer, "Name");
        // Unnamed layers add nothing, but their child layers are still visited.
        if (name != null) {
            out.add(name);
        }
        for (Node n = layer.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && "Layer".equals(n.getLocalName())) {
                collectLayers((Element) n, out);
            }
        }
    }

    private static void formats(Element op, List<String> out) {
        if (op == null) {
            return;
        }
        for (Node n = op.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && "Format".equals(n.getLocalName())) {
                Element f = (Element) n;
                // A Format with child elements is read in the empty-element style. For example,
                // Format holding PNG and JPEG elements adds "PNG" then "JPEG".
                if (f.getElementsByTagNameNS("*", "*").getLength() > 0) {
                    // 1.0.0 lists the formats as empty elements
                    for (Node e = f.getFirstChild(); e != null; e = e.getNextSibling()) {
                        if (e instanceof Element) {
                            out.add(e.getLocalName());
                        }
                    }
                } else {
                    // Otherwise each Format contributes its trimmed text.
                    out.add(f.getTextContent().trim());
                }
            }
        }
    }

    private static String onlineResource(Element op) {
        if (op == null) {
            return null;
        }
        // Takes the first OnlineResource anywhere below the operation and reads its xlink href.
        // DOM returns an empty string when that attribute is absent.
        Element r = (Element) op.getElementsByTagNameNS("*", "OnlineResource").item(0);
        if (r != null) {
            return r.getAttributeNS("http://www.w3.org/1999/xlink", "href");
        }
        // Fallback for the 1.0.0 layout, where a Get element carries an onlineResource attribute.
        // An empty attribute yields null.
        Element get = (Element) op.getElementsByTagNameNS("*", "Get").item(0);
        return (get == null || get.getAttribute("onlineResource").isEmpty()) ? null : get.getAttribute("onlineResource");
    }

    /**
     * Searches only direct children and returns the first match by local name, whatever its
     * namespace. A null parent gives null, so lookups can be chained.
     */
    private static Element child(Element parent, String name) {
        if (parent == null) {
            return null;
        }
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && name.equals(n.getLocalName())) {
                return (Element) n;
            }
        }
        return null;
    }

    private static String text(Element parent, String name) {
        Element e = child(parent, name);
        // Returns trimmed text, or null when the child is missing.
        return e == null ? null : e.getTextContent().trim();
    }
}
